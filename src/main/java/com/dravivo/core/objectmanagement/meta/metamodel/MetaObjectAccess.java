/*
 * Describes one access rule for an object type: create and delete flags, an XPath constraint, the
 * user roles it applies to, and the member names it grants read or write access to. Members are
 * gathered one by one after construction, and the ids of other rules sharing the same XPath
 * constraint are tracked separately. equals and hashCode compare the flags, roles, constraint and
 * member sets but leave out id and those linked ids.
 */
package com.dravivo.core.objectmanagement.meta.metamodel;

import com.dravivo.systemwideinterfaces.core.meta.IMetaObjectAccess;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class MetaObjectAccess implements IMetaObjectAccess
{
	private UUID id;
	private boolean allowCreate;
	private boolean allowDelete;
	private String xpathConstraint;
	/**
	 * Stores the reference it is given. equals compares it as a list, so the same roles in a
	 * different order make two rules unequal.
	 */
	private List<String> allowedUserRoles;
	/**
	 * Ids of other rules with the same XPath constraint. setIdsOfSameXPathConstraints swaps in the
	 * caller's set, and later additions go into that set.
	 */
	private Set<UUID> idsOfSameXPathConstraints = new HashSet<UUID>();
	private Set<String> readAccessMembers = new HashSet<String>();
	private Set<String> writeAccessMembers = new HashSet<String>();

	public MetaObjectAccess(UUID id, boolean allowCreate, boolean allowDelete, String xpathConstraint, List<String> allowedUserRoles)
	{
		this.id = id;
		this.allowCreate = allowCreate;
		this.allowDelete = allowDelete;
		this.xpathConstraint = xpathConstraint;
		this.allowedUserRoles = allowedUserRoles;
	}

	public final UUID getId()
	{
		return this.id;
	}

	public final boolean isAllowCreate()
	{
		return this.allowCreate;
	}

	@Override
	public final boolean isAllowDelete()
	{
		return this.allowDelete;
	}

	public final String getXpathConstraint()
	{
		return this.xpathConstraint;
	}

	public final List<String> getAllowedUserRoles()
	{
		return this.allowedUserRoles;
	}

	public final void addReadAccessMember(String memberName)
	{
		this.readAccessMembers.add(memberName);
	}

	public final void addWriteAccessMember(String memberName)
	{
		this.writeAccessMembers.add(memberName);
	}

	/**
	 * Returns the live set, so changes made through it also change this rule's equality and hash.
	 */
	public final Set<String> getReadAccessMembers()
	{
		return readAccessMembers;
	}

	public final Set<String> getWriteAccessMembers()
	{
		return writeAccessMembers;
	}

	@Override
	public final boolean providesReadAccess(String memberName)
	{
		// An exact, case-sensitive match on the name; a member that was never added gives false.
		return readAccessMembers.contains(memberName);
	}

	@Override
	public final boolean providesWriteAccess(String memberName)
	{
		return writeAccessMembers.contains(memberName);
	}

	public Set<UUID> getIdsOfSameXPathConstraints()
	{
		return idsOfSameXPathConstraints;
	}

	public void addMetaObjectAccessWithSameXPathConstraint(UUID uuid)
	{
		idsOfSameXPathConstraints.add(uuid);
	}

	public void setIdsOfSameXPathConstraints(Set<UUID> idsOfSameXPathConstraints)
	{
		this.idsOfSameXPathConstraints = idsOfSameXPathConstraints;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// 1231 and 1237 match Boolean.hashCode. For example, allowCreate true and allowDelete
		// false give 31*1+1231 = 1262, then 31*1262+1237 = 40359.
		result = prime * result + (allowCreate ? 1231 : 1237);
		result = prime * result + (allowDelete ? 1231 : 1237);
		result = prime * result + ((allowedUserRoles == null) ? 0 : allowedUserRoles.hashCode());
		result = prime * result + ((readAccessMembers == null) ? 0 : readAccessMembers.hashCode());
		result = prime * result + ((writeAccessMembers == null) ? 0 : writeAccessMembers.hashCode());
		result = prime * result + ((xpathConstraint == null) ? 0 : xpathConstraint.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires the exact same class, so a subclass instance with identical fields is not
		// equal.
		if (getClass() != obj.getClass())
			return false;
		MetaObjectAccess other = (MetaObjectAccess) obj;
		if (this.allowCreate != other.allowCreate)
			return false;
		if (this.allowDelete != other.allowDelete)
			return false;
		if (this.allowedUserRoles == null)
		{
			if (other.allowedUserRoles != null)
				return false;
		}
		else if (!this.allowedUserRoles.equals(other.allowedUserRoles))
			return false;
		if (this.readAccessMembers == null)
		{
			if (other.readAccessMembers != null)
				return false;
		}
		else if (!this.readAccessMembers.equals(other.readAccessMembers))
			return false;
		if (this.writeAccessMembers == null)
		{
			if (other.writeAccessMembers != null)
				return false;
		}
		else if (!this.writeAccessMembers.equals(other.writeAccessMembers))
			return false;
		if (this.xpathConstraint == null)
		{
			if (other.xpathConstraint != null)
				return false;
		}
		else if (!this.xpathConstraint.equals(other.xpathConstraint))
			return false;
		return true;
	}
}
