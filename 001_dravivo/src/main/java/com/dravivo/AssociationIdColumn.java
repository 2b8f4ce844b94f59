package com.dravivo;

import com.dravivo.core.component.ICore;
import com.dravivo.systemwideinterfaces.core.meta.IMetaAssociation;
import com.dravivo.systemwideinterfaces.core.meta.IMetaObject;

/**
 * An association as a query walks it from one entity: the association table, the column that
 * holds the ids of the entity the walk starts from (the "from" column) and the column that holds
 * the ids of the entity it leads to. A walk goes from parent to child unless it is marked as going
 * from the child to the parent ("@Association" in a path) or the entity is only the child.
 */
public class AssociationIdColumn {
	private final ICore core;
	private final AliasGenerator names;
	private final IMetaAssociation association;
	private final IMetaObject metaObject;
	private final boolean fromChild;

	public AssociationIdColumn(ICore core, AliasGenerator names, IMetaAssociation association, IMetaObject metaObject) {
		this(core, names, association, metaObject, !isParentSide(core, association, metaObject));
	}

	public AssociationIdColumn(ICore core, AliasGenerator names, IMetaAssociation association, IMetaObject metaObject, boolean fromChild) {
		this.core = core;
		this.names = names;
		this.association = association;
		this.metaObject = metaObject;
		this.fromChild = fromChild;
	}

	private static boolean isParentSide(ICore core, IMetaAssociation association, IMetaObject metaObject) {
		IMetaObject parent = association.getParent();
		return parent.equals(metaObject) || core.isSubClassOf(parent, metaObject);
	}

	public IMetaAssociation getAssociation() {
		return association;
	}

	public IMetaAssociation getMetaAssociation() {
		return association;
	}

	/**
	 * The entity the walk leads to.
	 */
	public IMetaObject getTargetMetaObject() {
		return fromChild ? association.getParent() : association.getChild();
	}

	public IMetaObject getMetaObject() {
		return getTargetMetaObject();
	}

	/**
	 * The entity the walk starts from.
	 */
	public IMetaObject getSourceMetaObject() {
		return metaObject;
	}

	public boolean isFromChild() {
		return fromChild;
	}

	public String getTableName() {
		return core.getDatabaseTableName(association);
	}

	/**
	 * The association table used as its own alias.
	 */
	public String getParentAlias() {
		return getTableName();
	}

	/**
	 * The column holding the ids of the entity the walk starts from.
	 */
	public String getFromColumn() {
		return fromChild ? core.getDatabaseChildColumnName(association) : core.getDatabaseParentColumnName(association);
	}

	/**
	 * The column holding the ids of the entity the walk leads to.
	 */
	public String getToColumn() {
		return fromChild ? core.getDatabaseParentColumnName(association) : core.getDatabaseChildColumnName(association);
	}

	public String getParentColumnName() {
		return getFromColumn();
	}

	public String getObjectIdColumnName() {
		return getToColumn();
	}

	/**
	 * The column joined with the id of the entity the walk starts from.
	 */
	public String getJoinColumn() {
		return getFromColumn();
	}

	/**
	 * The column giving the id of the entity the walk leads to.
	 */
	public String getIdColumn() {
		return getToColumn();
	}

	/**
	 * The column referring to the entity the walk starts from.
	 */
	public String getColumnName() {
		return getFromColumn();
	}

	/**
	 * The name of the column that refers to the owning entity of a member, for security checks.
	 */
	public String build() {
		return getFromColumn();
	}

	@Override
	public String toString() {
		return association.getName() + (fromChild ? " (child to parent)" : " (parent to child)");
	}
}
