/*
 * A Shape implementation whose area is always one.
 */
package sample;

public class Square implements Shape {
    public double area() {
        return 1;
    }
}
