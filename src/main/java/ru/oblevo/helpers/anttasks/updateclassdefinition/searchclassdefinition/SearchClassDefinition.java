/*
 * Runs as an Ant task that lists class names found in the fileset files (class files, or .jar and
 * .zip archives) and writes the ones accepted by a ClassFilter to dest. execute validates the
 * attributes, starts the nested ClassExclusion filters, and joins the fileset files into one
 * separator-delimited string. getPathItems splits that string, and findClasses reads class names
 * out of each file with BCEL's class parser. Each candidate not excluded by name is loaded from
 * searchclasspath and kept if the ClassFilter's canUse accepts it. dest is rewritten only when it
 * is missing, when rewrite_unmodified_content is set, or when its names differ as a set from the
 * result.
 */
package ru.oblevo.helpers.anttasks.updateclassdefinition.searchclassdefinition;

import com.sun.org.apache.bcel.internal.classfile.ClassParser;
import com.sun.org.apache.bcel.internal.classfile.JavaClass;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.tools.ant.AntClassLoader;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.taskdefs.Java;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.types.Path;
import org.apache.tools.ant.types.Reference;
import org.apache.tools.ant.types.resources.FileResource;

import ru.oblevo.rtti.basetypes.ClassFilter;

/**
 * Task finds classes of a given type and writes their names to the destination file.
 * Task is able to exclude some classes.
 */
public class SearchClassDefinition extends Java {

    /**
     * Only printed in the debug log at the start of execute.
     */
    private static final String VERSION = "05.08.2012 23:00:14";

    /**
     * Holds the platform path and file separators read from system properties; the path separator
     * joins and splits the candidate string built in collectClassPath.
     */
    private static final class SearchClassDefinitionData {
        private final String pathSeparator = System.getProperty("path.separator");
        private final String fileSeparator = System.getProperty("file.separator");

        public String getPathSeparator() {
            return pathSeparator;
        }

        public String getFileSeparator() {
            return fileSeparator;
        }

        @Override
        public String toString() {
            return "SearchClassDefinitionData{" +
                    "pathSeparator='" + pathSeparator + '\'' +
                    ", fileSeparator='" + fileSeparator + '\'' +
                    '}';
        }


    }

    /**
     * Default encoding both for writing dest and for reading it back in isEqualToFileContent.
     */
    private static final Charset CHARSET = Charset.forName("utf-8");
    private boolean debug = false;
    /**
     * When true, dest is written even if it already holds the same set of names.
     */
    private boolean rewrite_unmodified_content = false;
    private File dest;
    private Path searchclasspath;
    private final List<FileSet> fileSets = new ArrayList<FileSet>();
    /**
     * Fully qualified name of the ClassFilter implementation, loaded from searchclasspath;
     * required.
     */
    private String classfilter;
    private final List<ClassExclusion> exclusionList = new ArrayList<ClassExclusion>();
    private Charset charset = CHARSET;


    /**
     * Charset.forName throws for an unknown or illegal name, so a bad value fails when the
     * attribute is set.
     */
    public void setCharset(String charset) {
        this.charset = Charset.forName(charset);
    }

    public boolean isDebug() {
        return debug;
    }

    /**
     * Logs through log directly, so this call is reported whatever debug was before.
     */
    public void setDebug(boolean debug) {
        log("setDebug( " + debug + ")");
        this.debug = debug;
    }

    public void setClassfilter(String classfilter) {
        logMessage("setClassfilter(" + classfilter + ")");
        this.classfilter = classfilter;
    }

    public void addFileset(FileSet fileSet) {
        logMessage("addFileset(FileSet fileSet)");
        fileSets.add(fileSet);

    }

    /**
     * Creates a nested path in which classes are searched.
     *
     * @return the new nested path
     */
    public Path createSearchclasspath() {
        // The root path is created once and each call returns a new nested child of it, so the
        // attribute, the ref attribute and nested elements all accumulate into one path.
        if (searchclasspath == null) {
            searchclasspath = new Path(getProject());
        }
        return searchclasspath.createPath();
    }

    public void setSearchclasspath(Path searchclasspath) {
        logMessage("setClassPath(Path searchclasspath)");
        createSearchclasspath().add(searchclasspath);
    }

    public void setSearchclasspathref(Reference r) {
        logMessage("setSearchClasspathRef(Reference r)");
        createSearchclasspath().setRefid(r);
    }

    public void setDest(File dest) {
        logMessage("setDest(File dest)");
        this.dest = dest;
    }

    public void setRewrite_unmodified_content(boolean rewrite_unmodified_content) {
        logMessage("setRewrite_unmodified_content(boolean rewrite_unmodified_content)");
        this.rewrite_unmodified_content = rewrite_unmodified_content;
    }

    public void addClassexclusion(ClassExclusion exclusion) {
        exclusionList.add(exclusion);
    }

    /**
     * dest may not exist yet, but an existing directory is rejected.
     */
    private void checkStartConditions() throws BuildException {

        if (searchclasspath == null) {
            throw new BuildException("searchClasspath is null");
        }
        if (dest == null) {
            throw new BuildException("destination file is not defined");
        }
        if (dest.isDirectory()) {
            throw new BuildException("destination file cannot be a directory");
        }
        if (classfilter == null) {
            throw new BuildException("classfilter is null");
        }

    }


    private void logMessage(String s) {
        if (debug) {
            log(s);
        }
    }

    private void logMessage() {
        logMessage("");
    }

    /**
     * The steps below depend on their order. start must precede filterExclusions, the candidate
     * names come from the filesets, and loading uses searchclasspath.
     */
    @SuppressWarnings("unchecked")
    public void execute() throws BuildException {

        logMessage("SearchClassDefinition task : version " + VERSION);

        checkStartConditions();
        SearchClassDefinitionData data = new SearchClassDefinitionData();
        logMessage("data  :" + data);
        // The loader searches searchclasspath with ClassFilter's own loader as parent; the finally
        // block below releases it.
        AntClassLoader loader = getProject().createClassLoader(ClassFilter.class.getClassLoader(),
                searchclasspath);
        try {
            // Loads each exclusion's Filter and removes entries without one; without this,
            // filterExclusions would call onFilter on a null filter.
            start(loader);
            // The candidate list comes only from the fileset files; searchclasspath is used only
            // to load classes.
            String cp = collectClassPath(data);
            logMessage("cp = " + cp);

            List<String> list = new ArrayList<String>();

            logMessage("path items 1." + Arrays.toString(getPathItems(data, cp)));

            findClasses(data, cp, list);
            logMessage("path items 2." + list);

            // Passing false defers the filter class's static initialization until newInstance
            // below.
            Class<?> classFilterClass = Class.forName(classfilter, false, loader);
            logMessage("filter class : " + classFilterClass);
            if (!ClassFilter.class.isAssignableFrom(classFilterClass)) {
                throw new BuildException("!ClassFilter.class.isAssignableFrom(classFilterClass)");
            }
            logMessage("------------------------------------------------------------------------");
            // Needs an accessible no-argument constructor; otherwise IllegalAccessException or
            // InstantiationException becomes a BuildException.
            ClassFilter f = (ClassFilter) classFilterClass.newInstance();
            logMessage();
            logMessage("" + f);
            logMessage();
            logMessage("candidates  " + list);
            logMessage("checked classes:");

            List<String> filtered = new ArrayList<String>();

            // Walks backwards so that list.remove(i) does not shift entries not yet visited. As a
            // result, filtered receives names in reverse discovery order, and a class found twice
            // is added only once.
            for (int i = list.size() - 1; i >= 0; i--) {
                String className = list.get(i);
                logMessage("candidate class : " + className);
                if (filterExclusions(className)) {
                    logMessage("the class " + className + " is not used");
                    list.remove(i);
                } else {
                    // forceLoadClass loads through this loader even when a parent could supply the
                    // class, so a candidate missing from searchclasspath throws
                    // ClassNotFoundException and fails the build.
                    Class<?> aClass = loader.forceLoadClass(className);
                    logMessage("loaded class = " + aClass.getName());
                    if (!f.canUse(aClass)) {
                        list.remove(i);
                        logMessage("class " + className + " is not what expected");
                    } else {
                        // The name written out is the loaded class's getName, not the parsed
                        // candidate string.
                        className = aClass.getName();
                        if (!filtered.contains(className)) {
                            filtered.add(className);
                        }
                        logMessage("marked class " + className);
                    }
                }
                logMessage();
            }
            // dest is written when absent, always when rewrite_unmodified_content is true, and
            // otherwise only if its names differ from filtered as a set.
            if (dest.exists()) {
                if (rewrite_unmodified_content) {
                    outputToFile(filtered);
                } else {
                    if (!isEqualToFileContent(filtered)) {
                        outputToFile(filtered);
                    }
                }
            } else {
                outputToFile(filtered);
            }

        } catch (MalformedURLException e) {
            throw new BuildException(e);
        } catch (IOException e) {
            throw new BuildException(e);
        } catch (ClassNotFoundException e) {
            throw new BuildException(e);
        } catch (IllegalAccessException e) {
            throw new BuildException(e);
        } catch (InstantiationException e) {
            throw new BuildException(e);
        } finally {
            logMessage("loader.cleanup()");
            loader.cleanup();
        }

    }

    /**
     * Each fileset file's absolute path gets a path separator appended, so two files give
     * "/x/a.jar:/x/b.class:" on a ':' platform. The directory branch differs only in its extra log
     * line. The URL is built only for logging, but toURL can still throw MalformedURLException.
     */
    private String collectClassPath(SearchClassDefinitionData data) throws MalformedURLException {
        String cp = "";
        for (FileSet fileSet : fileSets) {
            Iterator<FileResource> iterator = fileSet.iterator();
            while (iterator.hasNext()) {
                File file = iterator.next().getFile();
                URL url = file.toURI().toURL();
                logMessage(url.toString());
                if (file.isDirectory()) {
                    logMessage(file.getAbsolutePath());
                    cp += file.getAbsolutePath() + data.getPathSeparator();
                } else {
                    cp += file.getAbsolutePath() + data.getPathSeparator();
                }
            }
        }
        return cp;
    }

    /**
     * Returns true, meaning "do not use", as soon as any exclusion's filter accepts the name;
     * false when there are no exclusions. Relies on start having removed entries whose filter is
     * null.
     */
    private boolean filterExclusions(String nameToFilter) {
        for (ClassExclusion exclusionFilter : exclusionList) {
            if (exclusionFilter.getFilter().onFilter(nameToFilter)) {
                return true;
            }
        }
        return false;
    }


    public void start(AntClassLoader loader) {
        log("starting objects");

        for (ClassExclusion exclusion : exclusionList) {
            exclusion.start(loader);
        }

        // Walks backwards so removals do not skip entries; drops exclusions whose class name was
        // never set, since their start only warned.
        for (int i = exclusionList.size() - 1; i >= 0; i--) {
            if (exclusionList.get(i).getFilter() == null) {
                exclusionList.remove(i);
            }
        }
        log("starting objects is done");
    }

    /**
     * Strips the trailing ".class" and turns '/' and ' ' into '.', so "a/b/C.class" becomes
     * "a.b.C". The name is assumed to end with ".class".
     */
    private static String getClassName(String name) {
        return name.substring(0, name.length() - ".class".length()).replace('/', '.').replace(' ', '.');
    }


    /**
     * FileOutputStream truncates dest first. Each name is followed by "\r\n" encoded in charset,
     * so an empty list leaves an empty file.
     */
    private void outputToFile(List<String> filtered) throws IOException {
        logMessage("writing to file " + dest.getAbsolutePath());
        FileOutputStream os = new FileOutputStream(dest);
        try {
            logMessage("classes to write");
            if (filtered.size() == 0) {
                logMessage("no classes to write .. ");
            } else {
                for (String classname : filtered) {
                    logMessage(classname);
                }
            }
            for (String classname : filtered) {
                os.write(classname.getBytes(charset));
                os.write("\r\n".getBytes(charset));
            }
            os.flush();
        } finally {
            os.close();
        }
    }

    /**
     * Reads all of dest, decodes it with charset and splits it with StringTokenizer's default
     * whitespace delimiters, so the "\r\n" separators written by outputToFile disappear before
     * comparison.
     */
    private boolean isEqualToFileContent(List<String> filtered) throws IOException {
        FileInputStream is = new FileInputStream(dest);
        try {
            byte[] buff = new byte[123];
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            int count;
            while ((count = is.read(buff)) > 0) {
                outputStream.write(buff, 0, count);
            }
            StringTokenizer t = new StringTokenizer(new String(outputStream.toByteArray(), charset));
            List<String> l = new ArrayList<String>();
            while (t.hasMoreTokens()) {
                l.add(t.nextToken());
            }
            return areListsEqual(filtered, l);
        } finally {
            is.close();
        }


    }

    /**
     * Equal when each string of either list occurs in the other, ignoring order and repeats: [A,
     * B] and [B, A, A] compare equal, while [A] and [A, B] do not.
     */
    private static boolean areListsEqual(List<String> l1, List<String> l2) {
        for (String s1 : l1) {
            if (!contains(l2, s1)) {
                return false;
            }
        }
        for (String s2 : l2) {
            if (!contains(l1, s2)) {
                return false;
            }
        }
        return true;
    }

    private static boolean contains(List<String> c, String s1) {
        for (String s : c) {
            if (s.equals(s1)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Directories are skipped. Names ending in .jar or .zip are scanned as archives, and every
     * other file is parsed as a single class file whose class name is appended to result.
     */
    @SuppressWarnings("unchecked")
    public static void findClasses(SearchClassDefinitionData data, String cp, List<String> result) throws IOException {
        for (String pathItem : getPathItems(data, cp)) {
            File f = new File(pathItem);
            if (!f.isDirectory()) {
                if (f.getName().endsWith(".jar") ||
                        f.getName().endsWith(".zip")) {

                    scanArchive(f, result);

                } else {
                    ClassParser parser = new ClassParser(f.getPath());
                    JavaClass javaClass = parser.parse();
                    result.add(javaClass.getClassName());
                }
            }
        }
    }

    /**
     * Splits cp on the path separator and stops at the first blank item. The trailing separator
     * from collectClassPath yields an empty final item that ends the loop, and a blank item in the
     * middle drops every item after it. Example: "/x/a.jar:/x/b.class:" gives ["/x/a.jar",
     * "/x/b.class"], and "" gives an empty array.
     */
    private static String[] getPathItems(SearchClassDefinitionData data, String cp) {

        String rest = cp;
        List<String> items = new ArrayList<String>();
        String item;
        while (rest != null) {
            int i = rest.indexOf(data.getPathSeparator());
            if (i >= 0) {
                item = rest.substring(0, i);
                rest = rest.substring(i + data.getPathSeparator().length(), rest.length());
            } else {
                item = rest;
                rest = null;
            }
            if (item.trim().isEmpty()) {
                rest = null;
            } else {
                items.add(item);
            }
        }
        return items.toArray(new String[items.size()]);
    }


    /**
     * Every non-directory entry ending in .class is parsed with BCEL from the archive path and
     * entry name, and names are appended in entry order. The same class can therefore appear twice
     * if several archives hold it.
     */
    private static void scanArchive(File archive, List<String> classes) throws IOException {
        JarFile jarFile = new JarFile(archive);
        try {
            Enumeration<JarEntry> entries = jarFile.entries();
            while (entries.hasMoreElements()) {
                JarEntry e = entries.nextElement();
                if (!e.isDirectory()) {
                    if (e.getName().endsWith(".class")) {
                        ClassParser parser = new ClassParser(archive.getAbsolutePath(), e.getName());
                        JavaClass javaClass = parser.parse();
                        classes.add(javaClass.getClassName());
                    }
                }
            }
        } finally {
            jarFile.close();
        }
    }
}
