/*
 * Line test that FileLineChecker calls on each line; true flags the line.
 */
package ru.oblevo.helpers.anttasks.filechecker.filefilter;

public interface LineFilter {
    public boolean matches(String line);
}
