/*
 * Holds the metadata for one primitive attribute of a meta object: its name, type, length, default
 * value, virtual flag, enumeration and the roles that may see it. Setters fill the fields and
 * getters expose them. hasMetaDataAccess decides whether a context may see this attribute's
 * metadata by combining a sudo bypass, fixed rules for the System.User and System.UserRole
 * objects, and a role match. The type decides whether the attribute counts as numeric and which
 * registered handler builds its runtime member.
 */
package com.dravivo.core.objectmanagement.meta.metamodel;

import com.dravivo.core.conf.UserPermissions;
import com.dravivo.core.objectmanagement.DravivoObjectMember;
import com.dravivo.model.security.ModelUserRole;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.meta.IMetaEnumValue;
import com.dravivo.systemwideinterfaces.core.meta.IMetaEnumeration;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class MetaPrimitive implements IMetaPrimitive
{
    private MetaObject metaObject;
    private String name;
    private IMetaPrimitive.PrimitiveType type;
    private int length;
    boolean isVirtual;
    private String virtualActionName;
    private String defaultValue;
    private IMetaEnumeration enumeration;
    private final Set<String> allowedMetaDataRoles = new HashSet<>();
    private boolean localizeDate;
    private UUID modelGUID;
    
	public final String getDefaultValue()
    {
        return defaultValue;
    }
    
    @Override
	public final boolean isVirtual()
    {
        return isVirtual;
    }
    
    @Override
	public final int getLength()
    {
        return length;
    }
    
    @Override
	public final String getName()
    {
        return name;
    }
    
    @Override
	public final MetaObject getParent()
    {
        return metaObject;
    }
    
    @Override
	public final PrimitiveType getType()
    {
        return type;
    }
    
    public final void setDefaultValue(String defaultValue)
    {
        this.defaultValue = defaultValue;
    }
    
    public final void setVirtual(boolean isVirtual)
    {
        this.isVirtual = isVirtual;
    }
    
    public final void setLength(int length)
    {
        this.length = length;
    }
    
    public final void setName(String name)
    {
        this.name = name;
    }
    
    public final void setParent(MetaObject parent)
    {
        this.metaObject = parent;
    }
    
    public final void setType(PrimitiveType type)
    {
        this.type = type;
    }
    
    @Override
	public final String getVirtualActionName()
    {
        return virtualActionName;
    }
    
    public final void setVirtualActionName(String virtualActionName)
    {
        this.virtualActionName = virtualActionName;
    }

    @Override
    public final boolean shouldLocalizeDate()
    {
        return this.localizeDate;
    }
    
    public final void setLocalizeDate(boolean localizeData)
    {
        this.localizeDate = localizeData;
    }

    /**
     * Requires an enumeration to have been set, since it is dereferenced without a check; returns
     * only the values of the enumeration's value map.
     */
    @Override
    public final Collection<IMetaEnumValue> getEnumValues()
    {
        return enumeration.getEnumValues().values();
    }
    
    public final void setEnumeration(IMetaEnumeration enumeration)
    {
        this.enumeration = enumeration;
    }
    
    @Override
    public final IMetaEnumeration getEnumeration()
    {
        return enumeration;
    }

    /**
     * Adds to the existing roles rather than replacing them, and the set drops duplicate names;
     * nothing here ever removes a role.
     */
    public final void addAllowedMetaDataRoles(Collection<String> allowedMetaDataRoles)
    {
        this.allowedMetaDataRoles.addAll(allowedMetaDataRoles);
    }
    
    /**
     * Checks run in order, so sudo overrides everything and the owner-specific rules below
     * override the role match.
     */
    public final boolean hasMetaDataAccess(IContext context)
    {
    	if(context.isSudo())
    		return true;
    	// For System.User attributes the role set is ignored: admins may also see names on the
    	// admin list, and every session may see names on the other-roles list.
    	if(metaObject.getName().equals("System.User"))
    	{
    		if(currentSessionHasSystemAdminRole(context) && UserPermissions.adminRoleMetaDataAccess.contains(name))
    			return true;
    		if(UserPermissions.otherRolesMetaDataAccess.contains(name))
    			return true;
    		return false;
    	}
    	// Every non-sudo context may see the metadata of System.UserRole attributes.
    	if(metaObject.getName().equals("System.UserRole"))
    	{
    		return true;
    	}
        // Grants access when any session role is also allowed, e.g. allowed {Admin, Editor} with
        // session roles {Editor} gives true; an empty allowed set gives false for any non-sudo
        // context.
        return !Collections.disjoint(allowedMetaDataRoles, context.getSession().getUserRolesNames());
    }
    
    /**
     * Looks up each grantable role of the session in the project store's role map and stops at the
     * first one flagged as system administrator; with no grantable roles it returns false.
     */
    private boolean currentSessionHasSystemAdminRole(IContext context)
    {
		Map<String, ModelUserRole> userRoles = metaObject.getComponent().projectStore().getUserRoles();
    	for (String userRoleName : context.getSession().getGrantableRoleNames())
    	{
    		ModelUserRole userRole = userRoles.get(userRoleName);
			if (userRole.getIsSystemAdministrator())
				return true;
    	}
    	return false;
    }
    
	/**
	 * Integer-like types plus every type that isDecimal accepts; a null type yields false.
	 */
	public boolean isNumeric()
	{
		return this.type == PrimitiveType.Long || this.type == PrimitiveType.Integer || this.isDecimal();
	}

	@Override
	public boolean isDecimal()
	{
		return this.type == PrimitiveType.Float || this.type == PrimitiveType.Currency || this.type == PrimitiveType.Decimal;
	}

	@Override
	public String toString()
	{
		// Fields that are null are left out, so a bare instance prints as "[MetaPrimitive:]".
		StringBuilder sb = new StringBuilder("[MetaPrimitive:");
		if (name != null)
			sb.append(" name=").append(name);
		if (type != null)
			sb.append(" type=").append(type.name());
		if (metaObject != null)
			sb.append(" parent=").append(metaObject.getName());
		sb.append("]");
		return sb.toString();
	}

	public void setModelGUID(UUID modelGUID)
	{
		this.modelGUID = modelGUID;
	}

	public UUID getModelGUID()
	{
		return modelGUID;
	}

	/**
	 * The handler is chosen by this attribute's type, so two attributes of the same type get their
	 * members from the same handler.
	 */
	public DravivoObjectMember<?> createDravivoObjectMember()
	{
		return MetaPrimitiveRegistry.findHandler(type).createDravivoObjectMember(this);
	}
}
