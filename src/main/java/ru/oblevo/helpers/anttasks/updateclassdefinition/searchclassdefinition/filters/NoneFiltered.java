package ru.oblevo.helpers.anttasks.updateclassdefinition.searchclassdefinition.filters;

import ru.oblevo.helpers.anttasks.updateclassdefinition.searchclassdefinition.Filter;

public class NoneFiltered implements Filter {

    @Override
    public boolean onFilter(final String className) {
        // Returns false for every name, null included, since the argument is never read: none is
        // excluded.
        return false;
    }
}
