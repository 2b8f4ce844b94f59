/*
 * Holds the metadata of one association between a parent and a child MetaObject: its name, type,
 * owner, the delete behaviour on each side with a message key for each, a model GUID and the role
 * names allowed to see it. Setters fill it in after construction. hasMetaDataAccess combines the
 * parent, the name and the collected roles with the caller's session roles to decide visibility.
 */
package com.dravivo.core.objectmanagement.meta.metamodel;

import com.dravivo.core.conf.UserPermissions;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.meta.IMetaAssociation;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class MetaAssociation implements IMetaAssociation
    {
    private UUID modelGUID;
    private String name;
    private MetaObject parent;
    private MetaObject child;
    private DeleteBehaviourParent deleteBehaviourParent;
    private String i18nDeleteBehaviourParentMessageKey;
    private DeleteBehaviourChild deleteBehaviourChild;
    private String i18nDeleteBehaviourChildMessageKey;
    private AssociationType type;
    private AssociationOwner owner;
    /**
     * Filled by addAllowedRoles. Duplicates collapse because it is a set, and while it stays
     * empty, only sudo grants access to associations whose parent is not System.User.
     */
    private final Set<String> allowedRoles = new HashSet<String>();

    @Override
	public final MetaObject getChild()
	{
		return child;
	}

    @Override
	public final String getName()
	{
		return name;
	}

    @Override
	public final IMetaAssociation.AssociationOwner getOwner()
	{
		return owner;
	}

    @Override
	public final MetaObject getParent()
	{
		return parent;
	}

    @Override
	public final IMetaAssociation.AssociationType getType()
	{
		return type;
	}

	public final void setChild(MetaObject child)
	{
		this.child = child;
	}

	public final void setName(String name)
	{
		this.name = name;
	}

	public final void setOwner(IMetaAssociation.AssociationOwner owner)
	{
		this.owner = owner;
	}

	public final void setParent(MetaObject parent)
	{
		this.parent = parent;
	}

	public final void setType(IMetaAssociation.AssociationType type)
	{
		this.type = type;
	}

	@Override
	public String toString()
	{
		// Returns null when no name has been set.
		return getName();
	}

    @Override
    public DeleteBehaviourChild getDeleteBehaviourChild()
    {
        return deleteBehaviourChild;
    }

    @Override
    public DeleteBehaviourParent getDeleteBehaviourParent()
    {
        return deleteBehaviourParent;
    }

    public final void setDeleteBehaviourParent(final DeleteBehaviourParent deleteBehaviourParent)
    {
        this.deleteBehaviourParent = deleteBehaviourParent;
    }

    public final void setDeleteBehaviourChild(final DeleteBehaviourChild deleteBehaviourChild)
    {
        this.deleteBehaviourChild = deleteBehaviourChild;
    }

    @Override
    public final String getDeleteBehaviourParentMessageKey()
    {
        return i18nDeleteBehaviourParentMessageKey;
    }

    @Override
    public final String getDeleteBehaviourChildMessageKey()
    {
        return i18nDeleteBehaviourChildMessageKey;
    }

    public final void setI18NDeleteBehaviourParentMessageKey(final String key)
    {
        i18nDeleteBehaviourParentMessageKey = key;
    }

    public final void setI18NDeleteBehaviourChildMessageKey(final String key)
    {
        i18nDeleteBehaviourChildMessageKey = key;
    }

    /**
     * Adds to the roles already collected rather than replacing them, so repeated calls widen
     * access. The argument must not be null, since addAll iterates it.
     */
    public final void addAllowedRoles(Collection<String> allowedRoles)
    {
        this.allowedRoles.addAll(allowedRoles);
    }

    /**
     * Sudo contexts always pass. parent must be set before this is called, because its name is
     * read next.
     */
    public final boolean hasMetaDataAccess(IContext context)
    {
        if (context.isSudo())
            return true;
        // For System.User, a session holding the admin role passes when this name is in the admin
        // list. Any session passes when the name is in the other-roles list. allowedRoles is not
        // consulted in this branch.
        if (parent.getName().equals("System.User"))
        {
            // Associations of System.User are checked against the fixed admin and other-role access lists
            if (context.getSession().getUserRolesNames().contains(parent.getComponent().configuration().getAdminUserRoleName())
                    && UserPermissions.adminRoleMetaDataAccess.contains(name))
            {
                return true;
            }
            if (UserPermissions.otherRolesMetaDataAccess.contains(name))
            {
                return true;
            }
            return false;
        }
        // Passes when at least one role name appears both here and in the session. For example,
        // allowed {Admin, Editor} with session {Editor} gives true, while an empty allowedRoles
        // gives false.
        return !Collections.disjoint(allowedRoles, context.getSession().getUserRolesNames());
    }

    public void setModelGUID(UUID modelGUID) 
    {
    	this.modelGUID = modelGUID;
    }
    
    public UUID getModelGUID() 
    {
    	return modelGUID;
    }
}
