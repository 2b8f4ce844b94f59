/*
 * Holds the model metadata for one primitive attribute of a MetaObject: its name, type, size
 * limits, default value, optional enumeration and virtual-action settings. Setters fill it in
 * while the model is built, and the final getters expose it through IMetaPrimitive.
 * hasMetaDataAccess decides per context whether the attribute's metadata may be seen. It uses
 * sudo, special rules for System.User and System.UserRole members, and for every other object the
 * role names added through addAllowedMetaDataRoles.
 */
package com.dravivo.core.objectmanagement.meta.metamodel;

import com.dravivo.core.conf.UserPermissions;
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

public class MetaPrimitive implements IMetaPrimitive {
	private MetaObject metaObject;
	private String name;
	private PrimitiveType type;
	private int length;
	private int precision;
	private int scale;
	boolean isVirtual;
	private String virtualActionName;
	private String defaultValue;
	private IMetaEnumeration enumeration;
	/**
	 * Role names given access to this attribute's metadata; the set only grows and repeated names
	 * collapse into one entry.
	 */
	private final Set<String> allowedMetaDataRoles = new HashSet<>();
	private boolean localizeDate;
	private UUID modelGUID;

    @Override
	public final String getDefaultValue() {
		return defaultValue;
	}
    
	@Override
    public final boolean isVirtual() {
		return isVirtual;
	}
	
	@Override
	public final int getLength() {
		return length;
	}
	
	@Override
	public final String getName() {
		return name;
	}
	
	@Override
	public final MetaObject getParent() {
    	return metaObject;
    }
	
	@Override
	public final PrimitiveType getType() {
		return type;
	}

	public final void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}
	
	public final void setVirtual(boolean isVirtual){
		this.isVirtual = isVirtual;
	}
	
	public final void setLength(int length) {
		this.length = length;
	}
	
	public final void setPrecision(int precision) {
		this.precision = precision;
	}
	
	public final void setScale(int scale) {
		this.scale = scale;
	}

	public final void setName(String name){
		this.name = name;
	}
	
	public final void setParent(MetaObject metaObject){
		this.metaObject = metaObject;
	}
	
	public final void setType(PrimitiveType type){
		this.type = type;
	}

	@Override
	public final String getVirtualActionName() {
		return virtualActionName;
	}

	public final void setVirtualActionName(String method) {
		this.virtualActionName = method;
	}
	
	@Override
	public final boolean shouldLocalizeDate() {
		return localizeDate;
	}
	
	public final void setLocalizeDate(boolean localizeDate){
		this.localizeDate = localizeDate;
	}
	
	@Override
	public final Collection<IMetaEnumValue> getEnumValues() {
		// Requires setEnumeration to have been called; returns the value collection of the
		// enumeration's map.
		return enumeration.getEnumValues().values();
	}

	public final void setEnumeration(IMetaEnumeration e) {
		this.enumeration = e;
	}

	@Override
    public final IMetaEnumeration getEnumeration() {
		return this.enumeration;
	}
	
	/**
	 * Adds a list of userRole names that will be used in hasMetaDataAccess
	 */
	public final void addAllowedMetaDataRoles(Collection<String> roles) {
		this.allowedMetaDataRoles.addAll(roles);
	}
	
	@Override
	public final boolean hasMetaDataAccess(IContext context) {
		// The checks run in order and the first match wins: sudo, then the System.User rules, then
		// System.UserRole, then the role intersection.
		if (context.isSudo()) {
			return true;
		}
		if (metaObject.getName().equals("System.User")) {
			// System.User attributes never use allowedMetaDataRoles; a name in the admin list
			// needs a session that may grant a system-administrator role, and names in the other
			// list are open to any session.
			if (currentSessionHasSystemAdminRole(context) && UserPermissions.adminRoleMetaDataAccess.contains(name)) {
				return true;
			}
			if (UserPermissions.otherRolesMetaDataAccess.contains(name)) {
				return true;
			}
			return false;
		}
		if (metaObject.getName().equals("System.UserRole")) {
			return true;
		}
		// Grants access when the session holds at least one allowed role: allowed {Admin, User}
		// and session {User} gives true, while an empty allowed set denies every non-sudo context.
		return !Collections.disjoint(this.allowedMetaDataRoles, context.getSession().getUserRolesNames());
	}
	
    private boolean currentSessionHasSystemAdminRole(IContext context) {
		@SuppressWarnings("deprecation") final Map<String, ModelUserRole> userRoles = this.metaObject.getComponent().projectStore().getUserRoles();
		// Checks the roles the session may grant, not the roles it holds, looking each up in the
		// project store's role map and returning on the first system-administrator role.
		for (final String roleName : context.getSession().getGrantableRoleNames()) {
			if (userRoles.get(roleName).getIsSystemAdministrator()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean isNumeric(){
    	// Decimal kinds count as numeric, so this is true for Long, Integer, Float, Currency and
    	// Decimal.
    	return (type == PrimitiveType.Long ||
				type == PrimitiveType.Integer || 
				this.isDecimal());
    }
	
	@Override
	public boolean isDecimal(){
		return (type == PrimitiveType.Float ||
                        type == PrimitiveType.Currency ||
                        type == PrimitiveType.Decimal);
	}
	
	@Override
	public String toString() {
		// Null parts are left out, giving for example "[MetaPrimitive: name=Age type=Integer]"
		// when no parent is set.
		StringBuilder b = new StringBuilder("[MetaPrimitive:");
		if (name != null)
			b.append(" name=").append(name);
		if(type != null)
			b.append(" type=").append(type.name());
		if (metaObject != null)
			b.append(" parent=").append(metaObject.getName());
		b.append("]");
		return b.toString();
	}

	public void setModelGUID(UUID modelGUID) {
		this.modelGUID = modelGUID;
	}

	@Override
	public UUID getModelGUID() {
		return this.modelGUID;
	}
}
