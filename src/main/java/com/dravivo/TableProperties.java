package com.dravivo;

import java.util.regex.Pattern;

/**
 * Splits the name of a table in a FROM clause into the steps of its path ("Module.Entity", or
 * "o/Module.Order_Customer/Module.Customer"). A module-qualified name keeps its dot, so an
 * unaliased table is found under its whole name.
 */
public class TableProperties extends NameResolver {

    private static final Pattern STEP_SEPARATOR = Pattern.compile("/");

    /**
     * @return the steps of the path; a name without '/' gives one step, null gives none
     */
    @Override
    public String[] split(String name) {
        if (name == null) {
            return new String[0];
        }
        return STEP_SEPARATOR.split(name, -1);
    }
}
