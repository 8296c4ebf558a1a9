/*
 * Drives the example Ant build in-process. run builds a fresh Project from example/build.xml,
 * points user properties at the compiled tasks and a chosen output folder, then executes one
 * target. The test runs the full run target and checks the shape list that it writes.
 * ExampleClassesTest reuses run for the compile target alone.
 */
package ru.oblevo.helpers.anttasks;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs example/build.xml in Ant, with target/classes as the tasks jar and its build folder in a
 * temporary one.
 */
public class ExampleBuildTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Runs a target of example/build.xml, building into the given folder.
     */
    public static Project run(File build, String target) {
        Project project = new Project();
        // These are user properties, so a property task in the build file cannot override them.
        project.setUserProperty("tasks.jar", new File("target/classes").getAbsolutePath());
        project.setUserProperty("build", build.getAbsolutePath());
        // Ant 1.8.4 names no compiler for Java 9+; modern is the JDK's own javac.
        project.setUserProperty("build.compiler", "modern");
        project.init();
        // Surefire sets the system property basedir, which Ant would take for the build file's.
        project.setBasedir(new File("example").getAbsolutePath());
        ProjectHelper.configureProject(project, new File("example/build.xml"));
        project.executeTarget(target);
        return project;
    }

    @Test
    public void listsTheAcceptedClassesAndPassesTheMarkedLine() throws Exception {
        File build = tmp.getRoot();
        run(build, "run");
        // The expected text has Square before Circle, each ending in CRLF, and no Triangle.
        assertEquals("sample.Square\r\nsample.Circle\r\n",
                new String(Files.readAllBytes(new File(build, "shapes.txt").toPath()), "utf-8"));
    }
}
