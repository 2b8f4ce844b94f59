package com.dravivo;

import com.dravivo.systemwideinterfaces.core.meta.IMetaAssociation;
import com.dravivo.systemwideinterfaces.core.meta.IMetaObject;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;

/**
 * Points at a primitive, an association or an object; getMetaObject works out the owning object
 * from whichever was given.
 */
public class AssociationReference {

	IMetaPrimitive primitive;
	IMetaAssociation association;
	IMetaObject object;
	IMetaObject owner;
	String alias;
	String label;
	String qualifier;
	String tag;
	String internalName;
	
	public AssociationReference(IMetaPrimitive primitive) {
		this.primitive = primitive;
	}
	
	public AssociationReference(IMetaAssociation association) {
		this.association = association;
	}
		
	public AssociationReference(IMetaObject object) {
		this.object = object;
	}

	public IMetaObject getMetaObject() {
		if (object != null)
			return object;
		if (primitive != null)
			return primitive.getParent();
		// Reached only when neither object nor primitive is set; an instance with no association
		// set then throws NullPointerException.
		return association.getParent();
	}

	public String getAlias() {
		// Falls back to the name of the meta object, so an alias is always available once a target
		// is set.
		return alias != null ? alias : getMetaObject().getName();
	}
	
	public void setAlias(String alias) {
		this.alias = alias;
	}
	
	public String getMemberName() {
		if (primitive != null)
			return primitive.getName();
		if (association != null)
			return association.getName();
		// Null for references built from an object only, which have no member.
		return null;
	}

	public void setObject(IMetaObject object) {
		this.object = object;
	}

	/**
	 * Returns the tag on this AssociationReference.
	 * 
	 * @return the current tag
	 */
	public String getTag() {
		return tag;
	}

	/**
	 * Sets the tag on this AssociationReference.
	 * 
	 * @param tag
	 *            the tag
	 */
	public void setTag(String tag) {
		this.tag = tag;
	}

	/**
	 * Returns the qualifier on this AssociationReference.
	 * 
	 * @return the current qualifier
	 */
	public String getQualifier() {
		return qualifier;
	}

	/**
	 * Sets the qualifier on this AssociationReference.
	 * 
	 * @param qualifier
	 *            the qualifier to set
	 */
	public void setQualifier(String qualifier) {
		this.qualifier = qualifier;
	}

	/**
	 * Returns the label on this AssociationReference.
	 * 
	 * @return the current label
	 */
	public String getLabel() {
		return label;
	}

	/**
	 * Sets the label on this AssociationReference.
	 * 
	 * @param label
	 *            the label to set
	 */
	public void setLabel(String label) {
		this.label = label;
	}

	public IMetaAssociation getAssociation() {
		return association;
	}

	public final String getInternalName() {
		return internalName;
	}

	public final void setInternalName(String internalName) {
		this.internalName = internalName;
	}

	public final IMetaObject getOwner() {
		return owner;
	}

	public final void setOwner(IMetaObject owner) {
		this.owner = owner;
	}
}
