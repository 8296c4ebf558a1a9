/*
 * Collects the names of .class entries from the configured file sets (directories, jar archives,
 * single files), drops names matched by any class exclusion, loads the rest through an
 * AntClassLoader built on the search class path, and keeps those that an instance of the
 * configured ClassFilter accepts. execute drives the whole run: it validates attributes, starts
 * the exclusions with the loader, joins the file set files into one path-separated string, splits
 * it again in findClasses, then filters and writes the accepted names one per line to dest. The
 * same loader serves exclusions, the filter class and every candidate, and it is cleaned up in a
 * finally block.
 */
package ru.oblevo.helpers.anttasks.updateclassdefinition.searchclassdefinition;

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
 * Ant task that collects the classes found in the given file sets, keeps those accepted by the given
 * {@link ClassFilter} implementation and writes their names (one per line) to the destination file.
 * The file is only rewritten if its content differs or rewriting is forced.
 *
 * Usage example:
 *
 * <SearchClassDefinition
 * debug="true"
 * dest="dest.txt"
 * charset="utf-8"
 * searchclasspathref="search.classpath"
 * classfilter="com.example.filters.MyClassFilter"
 * >
 * <fileset dir="lib" includes="**\/*.jar"/>
 * </SearchClassDefinition>
 *
 * Parameters:
 *
 * attribute    name                  | default value               | description
 * -------------------------------------------------------------------------------------------------------------------
 * charset                            | utf-8                       | to read and write text to file
 * debug                              | false                       | allow to write messages on debug level {@link org.apache.tools.ant.Task#log(String)}
 * searchclasspath                    |                             | class path used to load the filter class and the candidate classes.
 * dest                               |                             | dest file (receives the names of all the classes accepted by the given classfilter)
 * rewrite_unmodified_content         | false                       | write contents to the dest file even it's the same as dest file.
 * classfilter                        |                             | the filter class to choose classes that are accepted by this filter. This
 * class must have a no arguments constructor, not the interface or abstract class.
 *
 *
 * Subelemens:
 * subelement   | description
 * -------------------------------------------------------------------------------------------------------------------
 * fileset      | {@link org.apache.tools.ant.types.FileSet} file sets, describing where to find files.
 * classexclusion   | {@link ClassExclusion} classes, taken from filesets or path method should be excluded.
 *
 *
 */
public class SearchClassDefinitionOld extends Java {

	private static final String VERSION = "05.08.2012 23:00:14";

	/**
	 * Holds the platform path and file separators, read from system properties when an instance is
	 * created; getPathItems splits on the path separator and scanFileName uses the file separator.
	 * toString prints only the path separator.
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
				'}';
		}
	}

	/**
	 * Default used to encode and decode dest unless setCharset replaces it.
	 */
	private static final Charset CHARSET = Charset.forName("utf-8");
	private boolean debug = false;
	private boolean rewrite_unmodified_content = false;
	private File dest;
	private Path searchclasspath;
	private final List<FileSet> fileSets = new ArrayList<FileSet>();
	private String classfilter;
	private final List<ClassExclusion> exclusionList = new ArrayList<ClassExclusion>();
	private Charset charset = CHARSET;

	public void setCharset(String charset) {
		// Charset.forName throws for an unknown or unsupported name, so a bad charset attribute
		// fails while attributes are set, not in execute.
		this.charset = Charset.forName(charset);
	}

	public boolean isDebug() {
		return debug;
	}

	public void setDebug(boolean debug) {
		// Logged through log, not logMessage, so this line appears whatever the flag. Setters that
		// Ant calls before this one still see debug as false, so their messages are suppressed.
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
	 * Creates the root Path lazily on first use and returns a new nested element under it, so both
	 * setSearchclasspath and setSearchclasspathref add to the search path rather than replace it.
	 */
	public Path createSearchclasspath() {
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
		this.exclusionList.add(exclusion);
	}


	/**
	 * Runs before any class loader exists; dest need not exist yet, but must not be a directory.
	 */
	private void checkStartConditions() throws BuildException {
		if (searchclasspath == null) {
			throw new BuildException("searchClasspath is null");
		}

		if (dest == null) {
			throw  new BuildException("destination file is not defined");
		}

		if (dest.isDirectory()) {
			throw new BuildException("destination file cannot be a directory");
		}

		if (classfilter == null) {
			throw new BuildException("classfilter is null");
		}
	}

	private void logMessage(String message) {
		if (debug) {
			log(message);
		}
	}


	private void logMessage() {
		logMessage("");
	}


	@Override
	public void execute() throws BuildException {

		logMessage("SearchClassDefinition task : version "+ VERSION);

		checkStartConditions();

		SearchClassDefinitionData data  = new SearchClassDefinitionData();
		logMessage("data  :" + data);
		// The parent is the loader that defined ClassFilter, so classes loaded from
		// searchclasspath can see that interface and the cast after isAssignableFrom can succeed.
		final AntClassLoader loader = getProject().createClassLoader(ClassFilter.class.getClassLoader(), searchclasspath);

		try {

			// starts the class exclusions
			this.start(loader);

			//list of paths to search in
			String cp = collectClassPath(data);
			logMessage("cp = "+cp);


			List<String> pathNames = new ArrayList<String>();

			// Splits the class path here only for the log; findClasses splits the same string
			// again.
			logMessage("path items 1."+ Arrays.toString(getPathItems(data, cp)));

			// Fills pathNames with slash-separated entry names such as "a/b/C.class"; the same
			// name may be added more than once when it occurs in several locations.
			findClasses(data, cp, pathNames);

			logMessage("path items 2."+ pathNames);

			// to load the class filer
			Class<?> classFilterClass = Class.forName(classfilter, false, loader);
			logMessage("filter class : " + classFilterClass);

			// The filter class is loaded without initialization and must implement ClassFilter,
			// otherwise the build fails before any candidate is loaded.
			if (!ClassFilter.class.isAssignableFrom(classFilterClass)) {
				throw new BuildException("!ClassFilter.class.isAssignableFrom(classFilterClass)");
			}


			// performs resolvement
			logMessage("------------------------------------------------------------------------");
			// Needs an accessible no-argument constructor; the checked failures surface as
			// InstantiationException or IllegalAccessException and are wrapped below.
			ClassFilter filter = (ClassFilter) classFilterClass.newInstance();
			logMessage();
			logMessage(""+ filter);
			logMessage();

			logMessage("candidates  "+ pathNames);

			logMessage("checked classes:");

			// Accepted binary class names in the order they are reached, kept free of duplicates.
			List<String> cfns = new ArrayList<String>();

			// Walking backwards lets pathNames.remove(i) drop rejected entries without shifting
			// indexes still to be visited; as a result cfns lists classes in reverse discovery
			// order.
			for (int i = pathNames.size() - 1; i >= 0; i--) {
				final String pathName = pathNames.get(i);
				logMessage("pathName " + pathName);

				final String className = getClassName(pathName);
				logMessage("candidate class : " + className);

				// Exclusions are checked by name first, so an excluded class is never loaded by
				// this task.
				final boolean filteredNotToBeUsed = filterExclusions(className);

				if (filteredNotToBeUsed) {
					logMessage("the class " + className + " is not used");
					pathNames.remove(i);
				} else {
					// loads class via classloader
					final Class<?> clazz = loader.forceLoadClass(className);
					logMessage("loaded class = " + clazz.getName());

					// skips the class if the filter does not accept it
					if (!filter.canUse(clazz)) {
						pathNames.remove(i);
						logMessage("class " + className +" is not what expected");
					} else {
						// to put data
						String fileName = clazz.getName();
						// A class found in two jars passes the filter twice but is recorded once.
						if (!cfns.contains(fileName)) {
							cfns.add(fileName);
						}
						logMessage("marked class " + fileName);
					}
				}

				logMessage();
			}

			// The short-circuit means isEqualToFileContent is only reached when dest exists and no
			// rewrite is forced, so its FileInputStream cannot fail for a missing file.
			if (!dest.exists() || rewrite_unmodified_content ||
				// compares the new content to the old one
				(!isEqualToFileContent(cfns))) {
				outputToFile(cfns);
			}

		} catch (MalformedURLException e) {
			// Each checked failure is wrapped in a BuildException; the finally block still cleans
			// up the loader.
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
	 * Appends the absolute path of every file set file followed by a path separator, so the result
	 * ends with one separator, e.g. "/lib/a.jar:/lib/b.jar:". Both branches append the same way;
	 * directories are only logged in addition. The URL is built just for the log, and building it
	 * can throw MalformedURLException.
	 */
	private String collectClassPath(SearchClassDefinitionData data) throws MalformedURLException {
		String cp = "";
		for (FileSet fileSet : fileSets) {
			final Iterator<FileResource> iterator = fileSet.iterator();
			while (iterator.hasNext()) {
				FileResource fileResource = iterator.next();
				final File file = fileResource.getFile();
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
	 * Returns true as soon as any exclusion's filter matches the name; with no exclusions nothing
	 * is filtered.
	 */
	private boolean filterExclusions(String nameToFilter) {
		for (ClassExclusion exclusionFilter : exclusionList) {
			final boolean filtered =
				exclusionFilter.getFilter().onFilter(nameToFilter);
			if (filtered) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Must run before filterExclusions: each exclusion is started with the shared loader, then
	 * those whose filter is still null are removed (backwards, so removal does not skip entries),
	 * which lets filterExclusions call getFilter().onFilter without a null check.
	 */
	public void start(AntClassLoader loader) {
		log("starting objects");
		for (ClassExclusion exclusion : this.exclusionList) {
			exclusion.start(loader);
		}

		for (int i = exclusionList.size() - 1; i >= 0; i--) {
			final ClassExclusion classExclusion = exclusionList.get(i);
			if (classExclusion.getFilter() == null) {
				exclusionList.remove(i);
			}
		}
		log("starting objects is done");
	}

	/**
	 * Strips ".class" and turns slashes and spaces into dots, e.g. "a/b/C$1.class" becomes
	 * "a.b.C$1". The name must end with ".class"; every scanner adds only such names.
	 */
	private static String getClassName(String name) {
		return name.substring(0, name.length() - ".class".length()).replace('/', '.').replace(' ', '.');
	}


	private void outputToFile(List<String> cfns) throws IOException {

		logMessage("writing to file " + dest.getAbsolutePath());

		// Opening the stream truncates dest; an IOException here, for example from a missing
		// parent directory, is wrapped by execute.
		FileOutputStream fileOutputStream = new FileOutputStream(dest);
		try {
			logMessage("classes to write");
			if (cfns.size() == 0) {
				logMessage("no classes to write .. ");
			} else {
				for (String cfn : cfns) {
					logMessage(cfn);
				}
			}
			for (String cfn : cfns) {
				// Each name is followed by CRLF in the configured charset; an empty list leaves an
				// empty file.
				fileOutputStream.write(cfn.getBytes(charset));
				fileOutputStream.write("\r\n".getBytes(charset));
			}
			fileOutputStream.flush();
		} finally {
			fileOutputStream.close();
		}


	}

	/**
	 * Reads the whole file in 123-byte chunks, decodes it with the charset and splits it on the
	 * default StringTokenizer whitespace (space, tab, newline, carriage return, form feed), so the
	 * CRLF separators written by outputToFile disappear and each line becomes one token.
	 */
	private boolean isEqualToFileContent(List<String> cfns) throws IOException {

		FileInputStream fileInputStream = new FileInputStream(dest);

		try {
			byte[] buff = new byte[123];
			ByteArrayOutputStream inputStream = new ByteArrayOutputStream();
			int i;
			while ((i = fileInputStream.read(buff)) > 0) {
				inputStream.write(buff, 0, i);
			}
			StringTokenizer tokenizer = new StringTokenizer(new String(inputStream.toByteArray(), charset));

			List<String> saved = new ArrayList<String>();
			while (tokenizer.hasMoreTokens()) {
				saved.add(tokenizer.nextToken());
			}

			return areListsEqual(cfns, saved);

		} finally {
			fileInputStream.close();
		}
	}

	/**
	 * Equality by mutual containment: order and duplicates are ignored, so [A, B, A] equals [B,
	 * A], and a reordered dest file is left untouched.
	 */
	private static boolean areListsEqual(List<String> l1, List<String> l2) {
		for (String item : l1) {
			if (!contains(l2, item)) {
				return false;
			}
		}
		for (String item : l2) {
			if (!contains(l1, item)) {
				return false;
			}
		}
		return true;
	}

	private static boolean contains(List<String> l2, String item) {
		for (String elem : l2) {
			if (elem.equals(item)) {
				return true;
			}
		}
		return false;
	}


	/**
	 * @param data the data
	 * @param cp path-separated list of directories, jar files and class files to search in
	 * @param files to add class entries / file names
	 */
	public static void findClasses(SearchClassDefinitionData data, String cp, List<String> files) throws IOException {
		// Each path item is classified: a directory is scanned recursively with an empty package
		// prefix, a name ending in ".jar" is read as an archive, anything else goes to
		// scanFileName as a single file.
		for (String pathItem : getPathItems(data, cp)) {
			File fileOrDir = new File(pathItem);
			if (fileOrDir.isDirectory()) {
				scanDir(data,"", fileOrDir, files);

			}
			else
			if (fileOrDir.getName().endsWith(".jar")) {
				scanJar(fileOrDir, files);
			} else {
				scanFileName(data, pathItem, fileOrDir.getPath(), files);
			}

		}
	}

	/**
	 * Splits on the path separator, but a blank segment stops the loop entirely: "a.jar:b.jar:"
	 * gives [a.jar, b.jar], and "a::b" gives only [a]. An empty input yields an empty array.
	 */
	private  static String[] getPathItems(SearchClassDefinitionData data, String cp) {
		String loc = cp;

		List<String> items = new ArrayList<String>();

		while (loc != null) {
			int ind  = loc.indexOf(data.getPathSeparator());
			String curr;
			if (ind >= 0) {
				curr = loc.substring(0, ind);
				loc = loc.substring(ind + data.getPathSeparator().length(), loc.length());
			} else {
				curr = loc;
				loc = null;
			}

			if (curr.trim().isEmpty()) {
				loc = null;
				continue;
			}

			items.add(curr);
		}

		return items.toArray(new  String[items.size()]);
	}

	/**
	 * The package prefix grows with "/" on every platform, so dir/x/y/Z.class is recorded as
	 * "x/y/Z.class", matching jar entry names for getClassName.
	 */
	private static void scanDir(SearchClassDefinitionData data, String pkg, File dir, List<String> files) {
		for(File f: dir.listFiles()){
			if(f.isDirectory()) scanDir(data, pkg + f.getName() + "/", f, files);
			else _scanFileName(pkg, f.getName(), files);
		}
	}

	/**
	 * Only names ending in ".class" are kept; other files are ignored silently.
	 */
	private static void _scanFileName(String pkg, String fileName, List<String> files) {
		String s = pkg + fileName;
		if(!s.endsWith(".class")) return;
		files.add(s);

	}

	/**
	 * Makes sure intitialDir ends with the file separator (a missing separator gives lastIndexOf
	 * -1, which also triggers the append), requires fullFileName to start with it or throws
	 * IllegalStateException, ignores non-class files and records the rest relative to intitialDir,
	 * e.g. "/out" and "/out/a/B.class" give "a/B.class".
	 */
	private static void scanFileName(SearchClassDefinitionData data, String intitialDir, String fullFileName, List<String> files){
		if (intitialDir == null) {
			throw new NullPointerException("intitialDir is null");
		}

		if (fullFileName == null) {
			throw new NullPointerException("fullFileName is null");
		}



		if (intitialDir.lastIndexOf(data.getFileSeparator()) != intitialDir.length() - data.getFileSeparator().length()) {
			intitialDir += data.getFileSeparator();
		}

		if (fullFileName.indexOf(intitialDir) != 0) {
			throw new IllegalStateException("fullFileName.indexOf(intitialDir) != 0");
		}

		if(!fullFileName.endsWith(".class")) {
			return;
		}


		

		// removes initial dir from the name
		String classFileName = fullFileName.substring(intitialDir.length());
		files.add(classFileName);
	}

	/**
	 * Runs findClasses standalone on a fixed ";"-separated path and prints the collected names; no
	 * Ant project or filter is involved, and the string is split as one item unless path.separator
	 * is ";".
	 */
	public static void main(String[] args) throws IOException {
		SearchClassDefinitionData data  = new SearchClassDefinitionData();
		List<String> files = new ArrayList<>();

		findClasses(data, "N:\\arch\\v1.7\\commonlibs\\testjar.jar;N:\\arch\\v1.7\\loadertests\\build\\classes\\eu\\loaders\\objs\\Root$1.class;N:\\arch\\v1.7\\loadertests\\build\\classes\\eu\\loaders\\objs\\Root.class;N:\\arch\\v1.7\\loadertests\\build\\classes\\eu\\loaders\\starters\\Main.class", files);

		System.out.println(files);

	}



	/**
	 * Jar entry names always use "/", so they fit getClassName directly.
	 */
	private static void scanJarEntryName(String name, List<String> files){
		if(!name.endsWith(".class") ) {
			return;
		}
		files.add(name);
	}

	/**
	 * Directory entries are skipped; the JarFile is closed in finally even when reading fails, and
	 * an unreadable archive raises an IOException that execute wraps.
	 */
	private static void scanJar(File jarFile, List<String> classes) throws IOException {
		JarFile jar = new JarFile(jarFile);
		try {
			Enumeration<JarEntry> entries = jar.entries();
			while (entries.hasMoreElements()) {
				JarEntry entry = entries.nextElement();
				if (entry.isDirectory()) {
					continue;
				}
				scanJarEntryName(entry.getName(), classes);
			}
		}
		finally {
			jar.close();
		}
	}



}
