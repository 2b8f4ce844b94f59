/*
 * Records the metadata behind a selected column. It is built from exactly one of a primitive, an
 * association or a meta object, and the aliases and parent id column are filled in later through
 * setters. The owning meta object and the from alias are derived from whichever source was given
 * unless they are set explicitly.
 */
package com.dravivo.connectionbus.retrieve.query.oql;

import com.dravivo.systemwideinterfaces.core.meta.IMetaAssociation;
import com.dravivo.systemwideinterfaces.core.meta.IMetaObject;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;

/**
 * Has no equals or hashCode, so the HashSets built by Location and SelectColumnGroup compare
 * instances by identity, and two infos for the same primitive count as separate entries.
 */
public class SelectColumnInfo {
	IMetaPrimitive primitive;
	IMetaAssociation association;
	IMetaObject metaobject;
	IMetaObject associatedMetaobject;
	String fromAlias;
	String sourceAlias;
	String destinationAlias;
	String associationParentAlias;
	String associationParentIdColumn;
	
	public SelectColumnInfo(IMetaPrimitive memberAccess) {
	  primitive = memberAccess;
  }
	
  public SelectColumnInfo(IMetaAssociation association) {
    this.association = association;
  }

  public SelectColumnInfo(IMetaObject metaobject) {
    this.metaobject = metaobject;
  }

  /**
   * The order of resolution is an explicit meta object first, then the primitive's parent, then
   * the association's parent. An info built from a primitive therefore reports that primitive's
   * parent until setMetaobject is called.
   */
  public IMetaObject getMetaobject(){
	  if(metaobject != null){
		  return metaobject;
	  }
		if (primitive != null) {
			return primitive.getParent();
		}
		return association.getParent();
	}
	
	/**
	 * Falls back to the resolved meta object's name. For example, with no alias set and a
	 * primitive whose parent is named "Customer", this returns "Customer".
	 */
	public String getFromAlias(){
	  if(fromAlias != null){
	    return  fromAlias;
	  }
	  return getMetaobject().getName();
	}

	/**
	 * @param fromAlias the fromAlias to set
	 */
	public void setFromAlias(String fromAlias) {
		this.fromAlias = fromAlias;
	}

	/**
	 * Prefers the primitive's name, then the association's name, and returns null for an info
	 * built only from a meta object.
	 */
	public String getMemberName(){
	  if (primitive != null) {
      return primitive.getName();
    }
    if(association != null){
      return association.getName();
    }
	  return null;
	}

	/**
	 * @param metaobject the metaobject to set
	 */
	public void setMetaobject(IMetaObject metaobject) {
		this.metaobject = metaobject;
	}
  
	public String getAssociationParentAlias() {
		return associationParentAlias;
	}

	public void setAssociationParentAlias(String associationParentAlias) {
		this.associationParentAlias = associationParentAlias;
	}

	public String getDestinationAlias() {
		return destinationAlias;
	}

	public void setDestinationAlias(String destinationAlias) {
		this.destinationAlias = destinationAlias;
	}

	public String getSourceAlias() {
		return sourceAlias;
	}

	public void setSourceAlias(String sourceAlias) {
		this.sourceAlias = sourceAlias;
	}
	
	/**
	 * @return the association
	 */
	public IMetaAssociation getAssociation() {
		return association;
	}

	/**
	 * @return the associationParentIdColumn
	 */
	public final String getAssociationParentIdColumn() {
		return associationParentIdColumn;
	}

	/**
	 * @param associationParentIdColumn the associationParentIdColumn to set
	 */
	public final void setAssociationParentIdColumn(String associationParentIdColumn) {
		this.associationParentIdColumn = associationParentIdColumn;
	}

  /**
   * @return the associatedMetaobject
   */
  public final IMetaObject getAssociatedMetaobject() {
    return associatedMetaobject;
  }

  /**
   * @param associatedMetaobject the associatedMetaobject to set
   */
  public final void setAssociatedMetaobject(IMetaObject associatedMetaobject) {
    this.associatedMetaobject = associatedMetaobject;
  }	
}
