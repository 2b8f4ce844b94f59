/*
 * Orients one association as seen from a given entity, deciding which side is the source and which
 * is the target, and names the table and columns for each side through a SqlNameMapper. The
 * constructor fixes the direction. Columns are looked up lazily on the first call to
 * getSourceColumn or getTargetColumn, so the mapper's column maps for the association must be
 * loaded before then.
 */
package com.dravivo;

import com.dravivo.core.component.ICore;
import com.dravivo.systemwideinterfaces.core.meta.IMetaAssociation;
import com.dravivo.systemwideinterfaces.core.meta.IMetaObject;

public class AssociationEnd {

	private final SqlNameMapper mapper;
	private final IMetaAssociation association;
	private IMetaObject sourceObject;
	private IMetaObject targetObject;
	private String sourceColumn;
	private String targetColumn;
	private boolean reversed;

	public AssociationEnd(ICore core, SqlNameMapper metaMapper, IMetaAssociation association,
			IMetaObject sourceEntity, boolean requestReversed) {
		this.mapper = metaMapper;
		this.association = association;
		this.sourceObject = association.getParent();
		// Parent-to-child direction is kept only when core.isSubClassOf(parent, sourceEntity)
		// holds and no reversal was requested; otherwise the child becomes the source and the
		// parent the target.
		if (core.isSubClassOf(this.sourceObject, sourceEntity) && !requestReversed) {
			this.targetObject = association.getChild();
			this.reversed = false;
		} else {
			this.targetObject = this.sourceObject;
			this.reversed = true;
			this.sourceObject = association.getChild();
		}
	}

	public AssociationEnd(ICore core, SqlNameMapper metaMapper, IMetaAssociation association,
			IMetaObject sourceEntity) {
		this(core, metaMapper, association, sourceEntity, false);
	}

	/**
	 * Fills both columns in one step. When reversed, the foreign-key and inverse columns swap so
	 * that each column follows its object.
	 */
	private void resolveColumns() {
		this.sourceColumn = this.mapper.getForeignKeyColumn(this.association);
		if (this.reversed) {
			this.targetColumn = this.sourceColumn;
			this.sourceColumn = this.mapper.getInverseForeignKeyColumn(this.association);
		} else
			this.targetColumn = this.mapper.getInverseForeignKeyColumn(this.association);
	}

	public final IMetaAssociation getAssociation() {
		return this.association;
	}

	public final IMetaObject getSourceObject() {
		return this.sourceObject;
	}

	public final IMetaObject getTargetObject() {
		return this.targetObject;
	}

	/**
	 * Goes through findAssociationTableName, so this is null for an unmapped association and the
	 * parent's table for a system association.
	 */
	public final String getTableName() {
		return this.mapper.findAssociationTableName(this.association);
	}

	public final String getSourceColumn() {
		if (this.sourceColumn == null)
			resolveColumns();
		return this.sourceColumn;
	}

	public final String getTargetColumn() {
		if (this.targetColumn == null)
			resolveColumns();
		return this.targetColumn;
	}
}
