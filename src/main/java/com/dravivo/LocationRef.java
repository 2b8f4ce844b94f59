package com.dravivo;

import com.dravivo.core.component.ICore;
import com.dravivo.systemwideinterfaces.core.meta.IMetaObject;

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
        // An OQL column qualified by an alias of its from location ("MainState.SessionId") is split
        // into alias and member, as NameResolver does; a module-qualified name keeps its dot,
        // except before the '*' of all its members ("Module.Entity.*").
        if (id.length == 1 && steps.length == 1 && name.indexOf('.') > 0 && (name.endsWith(".*") || !isModuleQualified(name))) {
            return super.split(name);
        }
        if (id.length == 1) {
            return steps;
        }
        String[] result = java.util.Arrays.copyOf(steps, steps.length + 1);
        result[steps.length - 1] = id[0];
        result[steps.length] = id[1];
        return result;
    }

    private boolean isModuleQualified(String name) {
        String module = name.substring(0, name.indexOf('.'));
        for (IMetaObject metaObject : core.getMetaObjects()) {
            if (metaObject.getName().startsWith(module + ".")) {
                return true;
            }
        }
        return false;
    }

    public ICore getCore() {
        return core;
    }
}
