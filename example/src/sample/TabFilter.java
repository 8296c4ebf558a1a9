/*
 * Tests one line of text and is true when a tab character appears anywhere in it.
 */
package sample;

import ru.oblevo.helpers.anttasks.filechecker.filefilter.LineFilter;

/**
 * Matches the lines that hold a tab.
 */
public class TabFilter implements LineFilter {
    public boolean matches(String line) {
        return line.indexOf('\t') >= 0;
    }
}
