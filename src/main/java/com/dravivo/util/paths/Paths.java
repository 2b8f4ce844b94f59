/*
 * Static helpers that parse a path string once to return either its final meta object name or its
 * attribute name.
 */
package com.dravivo.util.paths;

public final class Paths {

    private Paths() {
    }

    public static String getMetaObjectName(String path) {
        MetaObjectPath metaObjectPath = new MetaObjectPath(path);
        // With steps the end name is returned, e.g. "Target" for "Start/Assoc/Target"; without
        // steps, the start name.
        return metaObjectPath.isReferencePath() ? metaObjectPath.getEndMetaObjectName()
                : metaObjectPath.getStartMetaObjectName();
    }

    public static String getAttributeName(String path) {
        return new AttributePath(path).getAttributeName();
    }
}
