package com.dravivo;

import com.dravivo.systemwideinterfaces.connectionbus.data.IDataColumnSchema;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;

import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A basic implementation of the IDataColumnSchema.
 */
public class ColumnSchema implements IDataColumnSchema, Cloneable {
	
	/**
	 * The name of this column.
	 */
	
	private String name;
	/**
	 * The alias of this column.
	 * The name is used when no alias is set.
	 */
	private String alias;
	
	/**
	 * The metadata primitive that this column describes.
	 */
	private IMetaPrimitive metaPrimitive;
	/**
	 * Is this column part of the primary key?
	 */
	private boolean primaryKey;
	/**
	 * Is this column a foreign key?
	 */
	private boolean foreignKey;
	/**
	 * The index of this column.
	 */
	private int index;
	/**
	 * An extra identification tag.
	 */
	private String tag;
	
	/**
	 * The associations that this column points to.
	 */
	private Set<AssociationReference> associations;
	
	/**
	 * Only the name is set here; every other field starts at its Java default (no alias, index 0,
	 * both key flags false, associations null) until a setter runs.
	 */
	protected ColumnSchema( String name ){
		this.name=name;
	}

	
	public boolean isPrimaryKey() {
		return primaryKey;
	}

	
	public boolean isForeignKey() {
		return foreignKey;
	}

	@Override
	public String getName() {
		return name;
	}

	protected void setPrimaryKey(boolean primaryKey) {
		this.primaryKey = primaryKey;
	}

	protected void setForeignKey(boolean foreignKey) {
		this.foreignKey = foreignKey;
	}
	
	/**
	 * Debug method: describes this column.
	 */
	@Override
	public String toString(){
		
		// Null names are allowed, so they are printed as a placeholder rather than as "null"; the
		// key flags are appended only when set, e.g. "ID PRIMARY".
		StringBuilder sb = new StringBuilder();
		if( this.getName() != null)
			sb.append( this.getName() );
		else
			sb.append( "(No column name)" );
		
		if( primaryKey )
			sb.append( " PRIMARY" );
			
		if( foreignKey )
			sb.append( " FOREIGN" );
		
		return sb.toString();
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Uses the same three fields as equals, so equal schemas always hash alike; 1231 and 1237
		// are the usual boolean hash constants.
		final int prime = 31;
		int result = 1;
		result = prime * result + (foreignKey ? 1231 : 1237);
		result = prime * result + (primaryKey ? 1231 : 1237);
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		return result;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		// Equality looks only at name and the two key flags, so columns differing in alias, index,
		// tag, primitive or associations still compare equal.
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ColumnSchema other = (ColumnSchema) obj;
		if (foreignKey != other.foreignKey)
			return false;
		if (primaryKey != other.primaryKey)
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		return true;
	}
	
	/**
	 * Transform this column schema into an XML snippet.
	 * @param document XML document to use as a base.
	 * @return the XML element containing this column schema.
	 */
	public Element toXml( Document document ){
		// Alias, tag, primitive and associations are not written; only name, ordinal and the key
		// flags reach the XML.
		Element columnSchema = document.createElement("datacolumnschema");
		Element columnName = document.createElement( "columnname" );
		columnName.setTextContent(this.name);
		columnSchema.appendChild(columnName);
		Element ordinal = document.createElement( "ordinal" );
		ordinal.setTextContent(String.valueOf(this.index));
		columnSchema.appendChild(ordinal);
		Element primary = document.createElement( "isprimarykey" );
		primary.setTextContent(String.valueOf(this.primaryKey));
		columnSchema.appendChild(primary);
		Element foreign = document.createElement( "isforeignkey" );
		foreign.setTextContent(String.valueOf(this.foreignKey));
		columnSchema.appendChild(foreign);
		
		return columnSchema;
	}

	@Override
	public final int getIndex() {
		return index;
	}

	public final void setIndex(int index) {
		this.index = index;
	}

	public final String getAlias() {
		// Falls back to the name, so callers always get a label unless both alias and name are
		// null.
		return this.alias != null ? this.alias : this.name;
	}

	public final void setAlias(String alias) {
		this.alias = alias;
	}

	
	public final IMetaPrimitive getMetaPrimitive() {
		return this.metaPrimitive;
	}

	public final void setMetaPrimitive(IMetaPrimitive primitive) {
		this.metaPrimitive = primitive;
	}

	public final String getTag() {
		return tag;
	}

	public final void setTag(String tag) {
		this.tag = tag;
	}

	public Set<AssociationReference> getAssociations() {
		return associations;
	}

	public void setAssociations(Set<AssociationReference> associations) {
		this.associations = associations;
	}
	
	/**
	 * A null array leaves the current associations untouched; duplicates collapse because the
	 * result is a HashSet.
	 */
	public void setAssociations(AssociationReference... associationReferences) {
		if (associationReferences != null) {
			this.associations = new HashSet<AssociationReference>(associationReferences.length);
			for (AssociationReference associationReference : associationReferences) {
				this.associations.add(associationReference);
			}
		}
	}
	
	/**
	 * Adds to the current associations, creating the set on first use.
	 */
	public void addAssociations(AssociationReference... associationReferences) {
		if (this.associations == null) {
			this.associations = new HashSet<AssociationReference>();
		}
		for (AssociationReference associationReference : associationReferences) {
			this.associations.add(associationReference);
		}
	}

	public ColumnSchema copy() {
		// The index is not copied, so the copy starts at 0. The associations set is shared, so
		// changing it through one copy shows in the other.
		ColumnSchema copy = new ColumnSchema(this.name);
		copy.alias = this.alias;
		copy.metaPrimitive = this.metaPrimitive;
		copy.primaryKey = this.primaryKey;
		copy.foreignKey = this.foreignKey;
		copy.tag = this.tag;
		copy.dbName = this.dbName;
		copy.associations = this.associations;
		return copy;
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		// Never actually throws; it delegates to copy, so clone is shallow in the same way.
		return this.copy();
	}

	/**
	 * The column name in the database, when it differs from the name.
	 */
	private String dbName;

	public final String getColumnName() {
		return this.dbName != null ? this.dbName : this.name;
	}

	public final void setDbName(String dbName) {
		this.dbName = dbName;
	}
}
