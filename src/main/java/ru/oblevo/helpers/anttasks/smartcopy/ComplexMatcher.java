package ru.oblevo.helpers.anttasks.smartcopy;

/**
 * Let you define some more complex matching stuff.
 */
public interface ComplexMatcher {
    /**
     * Checks if the <code>content</code> matches
     *
     * @param content : content to compare with
     * @return whether the content matches
     */
    public boolean matches(String content);
}
