/*
 * Checks that SimpleMatcher, used through the ComplexMatcher type, accepts any text, including the
 * empty string.
 */
package ru.oblevo.helpers.anttasks.smartcopy;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SimpleMatcherTest {

    @Test
    public void matchesAnyContent() {
        ComplexMatcher matcher = new SimpleMatcher();
        assertTrue(matcher.matches("any content"));
        assertTrue(matcher.matches(""));
    }
}
