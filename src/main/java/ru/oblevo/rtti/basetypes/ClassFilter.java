/*
 * Declares the one test that decides whether a loaded class is accepted.
 */
package ru.oblevo.rtti.basetypes;

/**
 * Loaded by class name from searchclasspath; true marks the class as one to be listed.
 */
public interface ClassFilter {
    boolean canUse(Class<?> clazz);
}
