/*
 * Holds the model metadata for one primitive attribute of a meta object: its name, type, length,
 * default value, virtual action, enumeration, date localization flag and model GUID. Model loading
 * fills these fields through the setters. The getters expose them through IMetaPrimitive.
 * hasMetaDataAccess decides whether a context may see this metadata: sudo contexts always can,
 * System.User and System.UserRole members follow fixed rules, and every other member is visible
 * when the session shares a role with the allowed role set. isNumeric and isDecimal classify the
 * primitive type.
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
  private IMetaPrimitive.PrimitiveType type;
  private int length;
  boolean isVirtual;
  private String virtualActionName;
  private String defaultValue;
  /**
   * Stays null for non-enumeration attributes; getEnumValues dereferences it, so it is only valid
   * once setEnumeration has been called.
   */
  private IMetaEnumeration enumeration;

  // TODO: extract all this role based metadata stuff to its own class
  private final Set<String> allowedMetaDataRoles = new HashSet<String>();

  private boolean localizeDate;

  private java.util.UUID modelGUID;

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
  public final com.dravivo.core.objectmanagement.meta.metamodel.MetaObject getParent() {
    return metaObject;
  }

  @Override
  public final IMetaPrimitive.PrimitiveType getType() {
    return type;
  }

  public final void setDefaultValue(String defaultValue) {
    this.defaultValue = defaultValue;
  }

  public final void setVirtual(boolean isVirtual) {
    this.isVirtual = isVirtual;
  }

  public final void setLength(int length) {
    this.length = length;
  }

  public final void setName(String name) {
    this.name = name;
  }

  public final void setParent(MetaObject parent) {
    this.metaObject = parent;
  }

  public final void setType(IMetaPrimitive.PrimitiveType type) {
    this.type = type;
  }

  @Override
  public final String getVirtualActionName() {
    return virtualActionName;
  }

  public final void setVirtualActionName(String qualifiedVirtualActionName) {
    this.virtualActionName = qualifiedVirtualActionName;
  }

  @Override
  public final boolean shouldLocalizeDate() {
    return localizeDate;
  }

  public final void setLocalizeDate(boolean localizeDate) {
    this.localizeDate = localizeDate;
  }

  @Override
  public final Collection<IMetaEnumValue> getEnumValues() {
    // Returns the values of the enumeration's map, in that map's iteration order.
    return enumeration.getEnumValues().values();
  }

  public final void setEnumeration(IMetaEnumeration enumeration) {
    this.enumeration = enumeration;
  }

  @Override
  public final IMetaEnumeration getEnumeration() {
    return enumeration;
  }

  public final void addAllowedMetaDataRoles(Collection<String> coll) {
    // Adds to the existing set without clearing it, so repeated calls accumulate roles and
    // duplicates collapse.
    allowedMetaDataRoles.addAll(coll);
  }

  @Override
  public final boolean hasMetaDataAccess(IContext context) {
    // Sudo contexts bypass every rule below, including the System.User whitelist.
    if (context.isSudo())
      return true;

    // Metadata access to metaobject system.user is protected not by the allowedMetaDataRoles,
    // but by a set of white listed attributes(UserPermissions.adminRoleMetaDataAccess or UserPermissions.otherRolesMetaDataAccess)
    // and roles of the current user
    if (metaObject.getName().equals("System.User")) {
      // Only admin (SystemAdministrator role) is allowed access to some metadata related to system.user
      if (currentSessionHasSystemAdminRole(context) && UserPermissions.adminRoleMetaDataAccess.contains(name))
        return true;

      // Other users are allowed access to basic user metadata
      if (UserPermissions.otherRolesMetaDataAccess.contains(name))
        return true;

      return false;
    }

    // All logged in users should have access to metadata for system.userrole
    if (metaObject.getName().equals("System.UserRole"))
      return true;

    // Grants access when at least one of the session's role names is also in allowedMetaDataRoles;
    // an empty allowed set therefore denies every non-sudo context.
    return !Collections.disjoint(allowedMetaDataRoles, context.getSession().getUserRolesNames());
  }

  private boolean currentSessionHasSystemAdminRole(IContext context) {
    // Looks up the project's user roles on every call.
    Map<String, ModelUserRole> MODEL_USER_ROLE_MAP = metaObject.getComponent().projectStore().getUserRoles();

    for (String rolename : context.getSession().getGrantableRoleNames()) {
      // MODEL_USER_ROLE_MAP is expected to contain every grantable role name
      ModelUserRole modelUserRole = MODEL_USER_ROLE_MAP.get(rolename);
      // True as soon as any grantable role is flagged as system administrator; a name missing from
      // the map would throw NullPointerException here.
      if (modelUserRole.getIsSystemAdministrator())
        return true;
    }
    return false;
  }

  @Override
  public boolean isNumeric() {
    // Decimal types count as numeric, so Float and Currency return true here as well as from
    // isDecimal.
    return type == IMetaPrimitive.PrimitiveType.Long || type == IMetaPrimitive.PrimitiveType.Integer || isDecimal();
  }

  @Override
  public boolean isDecimal() {
    return type == IMetaPrimitive.PrimitiveType.Float || type == IMetaPrimitive.PrimitiveType.Currency;
  }

  @Override
  public String toString() {
    // Omits any part whose field is still null, so a primitive with only a name set prints as
    // "[MetaPrimitive: name=X]".
    StringBuilder sb = new StringBuilder();

    sb.append("[MetaPrimitive:");

    if (name != null)
      sb.append(" name=").append(name);

    if (type != null)
      sb.append(" type=").append(type.name());

    if (metaObject != null)
      sb.append(" parent=").append(metaObject.getName());

    sb.append("]");

    return sb.toString();
  }

  public void setModelGUID(java.util.UUID guid) {
    this.modelGUID = guid;
  }

  @Override
  public java.util.UUID getModelGUID() {
    return this.modelGUID;
  }

}
