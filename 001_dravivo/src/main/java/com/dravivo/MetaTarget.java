package com.dravivo;

import com.dravivo.systemwideinterfaces.core.meta.IMetaAssociation;
import com.dravivo.systemwideinterfaces.core.meta.IMetaObject;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;

/**
 * The member a column of a query stands for: an attribute, a reference association (stored as a
 * column of its parent entity), or a system column of an entity such as the sub type name.
 */
public class MetaTarget {
	private final IMetaPrimitive primitive;
	private final IMetaAssociation association;
	private final IMetaObject metaObject;
	private final String path;

	public MetaTarget(IMetaPrimitive primitive) {
		this.primitive = primitive;
		this.association = null;
		this.metaObject = primitive.getParent();
		this.path = primitive.getName();
	}

	public MetaTarget(IMetaAssociation association) {
		this.primitive = null;
		this.association = association;
		this.metaObject = association.getParent();
		this.path = association.getName();
	}

	public MetaTarget(IMetaObject metaObject, String memberName) {
		this.primitive = null;
		this.association = null;
		this.metaObject = metaObject;
		this.path = memberName;
	}

	/**
	 * The entity whose table holds the column.
	 */
	public IMetaObject getMetaObject() {
		return metaObject;
	}

	public IMetaPrimitive getPrimitive() {
		return primitive;
	}

	public IMetaAssociation getAssociation() {
		return association;
	}

	/**
	 * The member name as written in the query.
	 */
	public String getPath() {
		return path;
	}

	@Override
	public String toString() {
		return path;
	}
}
