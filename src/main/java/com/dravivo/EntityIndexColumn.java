package com.dravivo;

import java.util.UUID;

/**
 * Refers to either an attribute or an association. The constructor used decides which one, and the
 * other field stays null.
 */
public class EntityIndexColumn {
	
	/** Unique identifier of the index column */
	private final UUID id;
	
	/** Attribute that the index column refers to */
	private Attribute attribute;
	
	/** Association that the index column refers to */
	private Association association; 
	
	/** Sort direction of the column in the index */
	private final SortDirection sortDirection;

	public EntityIndexColumn(final UUID id, final Attribute attribute, final SortDirection sortDirection) {
		this.id = id;
		this.attribute = attribute;
		this.sortDirection = sortDirection;
	}
	
	public EntityIndexColumn(final UUID id, final Association association, final SortDirection sortDirection) {
		this.id = id;
		this.association = association;
		this.sortDirection = sortDirection;
	}

	public UUID getId() {
		return id;
	}

	public SortDirection getSortDirection() {
		return sortDirection;
	}
	
	/**
	 * The attribute wins when it is set. Otherwise the association is dereferenced, so an instance
	 * built with a null target throws here and in the two name getters below.
	 */
	public UUID getColumnId() {
		if (attribute != null) 
			return attribute.getGuid();
		else 
			return association.getGuid();
	}
	
	/** Name of the column in the table */
	public String getColumnName() {
		// For an association, the indexed column is the child-side column.
		if (attribute != null) 
			return attribute.getColumnName();
		else 
			return association.getChildColumnName();
	}
	
	/** Name of the attribute or association */
	public String getName() {
		if (attribute != null) 
			return attribute.getAttributeName();
		else 
			return association.getName();
	}
	
	@Override
	public String toString() {
		return describe(0);
	}
	/**
	 * Produces no trailing newline; the caller adds one between columns.
	 */
	public String describe(int indent) {
		StringBuilder target = new StringBuilder();
		SqlWhitespace.appendIndent(target, indent).append("INDEXATTRIBUTE");
		indent++;
		SqlWhitespace.appendNewlineAndIndent(target, indent).append("column name: ").append(getColumnName());
		SqlWhitespace.appendNewlineAndIndent(target, indent).append("sort direction: ").append(getSortDirection());
		return target.toString();
	}

}
