/*
 * A Shape implementation whose area is always pi.
 */
package sample;

public class Circle implements Shape {
    public double area() {
        return Math.PI;
    }
}
