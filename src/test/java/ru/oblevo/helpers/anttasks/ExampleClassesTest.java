/*
 * Base class for task tests that need the example's compiled classes. A class-rule folder receives
 * one compile of example/build.xml before any test runs, and subclasses find its outputs through
 * built. Each test gets its own Project, initialised in setUp with a logger that writes INFO and
 * higher messages into log. Tests read log to check warnings, and they use buildError for tasks
 * that must fail.
 */
package ru.oblevo.helpers.anttasks;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Compiles the example's sample classes once, into build; each test gets a project whose log
 * goes to log.
 */
public abstract class ExampleClassesTest {

    @ClassRule
    public static TemporaryFolder build = new TemporaryFolder();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    protected final Project project = new Project();
    protected final ByteArrayOutputStream log = new ByteArrayOutputStream();

    @BeforeClass
    public static void compileExample() {
        // Runs once per test class, so every test in a subclass shares the same classes folder and
        // shapes.jar.
        ExampleBuildTest.run(build.getRoot(), "compile");
    }

    @Before
    public void setUp() {
        project.init();
        DefaultLogger logger = new DefaultLogger();
        logger.setMessageOutputLevel(Project.MSG_INFO);
        // Autoflush pushes each message into log at once, so a test can read it right after
        // execute returns.
        logger.setOutputPrintStream(new PrintStream(log, true));
        project.addBuildListener(logger);
    }

    protected static File built(String name) {
        return new File(build.getRoot(), name);
    }

    /**
     * Runs the task, which must fail the build, and gives the build error's message.
     */
    protected static String buildError(Task task) {
        try {
            task.execute();
        } catch (BuildException e) {
            return e.getMessage();
        }
        Assert.fail("no build error");
        // Never reached, because Assert.fail throws, but Java still needs a return statement here.
        return null;
    }
}
