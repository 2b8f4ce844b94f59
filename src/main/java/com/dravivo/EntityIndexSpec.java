/*
 * Holds one index definition for an entity: its id, its owning entity, its name and its columns,
 * and renders them as indented text. Columns sit in a linked map keyed by the attribute or
 * association guid each column reports, so iteration follows first-insertion order, and adding
 * another column for the same attribute or association replaces the earlier one but keeps its
 * position.
 */
package com.dravivo;

import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;

public class EntityIndexSpec {
	
	/** Unique identifier of the index */
	private final UUID id;
	
	/** Entity that the index refers to */
	private final Entity entity;
	
	/** Index name */
	private final String name;
	
	/** Columns that are part of the index, keyed by column id */
	private Map<UUID,EntityIndexColumn> indexColumns = Maps.newLinkedHashMap(); 
	
	public EntityIndexSpec(final UUID id, final Entity entity, final String name) {
		/* Set the fields */
		this.id = id;
		this.entity = entity;
		this.name = name;
	}
	
	public UUID getId() {
		return id;
	}
	
	public Entity getEntity() {
		return entity;
	}
	public UUID getEntityId() {
		return entity.getGuid();
	}
	
	
	public String getName() {
		return name;
	}

	public Collection<EntityIndexColumn> getIndexColumns() {
		return indexColumns.values();
	}

	/**
	 * The key is getColumnId(), not the index column's own id; ModelSqlWriter numbers ordinals
	 * from this map's order.
	 */
	public void addIndexColumn(EntityIndexColumn col) {
		indexColumns.put(col.getColumnId(), col);
	}
	
	
	public EntityIndexColumn getIndexColumn(UUID columnId) {
		return indexColumns.get(columnId);
	}
	
	@Override
	public String toString() {
		return describe(0);
	}
	/**
	 * Writes the INDEX header at the given indent, then guid and name one level deeper, then each
	 * column's block at that deeper level, each followed by a newline.
	 */
	public String describe(int indent) {
		StringBuilder target = new StringBuilder();
		SqlWhitespace.appendIndent(target, indent).append("INDEX");
		indent++;
		SqlWhitespace.appendNewlineAndIndent(target, indent).append("guid: ").append(getId());
		SqlWhitespace.appendNewlineAndIndent(target, indent).append("name: ").append(getName());
		SqlWhitespace.appendNewline(target);
		for (EntityIndexColumn col : getIndexColumns()) {
			target.append(col.describe(indent));
			SqlWhitespace.appendNewline(target);
		}
		return target.toString();
	}

}
