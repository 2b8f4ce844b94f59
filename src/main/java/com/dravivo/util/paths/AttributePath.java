/*
 * Splits an attribute path at its last slash into an optional MetaObjectPath and a qualified
 * attribute name such as Test.thisAttribute. From these it derives the bare attribute name, a sort
 * order path and client paths. Equality and hashing use only the meta object path and the
 * qualified name, since the other fields are derived from them. getMetaPrimitive resolves the
 * attribute through the core's meta model.
 */
package com.dravivo.util.paths;

import com.google.common.base.Joiner;
import com.dravivo.core.component.ICore;
import com.dravivo.systemwideinterfaces.core.meta.IMetaObject;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;

import org.apache.commons.lang3.StringUtils;

/**
 * This class represents the path of an attribute relative to a {@code Context} object.<br>
 * eg. {@code Identifiable.Some_Identifiable/Module.OtherIdentifiable/Test.thisAttribute} <br>
 * The context is provided through the {@link MetaObjectPath}, the attribute with a qualified name is the rest of the
 * path.
 * 
 */
public class AttributePath {

    private final MetaObjectPath metaObjectPath;
    protected final String qualifiedAttributeName;
    protected final String attributeName;
    private final String sortOrderPath;

    public AttributePath(String attributePath) {
        // Example: "Start/Assoc/Target/Test.attr" gives meta object path "Start/Assoc/Target" and
        // qualified name "Test.attr". A path with no slash has no meta object path.
        metaObjectPath = attributePath.contains("/")
                ? new MetaObjectPath(StringUtils.substringBeforeLast(attributePath, "/")) : null;
        qualifiedAttributeName = attributePath.contains("/") ? StringUtils.substringAfterLast(attributePath, "/")
                : attributePath;
        // This is the text after the last dot, so "Test.attr" gives "attr". A name with no dot
        // gives an empty string.
        attributeName = StringUtils.substringAfterLast(qualifiedAttributeName, ".");

        // construct the sort order path:
        StringBuilder sortOrderPathBuilder = new StringBuilder();
        // Only a path with steps adds the steps path as a prefix. The example gives
        // "Assoc/Target/attr"; a plain path gives just "attr".
        if (metaObjectPath != null && metaObjectPath.isReferencePath()) {
            sortOrderPathBuilder.append(metaObjectPath.getStepsPath());
            sortOrderPathBuilder.append('/');
        }
        sortOrderPathBuilder.append(attributeName);
        sortOrderPath = sortOrderPathBuilder.toString();
    }

    public MetaObjectPath getMetaObjectPath() {
        return metaObjectPath;
    }

    public String getAttributeName() {
        return attributeName;
    }

    public String getSortOrderPath() {
        return sortOrderPath;
    }

    public String getClientPath(boolean includeStartMetaObjectName) {
        String path = "";

        // A non-empty steps path means the same as isReferencePath. With no meta object path the
        // start name cannot be added, so the result is the bare attribute name.
        boolean isReferencePath = (metaObjectPath != null && !"".equals(metaObjectPath.getStepsPath()));
        if (includeStartMetaObjectName && metaObjectPath != null) {
            if (isReferencePath) {
                // Example with the start name included: "Start/Assoc/Target/attr".
                path = Joiner.on("/").join(metaObjectPath.getStartMetaObjectName(), metaObjectPath.getStepsPath(),
                        attributeName);
            } else {
                path = Joiner.on("/").join(metaObjectPath.getStartMetaObjectName(), attributeName);
            }
        } else {
            if (isReferencePath) {
                path = Joiner.on("/").join(metaObjectPath.getStepsPath(), attributeName);
            } else {
                path = attributeName;
            }
        }

        return path;
    }

    public IMetaPrimitive getMetaPrimitive(ICore core) {
        // The entity is the qualified name before its last dot, e.g. "Test" from "Test.attr".
        String entityName = StringUtils.substringBeforeLast(qualifiedAttributeName, ".");
        IMetaObject metaObject = core.getMetaObject(entityName);
        return metaObject.getMetaPrimitive(attributeName);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((metaObjectPath == null) ? 0 : metaObjectPath.hashCode());
        result = prime * result + ((qualifiedAttributeName == null) ? 0 : qualifiedAttributeName.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        AttributePath other = (AttributePath) obj;
        if (metaObjectPath == null) {
            if (other.metaObjectPath != null) {
                return false;
            }
        } else if (!metaObjectPath.equals(other.metaObjectPath)) {
            return false;
        }
        if (qualifiedAttributeName == null) {
            if (other.qualifiedAttributeName != null) {
                return false;
            }
        } else if (!qualifiedAttributeName.equals(other.qualifiedAttributeName)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Rebuilds the slash form from the meta object path and the qualified name.
        return (metaObjectPath != null ? (metaObjectPath.toString() + "/") : "") + qualifiedAttributeName;
    }
}
