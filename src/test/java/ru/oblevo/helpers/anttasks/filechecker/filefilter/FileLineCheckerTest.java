/*
 * Exercises FileLineChecker as Ant would configure it. task makes a new folder holding
 * checked.txt, hands the folder to the task through a FileSet, and names sample.TabFilter, loaded
 * from the compiled example classes. The tests cover which matched lines fail the build, a file
 * marker that turns failure into a log message, the disabled switch, decoding by encoding, and the
 * errors for missing or wrong settings.
 */
package ru.oblevo.helpers.anttasks.filechecker.filefilter;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.apache.tools.ant.types.FileSet;
import org.junit.Test;

import ru.oblevo.helpers.anttasks.ExampleClassesTest;

/**
 * Sets the task up as Ant does, with the example's TabFilter, which matches lines holding a tab.
 */
public class FileLineCheckerTest extends ExampleClassesTest {

    /**
     * A task over a folder holding one file of the given bytes.
     */
    private FileLineChecker task(byte[] content) throws Exception {
        File dir = tmp.newFolder();
        Files.write(new File(dir, "checked.txt").toPath(), content);
        FileLineChecker task = new FileLineChecker();
        task.setProject(project);
        task.setLinefilter("sample.TabFilter");
        task.createClasssearchpath().setLocation(built("classes"));
        FileSet fileSet = new FileSet();
        fileSet.setProject(project);
        fileSet.setDir(dir);
        task.addFileset(fileSet);
        return task;
    }

    private static void assertFails(FileLineChecker task, String message) {
        String error = buildError(task);
        assertTrue(error, error.contains(message));
    }

    @Test
    public void matchedLinesFailTheBuildButMarkedOnes() throws Exception {
        assertFails(task("a\n\tb\nc\n\td #LE\n\te\n".getBytes("utf-8")), "at line(s) 2, 5");
    }

    @Test
    public void fileMarkerOnlyLogs() throws Exception {
        task("a\n\tb\n#FE\n".getBytes("utf-8")).execute();
        assertTrue(log.toString(), log.toString().contains("has wrong symbols : at line(s) 2"));
    }

    @Test
    public void disabledTaskPassesWithNothingSet() {
        // No linefilter, path or fileset is set, and with enabled false execute must still return
        // without a BuildException.
        FileLineChecker task = new FileLineChecker();
        task.setProject(project);
        task.setEnabled(false);
        task.execute();
    }

    @Test
    public void encodingDecodesTheFile() throws Exception {
        // U+0909 is 09 09 in UTF-16: two tabs when read as UTF-8, none when read as UTF-16.
        byte[] content = "\u0909".getBytes("UTF-16");
        assertFails(task(content), "at line(s) 1");
        FileLineChecker task = task(content);
        task.setEncoding("UTF-16");
        task.execute();
    }

    @Test
    public void missingOrWrongSettingsFailTheBuild() throws Exception {
        FileLineChecker noPath = new FileLineChecker();
        noPath.setProject(project);
        noPath.setLinefilter("sample.TabFilter");
        assertFails(noPath, "classsearchpath is not defined");

        // An empty file has no lines to match, so the error can only come from the setting under
        // test.
        FileLineChecker noFilter = task(new byte[0]);
        noFilter.setLinefilter(null);
        assertFails(noFilter, "line_filter_className is null");

        FileLineChecker wrongFilter = task(new byte[0]);
        // ShapeFilter loads by name but does not implement LineFilter.
        wrongFilter.setLinefilter("sample.ShapeFilter");
        assertFails(wrongFilter, "is not LineFilter");
    }
}
