package com.dravivo.core.objectmanagement.member;

import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;
import com.dravivo.systemwideinterfaces.core.IDravivoObjectMember;
import com.dravivo.systemwideinterfaces.core.meta.IMetaAssociation;

import java.util.List;
import java.util.Set;

/**
 * Interface for parent-side reference set property of a business object instance.
 * 
 */
public interface DravivoObjectReferenceSet extends IDravivoObjectMember<List<IDravivoIdentifier>> {
	
	/**
	 * Returns the meta association that defines this reference set.
	 */
	public IMetaAssociation modelReference();
	
	public String referenceType();
	
	/**
	 * Adds some identifier to this attribute's value.
	 * 
	 * Given identifier is checked against each child's class in turn,
	 * so it's only possible to add identifiers that corresponds to some
	 * child class of the current parent object. 
	 */
	public void addValue(IContext context, IDravivoIdentifier id);
	
	/**
	 * Removes the given identifier from this attribute's value.
	 */
	public void removeValue(IContext context, IDravivoIdentifier id);
	
	/**
	 * Identifiers added since the value was last loaded; read together with getRemovedIds to see
	 * pending changes.
	 */
	public Set<IDravivoIdentifier> getAddedIds();
	
	public Set<IDravivoIdentifier> getRemovedIds();
	
	/**
	 * Replaces the referenced identifiers with the given collection; removeall controls whether
	 * existing identifiers are dropped first.
	 */
	public void setValue(IContext context, Set<IDravivoIdentifier> idcollection, Boolean removeall);
	
	/**
	 * Sets the identifiers while the object is being deserialized.
	 */
	public void setValueFromDeserialization(IContext context, Set<IDravivoIdentifier> idcollection);
	
	public Boolean isBoth();
	
	public Boolean contains(IDravivoIdentifier id);
	
	/**
	 * Turns a serialized string back into a set of identifiers.
	 */
	public Set<IDravivoIdentifier> getValueFromStringSet(String serializedString);
	
}
