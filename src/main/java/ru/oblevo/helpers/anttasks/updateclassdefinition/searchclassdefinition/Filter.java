package ru.oblevo.helpers.anttasks.updateclassdefinition.searchclassdefinition;

/**
 * Name test; in SearchClassDefinition, true drops that candidate class.
 */
public interface Filter {
    boolean onFilter(String name);
}
