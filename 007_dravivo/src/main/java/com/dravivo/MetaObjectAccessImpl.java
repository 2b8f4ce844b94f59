/*
 * Holds one access rule for a meta object: whether the listed user roles may create or delete, an
 * XPath constraint string, and the member names that are readable and writable under the rule. The
 * constructor fixes the id, flags, constraint and roles. Read and write member names and the ids
 * of accesses that share its constraint are added later through the add methods, and the getters
 * return the live collections themselves. Equality and hash cover the flags, the roles, the member
 * sets and the constraint, but not the id or the same-constraint ids.
 */
package com.dravivo;

import com.dravivo.systemwideinterfaces.core.meta.IMetaObjectAccess;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * An access description for a certain access for a certain MetaObject. There can be several different access
 * descriptions for different user roles.
 */
public class MetaObjectAccessImpl implements IMetaObjectAccess {

    private UUID id;

    private boolean allowCreate;

    private boolean allowDelete;

    /**
     * MetaObjectImpl.addObjectAccess treats only the empty string as "no constraint". A null value
     * is filed with the XPath-constrained accesses.
     */
    private String xpathConstraint;

    /**
     * MetaObjectImpl.addObjectAccess merges this list into its create, delete and meta data role
     * sets with addAll. A null list there throws NullPointerException.
     */
    private List<String> allowedUserRoles;

    // The ids of the meta object accesses which have the same xpath constraint as this one.
    private Set<UUID> idsOfSameXPathConstraints = new HashSet<UUID>();

    /**
     * Fill these sets before the access is registered. MetaObjectImpl.addObjectAccess reads the
     * read set once, to hand roles to matching attributes and associations, and a name added twice
     * is stored once.
     */
    private Set<String> readAccessMembers = new HashSet<String>();
    private Set<String> writeAccessMembers = new HashSet<String>();

    public MetaObjectAccessImpl(UUID id, boolean allowCreate, boolean allowDelete, String xpathConstraint, List<String> allowedUserRoles) {
        this.id = id;
        this.allowCreate = allowCreate;
        this.allowDelete = allowDelete;
        this.xpathConstraint = xpathConstraint;
        this.allowedUserRoles = allowedUserRoles;
    }

    @Override
    public final UUID getId() {
        return this.id;
    }

    @Override
    public final boolean isAllowCreate() {
        return this.allowCreate;
    }

    @Override
    public final boolean isAllowDelete() {
        return this.allowDelete;
    }

    @Override
    public final String getXpathConstraint() {
        return this.xpathConstraint;
    }

    @Override
    public final List<String> getAllowedUserRoles() {
        return this.allowedUserRoles;
    }

    public final void addReadAccessMember(String memberName) {
        this.readAccessMembers.add(memberName);
    }

    public final void addWriteAccessMember(String memberName) {
        this.writeAccessMembers.add(memberName);
    }

    @Override
    public final Set<String> getReadAccessMembers() {
        return this.readAccessMembers;
    }

    @Override
    public final Set<String> getWriteAccessMembers() {
        return this.writeAccessMembers;
    }

    @Override
    public final boolean providesReadAccess(String memberName) {
        // This is an exact, case-sensitive set lookup, so a name never added gives false.
        return this.readAccessMembers.contains(memberName);
    }

    @Override
    public final boolean providesWriteAccess(String memberName) {
        return this.writeAccessMembers.contains(memberName);
    }

    /**
     * Return the ids of the meta object access which have the same xpath constraint as this object.
     *
     * @return ids of meta object access which have the same xpath constraint as this object
     */
    @Override
    public Set<UUID> getIdsOfSameXPathConstraints() {
        return this.idsOfSameXPathConstraints;
    }

    public void addIdOfSameXPathConstraint(UUID idOfSameXPathConstraint) {
        this.idsOfSameXPathConstraints.add(idOfSameXPathConstraint);
    }

    public void setIdsOfSameXPathConstraints(Set<UUID> idsOfSameXPathConstraints) {
        // The caller's set replaces the current one outright, so later addIdOfSameXPathConstraint
        // calls write into that caller's set.
        this.idsOfSameXPathConstraints = idsOfSameXPathConstraints;
    }

    @Override
    public int hashCode() {
        // Fields are mixed with the multiplier 31, and 1231 or 1237 stands for true or false as in
        // Boolean.hashCode. The field order matches equals. The id and idsOfSameXPathConstraints
        // are left out, so accesses that differ only there hash and compare alike. Because the
        // member sets feed the hash, adding members after the object is put in a hash-based
        // collection changes its hash.
        final int prime = 31;
        int result = 1;
        result = prime * result + (allowCreate ? 1231 : 1237);
        result = prime * result + (allowDelete ? 1231 : 1237);
        result = prime * result + ((allowedUserRoles == null) ? 0 : allowedUserRoles.hashCode());
        result = prime * result + ((readAccessMembers == null) ? 0 : readAccessMembers.hashCode());
        result = prime * result + ((writeAccessMembers == null) ? 0 : writeAccessMembers.hashCode());
        result = prime * result + ((this.xpathConstraint == null) ? 0 : this.xpathConstraint.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // The check uses getClass rather than instanceof, so an instance of a subclass never
        // equals a plain MetaObjectAccessImpl.
        if (getClass() != obj.getClass())
            return false;
        MetaObjectAccessImpl other = (MetaObjectAccessImpl) obj;
        if (allowCreate != other.allowCreate)
            return false;
        if (allowDelete != other.allowDelete)
            return false;
        if (allowedUserRoles == null) {
            if (other.allowedUserRoles != null)
                return false;
        } else if (!allowedUserRoles.equals(other.allowedUserRoles))
            return false;
        if (readAccessMembers == null) {
            if (other.readAccessMembers != null)
                return false;
        } else if (!readAccessMembers.equals(other.readAccessMembers))
            return false;
        if (writeAccessMembers == null) {
            if (other.writeAccessMembers != null)
                return false;
        } else if (!writeAccessMembers.equals(other.writeAccessMembers))
            return false;
        if (xpathConstraint == null) {
            if (other.xpathConstraint != null)
                return false;
        } else if (!xpathConstraint.equals(other.xpathConstraint))
            return false;
        return true;
    }

}
