package com.dravivo.systemwideinterfaces.core.meta;

import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * One access rule of an entity, combining create and delete rights, an XPath constraint, the
 * allowed user roles and per-member read and write rights.
 */
public interface IMetaObjectAccess {
	/**
	 * @return the Id of this metaAccessDefinition
	 */
	public UUID getId();

	/**
	 * @return whether the creation of objects is allowed for this definition
	 */
	public boolean isAllowCreate();

	/**
	 * 
	 * @return whether the deletion of objects is allowed for this definition
	 */
	public boolean isAllowDelete();	
	
	/**
	 * 
	 * @return the XPathConstraint for this access definition
	 */
	public String getXpathConstraint();
	
	/**
	 * 
	 * @return all the user roles that are allowed access
	 */
	public List<String> getAllowedUserRoles();		
	
	/**
	 * @return A set of attribute / reference names representing members for which read access is provided
	 */
	public Set<String> getReadAccessMembers();
	
	/**
	 * @return A set of attribute / reference names representing members for which write access is provided
	 */
	public Set<String> getWriteAccessMembers();
	
	/**
	 * @param memberName
	 * @return true of the given member provides read access
	 */
	public boolean providesReadAccess(String memberName);
	
	/**
	 * @param memberName
	 * @return true of the given member provides write access
	 */
	public boolean providesWriteAccess(String memberName);
	
	/**
	 * @return all access IDs with exactly the same XPath constraint, including this object's ID
	 */
	public Set<UUID> getIdsOfSameXPathConstraints();
}
