package com.dravivo;

import com.dravivo.core.component.ICore;

import java.util.regex.Pattern;

/**
 * Splits the name of a column that is a member path ("Module.Assoc/Module.Entity/Name") into its
 * steps. Module-qualified names keep their dot, so a step is never split on it.
 */
public class LocationRef extends NameResolver {

    private static final Pattern STEP_SEPARATOR = Pattern.compile("/");

    private final ICore core;

    public LocationRef(ICore core) {
        this.core = core;
    }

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

    public ICore getCore() {
        return core;
    }
}
