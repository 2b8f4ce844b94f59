/*
 * Describes one attribute of a meta object: its name, type, length, default value, virtual flag
 * and action name, enumeration, model GUID and owning meta object, all set through setters during
 * setup. MetaObjectImpl.addObjectAccess fills userRoles when an access rule lists this attribute
 * as a read member. hasMetaDataAccess then checks the session's roles against userRoles, with
 * fixed rules for attributes of System.User and System.UserRole. isNumeric and isDecimal classify
 * the type.
 */
package com.dravivo;

import com.dravivo.core.conf.UserPermissions;
import com.dravivo.model.security.ModelUserRole;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.meta.IMetaEnumValue;
import com.dravivo.systemwideinterfaces.core.meta.IMetaEnumeration;
import com.dravivo.systemwideinterfaces.core.meta.IMetaObject;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The meta description of an attribute of a MetaObject.
 */
public class MetaPrimitiveImpl implements IMetaPrimitive {

    /**
     * This is the owning meta object. hasMetaDataAccess reads its name and reaches the project
     * store's roles through it, so it must be set before any access check.
     */
    private MetaObjectImpl parent;

    private String name;

    private IMetaPrimitive.PrimitiveType type;

    private int length;

    /**
     * addDeclaredMetaPrimitive reads this flag to decide whether the attribute joins the
     * non-virtual map, so it has to be set before that call.
     */
    boolean virtual;

    private String virtualActionName;

    private String defaultValue;

    private IMetaEnumeration enumeration;

    /**
     * Tracks the UserRoles of this primitive
     */
    private final Set<String> userRoles = new HashSet<String>();

    private boolean localizeDate;

    private UUID modelGUID;

    @Override
    public final String getDefaultValue() {
        return this.defaultValue;
    }

    @Override
    public final boolean isVirtual() {
        return this.virtual;
    }

    @Override
    public final int getLength() {
        return this.length;
    }

    @Override
    public final String getName() {
        return this.name;
    }

    public final MetaObjectImpl getParentObject() {
        return this.parent;
    }

    @Override
    public final IMetaPrimitive.PrimitiveType getType() {
        return this.type;
    }

    public final void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public final void setVirtual(boolean virtual) {
        this.virtual = virtual;
    }

    public final void setLength(int length) {
        this.length = length;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final void setParent(MetaObjectImpl parent) {
        this.parent = parent;
    }

    public final void setType(IMetaPrimitive.PrimitiveType type) {
        this.type = type;
    }

    @Override
    public final String getVirtualActionName() {
        return this.virtualActionName;
    }

    public final void setVirtualActionName(String virtualActionName) {
        this.virtualActionName = virtualActionName;
    }

    @Override
    public final boolean shouldLocalizeDate() {
        return this.localizeDate;
    }

    public final void setLocalizeDate(boolean localizeDate) {
        this.localizeDate = localizeDate;
    }

    @Override
    public final Collection<IMetaEnumValue> getEnumValues() {
        // Returns a view over the enumeration's value map; setEnumeration has to be called first.
        return this.enumeration.getEnumValues().values();
    }

    public final void setEnumeration(IMetaEnumeration enumeration) {
        this.enumeration = enumeration;
    }

    @Override
    public final IMetaEnumeration getEnumeration() {
        return this.enumeration;
    }

    public final void addUserRoles(Collection<String> userRoles) {
        // This is a set union, so the same role granted by several rules is stored once.
        this.userRoles.addAll(userRoles);
    }

    @Override
    public final boolean hasMetaDataAccess(IContext context) {
        if (context.isSudo()) {
            return true;
        }

        // System.User attributes are governed by the fixed admin and other-role permission lists.
        if (this.parent.getName().equals("System.User")) {
            // The admin check uses the session's grantable role names and the project store's
            // system-administrator flag. An admin still needs this attribute's name in
            // adminRoleMetaDataAccess; if it is missing there, the check falls through to the list
            // that is open to every role.
            if (hasAdminRole(context)) {
                if (UserPermissions.adminRoleMetaDataAccess.contains(this.name)) {
                    return true;
                }
            }

            if (UserPermissions.otherRolesMetaDataAccess.contains(this.name)) {
                return true;
            }

            // Else, deny all other non-existent or non-allowed attributes.
            return false;
        }

        // Every attribute of System.UserRole is open to any context.
        if (this.parent.getName().equals("System.UserRole")) {
            return true;
        }

        // For example, userRoles {Admin} against session roles {Admin, User} gives true. An
        // attribute that no access rule named as a read member has an empty set and gives false
        // for a non-sudo context.
        return !Collections.disjoint(this.userRoles, context.getSession().getUserRolesNames());
    }

    private boolean hasAdminRole(IContext context) {

        // Each grantable role name is looked up in the project store's role map. The first role
        // flagged as system administrator returns true; none, including an empty grantable list,
        // returns false.
        Map<String, ModelUserRole> userRoles = this.parent.getComponent().projectStore().getUserRoles();
        for (String userRoleName : context.getSession().getGrantableRoleNames()) {

            ModelUserRole userRole = userRoles.get(userRoleName);
            if (((ModelUserRole) userRole).getIsSystemAdministrator()) {
                return true;
            }

        }

        return false;
    }

    /**
     * Returns true if the attribute type can be expressed by a numeric expression. E.g.
     * strings are represented by string expressions, numbers are numeric expressions.
     *
     * @return True if this attribute can be represented by a numeric expression.
     */
    @Override
    public boolean isNumeric() {
        // Long, Integer, Float and Currency count as numeric; Float and Currency also count as
        // decimal through isDecimal.
        return (this.type == PrimitiveType.Long || this.type == PrimitiveType.Integer || this.isDecimal());
    }

    /**
     * Returns true if the attribute type can be expressed by a decimal expression. E.g.
     * strings are represented by string expressions, floats are decimal expressions.
     *
     * @return True if this attribute can be represented by a decimal expression.
     */
    @Override
    public boolean isDecimal() {
        return (this.type == PrimitiveType.Float || this.type == PrimitiveType.Currency);
    }

    @Override
    public String toString() {
        // A null name, type or parent is left out, so an attribute with no parent set prints as
        // [MetaPrimitive: name=Age type=Integer].
        StringBuilder builder = new StringBuilder("[MetaPrimitive:");
        if (this.name != null)
            builder.append(" name=").append(this.name);

        if (this.type != null)
            builder.append(" type=").append(this.type.name());

        if (this.parent != null)
            builder.append(" parent=").append(this.parent.getName());
        builder.append("]");
        return builder.toString();
    }

    public void setModelGUID(UUID modelGUID) {
        this.modelGUID = modelGUID;
    }

    @Override
    public UUID getModelGUID() {
        return this.modelGUID;
    }

    @Override
    public IMetaObject getParent() {
        return this.getParentObject();
    }
}
