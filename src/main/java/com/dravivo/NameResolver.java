package com.dravivo;

import java.util.regex.Pattern;

/**
 * Splits the name of a column source into its parts: "t1.Name" gives the qualifier "t1" and the
 * column "Name", "Module.Order" the module and the entity. The column is what follows the last
 * dot, so a qualifier that is an alias made from an entity name ("x1System.User.id") keeps its dot.
 */
public class NameResolver {

    private static final Pattern SEPARATOR = Pattern.compile("\\.(?=[^.]*$)");

    public NameResolver() {
    }

    /**
     * @return the parts of the name; a name without separator gives one part, null gives none
     */
    public String[] split(String name) {
        if (name == null) {
            return new String[0];
        }
        return SEPARATOR.split(name, -1);
    }
}
