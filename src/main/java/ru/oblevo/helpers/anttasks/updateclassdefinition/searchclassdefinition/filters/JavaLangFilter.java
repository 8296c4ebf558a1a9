/*
 * Accepts any class name containing "java.lang." anywhere, not only at the start.
 */
package ru.oblevo.helpers.anttasks.updateclassdefinition.searchclassdefinition.filters;

import ru.oblevo.helpers.anttasks.updateclassdefinition.searchclassdefinition.Filter;

public class JavaLangFilter implements Filter {

    @Override
    public boolean onFilter(final String className) {
        // A null name throws NullPointerException; "x.java.lang.Y" also matches, since indexOf
        // finds it at index 2.
        return (className.indexOf("java.lang.") >= 0);
    }
}
