/*
 * Ant data type naming a Filter implementation class. start loads that class through the given
 * AntClassLoader and instantiates it, and getFilter exposes the instance. If no class name was
 * set, start only warns and getFilter stays null.
 */
package ru.oblevo.helpers.anttasks.updateclassdefinition.searchclassdefinition;

import org.apache.tools.ant.AntClassLoader;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.types.DataType;

public class ClassExclusion extends DataType {
    public Class exclutionclass;
    private String exclutionclassname;
    private Filter filter;

    public void setExclusionclass(String exclusionclass) {
        log("setExclutionclass(String exclutionclass)");
        this.exclutionclassname = exclusionclass;
    }

    public Filter getFilter() {
        return filter;
    }

    /**
     * Must run before getFilter is used. Any load or instantiation error, or a class that is not a
     * Filter, fails the build.
     */
    public void start(AntClassLoader loader) throws BuildException {
        if (exclutionclassname == null) {
            log("exclutionclassname is not set", Project.MSG_WARN);
        } else {
            try {
                // forceLoadClass loads the class through this loader itself, even if a parent
                // loader could supply it.
                Class clz = loader.forceLoadClass(exclutionclassname);
                if (!Filter.class.isAssignableFrom(clz)) {
                    throw new BuildException();
                } else {
                    @SuppressWarnings("unchecked")    // checked
                            Class<Filter> filterclz = clz;

                    this.filter = filterclz.newInstance();
                }
            } catch (ClassNotFoundException e) {
                throw new BuildException(e);
            } catch (IllegalAccessException e) {
                throw new BuildException(e);
            } catch (InstantiationException e) {
                throw new BuildException(e);
            }

        }
    }
}
