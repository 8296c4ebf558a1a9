/*
 * Runs as an Ant task that loads a LineFilter implementation by class name from classsearchpath
 * and applies it to every line of every file in the nested filesets, failing the build when a file
 * has flagged lines. Setters collect the configuration, execute validates it, builds a class
 * loader, instantiates the filter and hands it to scan. Scan reads each file fully, decodes it
 * with the configured charset and records the 1-based numbers of flagged lines. Lines containing
 * lineexclusion are never tested, and a file containing fileexclusion anywhere only logs its
 * report instead of failing.
 */
package ru.oblevo.helpers.anttasks.filechecker.filefilter;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.tools.ant.AntClassLoader;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.taskdefs.Java;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.types.Path;
import org.apache.tools.ant.types.Reference;
import org.apache.tools.ant.types.resources.FileResource;

public class FileLineChecker extends Java {

    /**
     * Defaults to true, so setter calls log their names unless setDebug(false) has already run.
     */
    private boolean debug = true;
    private boolean enabled = true;
    /**
     * Used to decode each file's bytes before it is split into lines.
     */
    private Charset charset = Charset.forName("utf-8");
    /**
     * Substring that, found on any line of a file, turns that file's failure into a log message.
     */
    private String fileexclusion = "#FE";
    /**
     * Substring that exempts the line containing it from the filter.
     */
    private String lineexclusion = "#LE";
    /**
     * Fully qualified name of the LineFilter class to load; checkConditions requires it.
     */
    private String linefilter;
    private final List<FileSet> fileSets = new ArrayList<FileSet>();
    /**
     * Search path for the linefilter class only; checkConditions requires it to have been set.
     */
    private Path classsearchpath;

    public void setEnabled(boolean enabled) {
        logMessage("setEnabled(boolean enabled)");
        this.enabled = enabled;
    }

    /**
     * Charset.forName throws for an unknown or illegal name, so a bad encoding fails when the
     * attribute is set, not in execute.
     */
    public void setEncoding(String encoding) {
        logMessage("setEncoding(String encoding)");
        this.charset = Charset.forName(encoding);
    }

    public void setFileexclusion(String fileexclusion) {
        logMessage("setFileexclusion(String fileexclusion)");
        this.fileexclusion = fileexclusion;
    }

    public void setLineexclusion(String lineexclusion) {
        logMessage("setLineexclusion(String lineexclusion)");
        this.lineexclusion = lineexclusion;
    }

    public void setLinefilter(String linefilter) {
        logMessage("setLinefilter(String linefilter)");
        this.linefilter = linefilter;
    }

    /**
     * The root path is created once and each call adds a new nested child to it, so the
     * classsearchpath attribute, the ref attribute and nested elements all accumulate into one
     * path.
     */
    public Path createClasssearchpath() {
        logMessage("createClasssearchpath()");
        if (classsearchpath == null) {
            classsearchpath = new Path(getProject());
        }
        return classsearchpath.createPath();
    }

    public void setClasssearchpath(Path classPath) {
        logMessage("setClassPath(Path classsearchpath)");
        createClasssearchpath().add(classPath);
    }

    public void setClasssearchpathref(Reference r) {
        logMessage("setClassPathref(Reference r)");
        createClasssearchpath().setRefid(r);
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public void addFileset(FileSet fileSet) {
        logMessage("addFileset(FileSet fileSet)");
        fileSets.add(fileSet);
    }

    @Override
    public String toString() {
        return "FileLineChecker{" +
                "debug=" + debug +
                ", enabled=" + enabled +
                ", charset=" + charset +
                ", fileexclusion='" + fileexclusion + '\'' +
                ", lineexclusion='" + lineexclusion + '\'' +
                ", linefilter='" + linefilter + '\'' +
                ", fileSets=" + fileSets +
                ", classsearchpath=" + classsearchpath +
                '}';
    }

    /**
     * A disabled task returns before any validation, so missing attributes go unnoticed.
     * checkConditions runs outside the try, so its BuildException reaches Ant unwrapped.
     */
    public void execute() throws BuildException {
        log("FileLineChecker ");
        if (!enabled) {
            return;
        }
        checkConditions();
        // The loader searches classsearchpath with LineFilter's own class loader as parent, so
        // classes found there can resolve LineFilter through that parent.
        AntClassLoader loader = getProject().createClassLoader(LineFilter.class.getClassLoader(), classsearchpath);
        try {
            // Passing true runs the filter class's static initializers here, inside the try, so
            // failures in them are wrapped below.
            Class c = Class.forName(linefilter, true, loader);
            if (!LineFilter.class.isAssignableFrom(c)) {
                throw new BuildException("class c " + c + " is not LineFilter");
            }

            @SuppressWarnings("unchecked")
            Class<LineFilter> filterClass = c;
            // Needs an accessible no-argument constructor; otherwise newInstance throws and the
            // catch below turns it into a BuildException.
            LineFilter filter = filterClass.newInstance();
            scan(filter);
        } catch (Throwable throwable) {
            throw new BuildException(throwable.toString(), throwable);
        } finally {
            // Runs on success and failure alike, so the loader's resources are released however
            // the scan ends.
            loader.cleanup();
        }
    }

    private void logMessage(String message) {
        if (debug) {
            log(message);
        }
    }

    private void checkConditions() {
        if (classsearchpath == null) {
            throw new BuildException("classsearchpath is not defined");
        }
        if (charset == null) {
            throw new BuildException("charset is null");
        }
        if (fileexclusion == null) {
            throw new BuildException("fileexclusion is null");
        }
        if (lineexclusion == null) {
            throw new BuildException("lineexclusion is null");
        }
        if (linefilter == null) {
            throw new BuildException("line_filter_className is null");
        }

    }

    private static boolean hasWrongSymbols(LineFilter filter, String line) {
        return filter.matches(line);
    }

    /**
     * Files are handled in fileset order, and the first file that is not exempt and has flagged
     * lines throws, so later files are not checked.
     */
    private void scan(LineFilter filter) throws IOException {
        for (FileSet fileSet : fileSets) {
            Iterator<FileResource> iterator = fileSet.iterator();
            while (iterator.hasNext()) {
                File file = iterator.next().getFile();
                // Entries that are not regular files are skipped.
                if (file.isFile()) {
                    logMessage("Exemining file " + file.getAbsolutePath());
                    // The whole file is copied into memory in 512-byte chunks before decoding.
                    byte buf[] = new byte[512];
                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                    FileInputStream fis = new FileInputStream(file);
                    try {
                        int count;
                        while ((count = fis.read(buf)) > 0) {
                            outputStream.write(buf, 0, count);
                        }
                    } finally {
                        fis.close();
                    }

                    // readLine splits at \n, \r or \r\n, so line numbers match those editors show
                    // for any of these endings.
                    BufferedReader r = new BufferedReader(new StringReader(new String(outputStream.toByteArray(), charset)));
                    try {
                        int pos = 1;
                        List<Integer> list = new ArrayList<Integer>();
                        boolean excluded = false;
                        String line;
                        while ((line = r.readLine()) != null) {
                            // The line exemption is a plain substring test done before the filter,
                            // so a line containing lineexclusion is never reported whatever else
                            // it holds.
                            if (line.indexOf(lineexclusion) < 0 && hasWrongSymbols(filter, line)) {
                                list.add(pos);
                            }
                            // Checked on every line, including lines after the flagged ones; once
                            // set, excluded stays true for the rest of the file.
                            excluded = excluded || line.indexOf(fileexclusion) >= 0;
                            pos++;
                        }
                        // Example: lines "a", "b #LE", "c" with a filter matching everything give
                        // list [1, 3] and the message ends "at line(s) 1, 3".
                        if (!list.isEmpty()) {
                            StringBuilder b = new StringBuilder();

                            for (int k = 0; k < list.size(); k++) {
                                b.append(list.get(k));
                                if (k != list.size() - 1) {
                                    b.append(", ");
                                }
                            }
                            String message = "file " + file.getAbsolutePath() + " has wrong symbols : at line(s) " + b.toString();
                            // An excluded file's report goes through logMessage, so it is seen
                            // only when debug is true.
                            if (!excluded) {
                                throw new BuildException(message);
                            } else {
                                logMessage(message);
                            }
                        }
                    } finally {
                        r.close();
                    }
                }
            }
        }
    }


}
