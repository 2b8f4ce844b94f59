package com.dravivo;

import com.dravivo.core.component.ICore;

import java.util.regex.Pattern;

/**
 * Splits the name of a column that is a member path ("Module.Assoc/Module.Entity/Name") into its
 * steps. Module-qualified names keep their dot; only the id of a location, which the XPath
 * parser writes "location.ID" ("x1System.User.ID"), is split into the location and "ID".
 */
public class LocationRef extends NameResolver {

    private static final Pattern STEP_SEPARATOR = Pattern.compile("/");

    private final ICore core;

    public LocationRef(ICore core) {
        this.core = core;
    }

    private static final Pattern ID_SEPARATOR = Pattern.compile("\\.(?=(?i:id)$)");

    /**
     * @return the steps of the path, the id of the last step as a step of its own ("a.ID" gives
     *         "a" and "ID"); a name without '/' gives one step, null gives none
     */
    @Override
    public String[] split(String name) {
        if (name == null) {
            return new String[0];
        }
        String[] steps = STEP_SEPARATOR.split(name, -1);
        String[] id = ID_SEPARATOR.split(steps[steps.length - 1], -1);
        if (id.length == 1) {
            return steps;
        }
        String[] result = java.util.Arrays.copyOf(steps, steps.length + 1);
        result[steps.length - 1] = id[0];
        result[steps.length] = id[1];
        return result;
    }

    public ICore getCore() {
        return core;
    }
}
