/*
 * ComplexMatcher that accepts any content, always returning true.
 */
package ru.oblevo.helpers.anttasks.smartcopy;

public class SimpleMatcher implements ComplexMatcher {
    public boolean matches(String content) {
        return true;
    }
}
