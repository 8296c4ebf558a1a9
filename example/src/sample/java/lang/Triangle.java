/*
 * A Shape with area one half, placed in a package nested under sample.
 */
package sample.java.lang;

import sample.Shape;

/**
 * Accepted by ShapeFilter, but its name holds "java.lang.", so JavaLangFilter excludes it.
 */
public class Triangle implements Shape {
    public double area() {
        return 0.5;
    }
}
