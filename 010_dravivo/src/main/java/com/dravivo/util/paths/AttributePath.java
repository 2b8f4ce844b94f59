/*
 * Parses a slash-separated attribute reference into an optional object path and a qualified
 * attribute name, and derives from them the short attribute name and a sort path. The object path
 * is parsed by MetaObjectPath, whose start name and steps path also build client paths. Equality
 * and hashing use only the object path and the qualified name, since the other fields are derived
 * from them.
 */
package com.dravivo.util.paths;

import com.google.common.base.Joiner;
import com.dravivo.core.component.ICore;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;

import org.apache.commons.lang3.StringUtils;

public class AttributePath {
	private final MetaObjectPath metaObjectPath;
	protected final String qualifiedAttributeName;
	protected final String attributeName;
	private final String sortOrderPath;

	public AttributePath(String qualifiedAttributeNameOrReferenceName) {
		// Everything before the last "/" is the object path; e.g.
		// "Mod.Order/Mod.Order_Customer/Mod.Customer/Mod.Customer.Name" gives object path
		// "Mod.Order/Mod.Order_Customer/Mod.Customer", qualified name "Mod.Customer.Name" and
		// attribute name "Name". Without a "/" the object path stays null.
		this.metaObjectPath = qualifiedAttributeNameOrReferenceName.contains("/")
				? new MetaObjectPath(StringUtils.substringBeforeLast(qualifiedAttributeNameOrReferenceName, "/"))
				: null;
		this.qualifiedAttributeName = qualifiedAttributeNameOrReferenceName.contains("/")
				? StringUtils.substringAfterLast(qualifiedAttributeNameOrReferenceName, "/")
				: qualifiedAttributeNameOrReferenceName;
		// A qualified name with no "." gives an empty attribute name.
		this.attributeName = StringUtils.substringAfterLast(qualifiedAttributeName, ".");

		StringBuilder builder = new StringBuilder();
		// Only a path with steps adds a prefix; the example above gives
		// "Mod.Order_Customer/Mod.Customer/Name", while "Mod.Customer.Name" alone gives "Name".
		if (metaObjectPath != null && metaObjectPath.isReferencePath()) {
			builder.append(metaObjectPath.getStepsPath());
			builder.append('/');
		}
		builder.append(attributeName);
		this.sortOrderPath = builder.toString();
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

	public String getClientPath(boolean includeStart) {
		String p = "";
		boolean association = metaObjectPath != null && !"".equals(metaObjectPath.getStepsPath());
		// With includeStart the start object name is put in front, e.g.
		// "Mod.Customer/Mod.Customer.Name" gives "Mod.Customer/Name" with it and "Name" without
		// it.
		if (!includeStart || metaObjectPath == null) {
			if (association) {
				p = Joiner.on("/").join(metaObjectPath.getStepsPath(), attributeName);
			} else {
				p = attributeName;
			}
		} else {
			if (association) {
				p = Joiner.on("/").join(metaObjectPath.getStartMetaObjectName(), metaObjectPath.getStepsPath(),
						attributeName);
			} else {
				p = Joiner.on("/").join(metaObjectPath.getStartMetaObjectName(), attributeName);
			}
		}
		return p;
	}

	public IMetaPrimitive getMetaPrimitive(ICore core) {
		// The meta object name is the qualified name up to its last ".", so "Mod.Customer.Name"
		// looks up "Mod.Customer".
		return core.getMetaObject(StringUtils.substringBeforeLast(qualifiedAttributeName, ".")).getMetaPrimitive(
				attributeName);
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
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		AttributePath other = (AttributePath) obj;
		if (metaObjectPath == null) {
			if (other.metaObjectPath != null)
				return false;
		} else if (!metaObjectPath.equals(other.metaObjectPath))
			return false;
		if (qualifiedAttributeName == null) {
			if (other.qualifiedAttributeName != null)
				return false;
		} else if (!qualifiedAttributeName.equals(other.qualifiedAttributeName))
			return false;
		return true;
	}

	@Override
	public String toString() {
		if (metaObjectPath != null) {
			return metaObjectPath.toString() + "/" + qualifiedAttributeName;
		} else {
			return qualifiedAttributeName;
		}
	}

}
