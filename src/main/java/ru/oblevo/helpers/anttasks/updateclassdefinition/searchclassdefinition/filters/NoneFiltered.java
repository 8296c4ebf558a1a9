package ru.oblevo.helpers.anttasks.updateclassdefinition.searchclassdefinition.filters;

import ru.oblevo.helpers.anttasks.updateclassdefinition.searchclassdefinition.Filter;

public class NoneFiltered implements Filter {

    @Override
    public boolean onFilter(final String className) {
        // Returns true for every name, null included, since the argument is never read.
        return true;
    }
}
