/*
 * Exercises SearchClassDefinition as Ant would configure it. task searches the example's classes
 * folder and shapes.jar, loads sample.ShapeFilter, and writes the accepted class names to dest.
 * Results are compared as sets of names, not as text. The tests check that exclusions apply or are
 * dropped with a warning, and that dest is left alone when it already lists the same names unless
 * rewrite is set. They also check that each bad setting fails with an exact message.
 */
package ru.oblevo.helpers.anttasks.updateclassdefinition.searchclassdefinition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.types.Path;
import org.junit.Test;

import ru.oblevo.helpers.anttasks.ExampleClassesTest;
import ru.oblevo.helpers.anttasks.updateclassdefinition.searchclassdefinition.filters.NoneFiltered;

/**
 * Sets the task up as Ant does, over the example's compiled sample classes.
 */
public class SearchClassDefinitionTest extends ExampleClassesTest {

    /**
     * Every concrete Shape in the example; with no working exclusion, all three are expected in
     * dest.
     */
    private static final String ALL = "sample.Circle sample.Square sample.java.lang.Triangle";

    /**
     * A task over the sample classes, the jar among them, and the tasks' own classes for the
     * exclusion filters.
     */
    private SearchClassDefinition task(File dest) {
        SearchClassDefinition task = new SearchClassDefinition();
        task.setProject(project);
        task.setDest(dest);
        task.setClassfilter("sample.ShapeFilter");
        Path path = task.createSearchclasspath();
        path.createPathElement().setLocation(built("classes"));
        // target/classes makes the tasks' own exclusion filter classes, such as NoneFiltered,
        // loadable by name.
        path.createPathElement().setLocation(new File("target/classes"));
        FileSet classes = new FileSet();
        classes.setProject(project);
        classes.setDir(built("classes"));
        // Square and Triangle are left out of the folder scan, yet ALL expects both, so they must
        // come from shapes.jar.
        classes.setExcludes("sample/Square.class sample/java/lang/**");
        task.addFileset(classes);
        FileSet jar = new FileSet();
        jar.setProject(project);
        jar.setFile(built("shapes.jar"));
        task.addFileset(jar);
        return task;
    }

    private ClassExclusion exclusion(Class<?> filter) {
        ClassExclusion exclusion = new ClassExclusion();
        exclusion.setProject(project);
        // With a null filter, exclusionclass is never set, which is the case the warning test
        // needs.
        if (filter != null) {
            exclusion.setExclusionclass(filter.getName());
        }
        return exclusion;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "utf-8");
    }

    private static HashSet<String> names(String content) {
        // Splitting the trimmed content on runs of whitespace makes the comparison ignore order
        // and separators. Empty content yields a set holding one empty string.
        return new HashSet<String>(Arrays.asList(content.trim().split("\\s+")));
    }

    @Test
    public void noneFilteredExcludesNothing() throws Exception {
        File dest = tmp.newFile();
        SearchClassDefinition task = task(dest);
        task.addClassexclusion(exclusion(NoneFiltered.class));
        task.execute();
        assertEquals(names(ALL), names(read(dest)));
    }

    @Test
    public void exclusionWithoutClassIsDroppedWithWarning() throws Exception {
        File dest = tmp.newFile();
        SearchClassDefinition task = task(dest);
        task.addClassexclusion(exclusion(null));
        task.execute();
        assertEquals(names(ALL), names(read(dest)));
        assertTrue(log.toString(), log.toString().contains("exclutionclassname is not set"));
    }

    @Test
    public void sameNamesLeaveDestAloneUnlessRewriteIsSet() throws Exception {
        File dest = tmp.newFile();
        // dest starts with only Circle, so its name set differs and the task replaces it with all
        // three.
        Files.write(dest.toPath(), "sample.Circle".getBytes("utf-8"));
        task(dest).execute();
        assertEquals(names(ALL), names(read(dest)));

        String reordered = "sample.java.lang.Triangle\nsample.Square sample.Circle\n";
        Files.write(dest.toPath(), reordered.getBytes("utf-8"));
        task(dest).execute();
        // The same names in another order and with other separators leave the file byte for byte
        // as written.
        assertEquals(reordered, read(dest));

        SearchClassDefinition task = task(dest);
        task.setRewrite_unmodified_content(true);
        task.execute();
        // With rewrite set, the file is written again, and the CRLF ending shows that the task's
        // own format replaced the LF text.
        assertTrue(read(dest).endsWith("\r\n"));
        assertEquals(names(ALL), names(read(dest)));
    }

    private static void assertFails(SearchClassDefinition task, String message) {
        // Unlike FileLineCheckerTest, the message must match exactly, not merely contain the text.
        assertEquals(message, buildError(task));
    }

    @Test
    public void missingOrWrongSettingsFailTheBuild() throws Exception {
        SearchClassDefinition noPath = new SearchClassDefinition();
        noPath.setProject(project);
        noPath.setDest(tmp.newFile());
        noPath.setClassfilter("sample.ShapeFilter");
        // Dest and filter are set, so only the absent searchclasspath can cause this error.
        assertFails(noPath, "searchClasspath is null");

        assertFails(task(null), "destination file is not defined");
        // tmp.newFolder gives an existing directory, which is not accepted as dest.
        assertFails(task(tmp.newFolder()), "destination file cannot be a directory");

        SearchClassDefinition noFilter = task(tmp.newFile());
        noFilter.setClassfilter(null);
        assertFails(noFilter, "classfilter is null");

        SearchClassDefinition wrongFilter = task(tmp.newFile());
        wrongFilter.setClassfilter("sample.TabFilter");
        // TabFilter loads by name but is not a ClassFilter. The expected message is the text of
        // the failed condition itself.
        assertFails(wrongFilter, "!ClassFilter.class.isAssignableFrom(classFilterClass)");
    }
}
