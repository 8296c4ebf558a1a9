/*
 * Declares the single area method that every sample shape implements.
 */
package sample;

/**
 * Sample type that the example's ClassFilter looks for.
 */
public interface Shape {
    double area();
}
