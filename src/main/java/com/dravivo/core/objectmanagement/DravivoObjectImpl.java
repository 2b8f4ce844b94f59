/*
 * Keeps an object's members in a map keyed by member name and handles reads, writes, change
 * tracking and access checks on them for a given context. Most collection getters keep only
 * members the context may read, while setValue, getValue and getMember find a member by name and
 * throw IllegalArgumentException for unknown names. The changed-by, changed-date, created-date and
 * owner members are reachable only after their has-flags are set. initializeSecurity fixes the
 * delete right and pushes read and write access into every member; otherwise hasDeleteRights
 * fetches the right lazily through the component's scheme manager.
 */
package com.dravivo.core.objectmanagement;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.core.objectmanagement.meta.metamodel.MetaObject;
import com.dravivo.core.objectmanagement.meta.metamodel.MetaObjectAccess;
import com.dravivo.core.CoreException;
import com.dravivo.core.objectmanagement.SecurityRuntimeException;
import com.dravivo.core.objectmanagement.member.DravivoBinary;
import com.dravivo.core.objectmanagement.member.DravivoDateTime;
import com.dravivo.core.objectmanagement.member.DravivoObjectReference;
import com.dravivo.core.objectmanagement.member.DravivoObjectReferenceSet;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.IDravivoObjectMember;
import com.dravivo.systemwideinterfaces.core.meta.IMetaObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DravivoObjectImpl
  implements DravivoObject
{
  /**
   * The constructor stores the caller's map itself, not a copy, so the object and its creator
   * share one map until clone replaces it on the copy.
   */
  private Map<String, DravivoObjectMember<?>> members;
  /**
   * Marked transient, so Java serialization of this object leaves it out.
   */
  private transient MetaObject metaObject;
  private IDravivoIdentifier id;
  /**
   * Starts as NORMAL, for which isNew is false; a new object counts as new only after setState
   * moves it to INSTANTIATED or AUTOCOMMITTED.
   */
  private IDravivoObject.ObjectState state = IDravivoObject.ObjectState.NORMAL;

  /**
   * Each of these four flags gates one getter/setter pair for a system member; they default to
   * false, so the accessors throw until whoever builds the object sets the matching flag.
   */
  private boolean hasChangedByAttribute = false;
  private boolean hasChangedDateAttribute = false;
  private boolean hasOwnerAttribute = false;
  private boolean hasCreatedDateAttribute = false;

  /**
   * Null means the delete right is not yet known; hasDeleteRights uses null to decide whether to
   * fetch it, and setDeleteRights accepts a value only while it is null.
   */
  Boolean hasDeleteRights = null;

  public DravivoObjectImpl(MetaObject metaObject, Map<String, DravivoObjectMember<?>> members)
  {
    if (metaObject == null)
      throw new IllegalArgumentException("Object type should not be null");
    if (members == null) {
      throw new IllegalArgumentException("Members should not be null");
    }
    this.metaObject = metaObject;
    this.members = members;
  }

  /**
   * No access filtering is applied here, unlike getMembers: every member flagged virtual is
   * returned, whatever the context may read.
   */
  public Map<String, DravivoObjectMember<?>> getVirtualMembers(IContext sudoContext)
  {
    Map virtuals = Maps.newHashMap();
    for (Map.Entry entry : this.members.entrySet()) {
      String name = (String)entry.getKey();
      DravivoObjectMember m = (DravivoObjectMember)entry.getValue();
      if (m.isVirtual())
      {
        virtuals.put(name, m);
      }
    }
    return virtuals;
  }

  /**
   * An unknown name already makes getMember throw, so the value returned comes from an existing
   * member.
   */
  public boolean isVirtual(IContext context, String memberName)
  {
    DravivoObjectMember m = getMember(context, memberName);
    if (m == null) {
      throw new IllegalArgumentException("The given member name '" + memberName + "' has no corresponding member in this object of type '" + getType() + "'");
    }

    return m.isVirtual();
  }

  /**
   * Builds a fresh map of only the members this context may read; changing the result leaves the
   * object's own map untouched.
   */
  public Map<String, DravivoObjectMember<?>> getMembers(IContext context)
  {
    Map result = new HashMap();
    for (Map.Entry entry : this.members.entrySet()) {
      if (((DravivoObjectMember)entry.getValue()).hasReadAccess(context)) {
        result.put(entry.getKey(), entry.getValue());
      }
    }
    return result;
  }

  /**
   * A member must be both readable by the context and CHANGED to be listed, whereas isChanged also
   * counts changed members the context cannot read.
   */
  public List<DravivoObjectMember<?>> getChangedMembers(IContext context)
  {
    List changedMembers = new ArrayList();

    for (DravivoObjectMember member : this.members.values()) {
      if ((member.hasReadAccess(context)) && (member.getState() == DravivoObjectMember.MemberState.CHANGED)) {
        changedMembers.add(member);
      }
    }

    return changedMembers;
  }

  public boolean hasNullValues(IContext context)
  {
    return hasNullValues(context, true);
  }

  /**
   * Only readable members are checked. With hasNullResult true any null value counts; with false,
   * references and reference sets are skipped. Example: if only the owner reference is null, (ctx,
   * true) gives true and (ctx, false) gives false.
   */
  public boolean hasNullValues(IContext context, boolean hasNullResult)
  {
    Collection<DravivoObjectMember<?>> members = getMembers(context).values();
    for (DravivoObjectMember member : members)
      if (hasNullResult) {
        if (member.getValue(context) == null)
          return true;
      }
      else if ((!(member instanceof DravivoObjectReference)) && (!(member instanceof DravivoObjectReferenceSet)) && 
        (member.getValue(context) == null))
        return true;
    return false;
  }

  /**
   * Ignores access, so a change in any member, readable or not, makes the object changed.
   */
  public boolean isChanged()
  {
    for (DravivoObjectMember member : this.members.values()) {
      if (member.getState() == DravivoObjectMember.MemberState.CHANGED) {
        return true;
      }
    }
    return false;
  }

  /**
   * Resets every member to UNCHANGED and captures the current value as the rollback baseline,
   * except that virtual and binary members get no baseline.
   */
  public void setInitialState()
  {
    for (DravivoObjectMember member : this.members.values()) {
      member.setState(DravivoObjectMember.MemberState.UNCHANGED);
      if (member.isVirtual())
        continue;
      if (!(member instanceof DravivoBinary))
        member.setOriginalValue();
    }
  }

  /**
   * Only reference-set members the context can read are returned.
   */
  public List<? extends DravivoObjectReferenceSet> getReferenceSets(IContext context)
  {
    List result = Lists.newArrayList();
    for (DravivoObjectMember member : this.members.values()) {
      if (((member instanceof DravivoObjectReferenceSet)) && 
        (member.hasReadAccess(context))) {
        result.add((DravivoObjectReferenceSet)member);
      }
    }
    return result;
  }

  /**
   * Same filter as getReferenceSets, but for single references.
   */
  public List<? extends DravivoObjectReference> getReferences(IContext context)
  {
    ArrayList references = Lists.newArrayList();

    for (DravivoObjectMember member : this.members.values()) {
      if (((member instanceof DravivoObjectReference)) && 
        (member.hasReadAccess(context))) {
        references.add((DravivoObjectReference)member);
      }

    }

    return references;
  }

  /**
   * Keeps the readable members that are neither references nor reference sets.
   */
  public List<DravivoObjectMember<?>> getPrimitives(IContext context)
  {
    List result = new ArrayList();
    for (DravivoObjectMember member : this.members.values()) {
      if ((member instanceof DravivoObjectReference) || (member instanceof DravivoObjectReferenceSet) || 
        (!member.hasReadAccess(context)))
        continue;
      result.add(member);
    }
    return result;
  }

  public final String getType()
  {
    return this.metaObject.getName();
  }

  public final void setValue(IContext context, String memberName, Object value)
  {
    setValue(context, memberName, value, true);
  }

  /**
   * A String value is always handed to the member's own parser, whatever the member's type; any
   * other value is assigned directly, and a ClassCastException from that is rethrown as
   * IllegalArgumentException naming the value's runtime class, or NULL.
   */
  public final void setValue(IContext context, String memberName, Object value, boolean triggerEvents)
  {
    DravivoObjectMember m = (DravivoObjectMember)this.members.get(memberName);
    if (m != null) {
      if ((value instanceof String))
        m.parseValueFromString(context, (String)value, triggerEvents);
      else
        try {
          m.setValue(context, value, triggerEvents);
        } catch (ClassCastException e) {
          String typeInfo = "NULL";
          if (value != null) {
            typeInfo = value.getClass().toString();
          }
          throw new IllegalArgumentException("The given value '" + value + "' with type '" + typeInfo + "' is not of the same type as the member corresponding with the given member name '" + memberName + "'", e);
        }
    }
    else
      throw new IllegalArgumentException("The given member name '" + memberName + "' has no corresponding member in this object of type '" + getType() + "'");
  }

  /**
   * The cast to T is unchecked, so asking for the wrong type fails only where the caller uses the
   * result, as a ClassCastException.
   */
  public final <T> T getValue(IContext context, String memberName)
  {
    T val = null;
    DravivoObjectMember m = (DravivoObjectMember)this.members.get(memberName);
    if (m != null) {
      return (T) m.getValue(context);
    }
    throw new IllegalArgumentException("The given member name '" + memberName + "' has no corresponding member in this object of type '" + getType() + "'");
  }

  public final DravivoObjectMember<?> getMember(IContext context, String memberName)
  {
    DravivoObjectMember member = (DravivoObjectMember)this.members.get(memberName);
    if (member == null) {
      throw new IllegalArgumentException("The given member name '" + memberName + "' has no corresponding member in this object of type '" + getType() + "'");
    }

    return member;
  }

  /**
   * True only when the name maps to a non-null member.
   */
  public final boolean hasMember(String memberName)
  {
    return this.members.get(memberName) != null;
  }

  /**
   * The flag is checked first, so a missing attribute gives a CoreException rather than the
   * IllegalArgumentException from getMember.
   */
  public final IDravivoIdentifier getChangedBy(IContext context) throws CoreException
  {
    if (!this.hasChangedByAttribute) {
      throw new CoreException("This object does not have a 'System.changedBy' attribute");
    }
    return ((DravivoObjectReference)getMember(context, "System.changedBy")).getValue(context);
  }

  /**
   * Reads the member named changedDate, which has no System. prefix, unlike changedBy and owner.
   */
  public final Date getChangedDate(IContext context) throws CoreException
  {
    if (!this.hasChangedDateAttribute) {
      throw new CoreException("This object does not have a 'changedDate' attribute");
    }
    return ((DravivoDateTime)getMember(context, "changedDate")).getValue(context);
  }

  public final Date getCreatedDate(IContext context) throws CoreException
  {
    if (!this.hasCreatedDateAttribute) {
      throw new CoreException("This object does not have a 'createdDate' attribute");
    }
    return ((DravivoDateTime)getMember(context, "createdDate")).getValue(context);
  }

  public final IDravivoIdentifier getOwner(IContext context)
    throws CoreException
  {
    if (!this.hasOwnerAttribute) {
      throw new CoreException("This object does not have a 'System.owner' attribute");
    }
    return ((DravivoObjectReference)getMember(context, "System.owner")).getValue(context);
  }

  /**
   * Writes through the member's two-argument setValue, leaving event triggering to the member.
   */
  public final void setChangedBy(IContext context, IDravivoIdentifier dravivoIdentifier) throws CoreException
  {
    if (!this.hasChangedByAttribute) {
      throw new CoreException("This object does not have a 'System.changedBy' attribute");
    }
    ((DravivoObjectReference)getMember(context, "System.changedBy")).setValue(context, dravivoIdentifier);
  }

  /**
   * Unlike the other system-member setters, this one throws an unchecked DravivoRuntimeException.
   */
  public final void setChangedDate(IContext context, Date date)
  {
    if (!this.hasChangedDateAttribute) {
      throw new DravivoRuntimeException("This object does not have a 'changedDate' attribute");
    }
    ((DravivoDateTime)getMember(context, "changedDate")).setValue(context, date);
  }

  public final void setCreatedDate(IContext context, Date date)
    throws CoreException
  {
    if (!this.hasCreatedDateAttribute) {
      throw new CoreException("This object does not have a 'createdDate' attribute");
    }
    ((DravivoDateTime)getMember(context, "createdDate")).setValue(context, date);
  }

  public final void setOwner(IContext context, IDravivoIdentifier dravivoIdentifier)
    throws CoreException
  {
    if (!this.hasOwnerAttribute) {
      throw new CoreException("This object does not have a 'System.owner' attribute");
    }
    ((DravivoObjectReference)getMember(context, "System.owner")).setValue(context, dravivoIdentifier);
  }

  public final IDravivoIdentifier getId() {
    return this.id;
  }

  /**
   * The id's type is looked up through the core and must be this object's type or a subclass of
   * it: an object of type X accepts an id of subtype Y, but an object of type Y rejects an id of
   * type X. The id is then linked back to this object.
   */
  public final void setId(IDravivoIdentifier id) {
    if (id == null) {
      throw new IllegalArgumentException("Id should not be null");
    }
    if (!this.metaObject.getComponent().core().getMetaObject(id.getObjectType()).isSubClassOf(this.metaObject))
    {
      throw new IllegalArgumentException("The current id belongs to another object type than the given type to set. Type of this DravivoObject is '" + getType() + "', the given id is of type '" + id.getObjectType() + "'");
    }
    this.id = id;
    this.id.setObject(this);
  }

  public final IDravivoObject.ObjectState getState()
  {
    return this.state;
  }

  public final IMetaObject getMetaObject()
  {
    return this.metaObject;
  }

  public final void setState(IDravivoObject.ObjectState state) {
    this.state = state;
  }

  public final boolean hasChangedByAttribute() {
    return this.hasChangedByAttribute;
  }

  public final boolean hasChangedDateAttribute() {
    return this.hasChangedDateAttribute;
  }

  public final boolean hasOwnerAttribute() {
    return this.hasOwnerAttribute;
  }

  public final void setHasChangedByAttribute(boolean hasChangedByAttribute) {
    this.hasChangedByAttribute = hasChangedByAttribute;
  }

  public final void setHasChangedDateAttribute(boolean hasChangedDateAttribute) {
    this.hasChangedDateAttribute = hasChangedDateAttribute;
  }

  public final void setHasOwnerAttribute(boolean hasOwnerAttribute) {
    this.hasOwnerAttribute = hasOwnerAttribute;
  }

  public final boolean hasCreatedDateAttribute() {
    return this.hasCreatedDateAttribute;
  }

  public final void setHasCreatedDateAttribute(boolean hasCreatedDateAttribute) {
    this.hasCreatedDateAttribute = hasCreatedDateAttribute;
  }

  /**
   * For objects whose type is a user, the answer comes from role manageability and the cached
   * field is not used; for all others the right is fetched once and then reused.
   */
  public boolean hasDeleteRights(IContext context)
  {
    if (this.metaObject.isUser()) {
      return isManageableByCurrentUser(context);
    }

    // Relies on retrieveAndSetObjectAccess having set hasDeleteRights before the unboxing below.
    checkAccessRetrieved(context);

    return this.hasDeleteRights.booleanValue();
  }

  /**
   * Synchronized so that two threads cannot both fetch the right; a second fetch would reach
   * setDeleteRights while the field is set and be rejected.
   */
  private synchronized void checkAccessRetrieved(IContext context) {
    if (this.hasDeleteRights == null)
      this.metaObject.getComponent().schemeManager().retrieveAndSetObjectAccess(context, this);
  }

  /**
   * Reads the user's roles with a sudo clone so member read access does not hide them. An unset
   * roles member leaves the list empty, and containsAll of an empty list is true.
   */
  public boolean isManageableByCurrentUser(IContext context)
  {
    IContext sudocontext = context.createSudoClone();
    List roleIds = new ArrayList();
    if (getMember(sudocontext, "System.UserRoles").getMemberValueState(sudocontext) == IDravivoObjectMember.MemberValueState.SET) {
      roleIds = (List)getValue(sudocontext, "System.UserRoles");
    }
    List roles = Lists.newArrayList();
    for (IDravivoIdentifier roleId : (List<IDravivoIdentifier>)roleIds) {
      // Each role id is turned into the role's Name value through the session manager before
      // comparing names.
      roles.add((String)getComponent().sessionManager().getUserRole(roleId).getValue(sudocontext, "Name"));
    }
    // True only when every role the user holds is among the names the current session may grant.
    return context.getSession().getGrantableRoleNames().containsAll(roles);
  }

  /**
   * Write-once: the first value sticks and a second call throws SecurityRuntimeException.
   * initializeSecurity assigns the field directly and is not bound by this.
   */
  public final void setDeleteRights(boolean deleteRights) {
    if (this.hasDeleteRights == null) {
      this.hasDeleteRights = Boolean.valueOf(deleteRights);
    } else {
      throw new SecurityRuntimeException("Changing Object access control is not allowed.");
    }
  }

  /**
   * The delete right here ignores XPath constraints. Read and write sets are the union of member
   * names from every access rule whose allowed roles share a name with the session's roles. Each
   * member is then set from those sets, so a member named in no matching rule gets neither read
   * nor write access.
   */
  public void initializeSecurity(IContext context) {
    this.hasDeleteRights = 
      Boolean.valueOf(this.metaObject.hasDeleteRightsIgnoringXPath(
      context));

    Set readAccessMembers = Sets.newHashSet();
    Set writeAccessMembers = Sets.newHashSet();
    // Example: rule A allows {Admin} to read {Name}, rule B allows {User} to read {Name, Email}; a
    // session with roles {User} ends with read access on Name and Email only.
    Set userroleNames = context.getSession().getUserRolesNames();

    for (MetaObjectAccess mea : this.metaObject.getMetaObjectAccesses()) {
      addAccessSettings(mea, readAccessMembers, writeAccessMembers, 
        userroleNames);
    }

    for (Map.Entry e : this.members.entrySet()) {
      ((DravivoObjectMember)e.getValue()).setReadAccess(context, readAccessMembers
        .contains(e.getKey()));
      ((DravivoObjectMember)e.getValue()).setWriteAccess(context, writeAccessMembers
        .contains(e.getKey()));
    }
  }

  private void addAccessSettings(MetaObjectAccess mea, Set<String> readAccessMembers, Set<String> writeAccessMembers, Set<String> userroleNames)
  {
    // A rule applies when its allowed roles and the user's roles share at least one name.
    if (!Collections.disjoint(mea.getAllowedUserRoles(), userroleNames)) {
      readAccessMembers.addAll(mea.getReadAccessMembers());
      writeAccessMembers.addAll(mea.getWriteAccessMembers());
    }
  }

  /**
   * AUTOCOMMITTED objects count as new just like INSTANTIATED ones.
   */
  public boolean isNew()
  {
    return (this.state == IDravivoObject.ObjectState.INSTANTIATED) || 
      (this.state == IDravivoObject.ObjectState.AUTOCOMMITTED);
  }

  public String toString()
  {
    StringBuilder sb = new StringBuilder("[DravivoObject::");
    sb.append(" type:").append(getType());
    sb.append(" id:").append(getId());
    sb.append(" state:").append(getState());
    sb.append(" members:").append(this.members);
    return sb.toString();
  }

  /**
   * The hash depends on the members map and state as well as the id, so two objects with the same
   * id but different members or state generally hash apart.
   */
  public int hashCode()
  {
    int prime = 31;
    int result = 1;
    result = 31 * result + (this.id == null ? 0 : this.id.hashCode());
    result = 31 * result + (this.members == null ? 0 : this.members.hashCode());
    result = 31 * result + (this.state == null ? 0 : this.state.hashCode());
    result = 31 * result + this.metaObject.getName().hashCode();
    return result;
  }

  /**
   * Uses instanceof, so a subclass instance can be equal; id, members map, state and type name
   * must all match.
   */
  public boolean equals(Object obj)
  {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (!(obj instanceof DravivoObjectImpl))
      return false;
    DravivoObjectImpl other = (DravivoObjectImpl)obj;
    if (this.id == null) {
      if (other.id != null)
        return false;
    } else if (!this.id.equals(other.id))
      return false;
    if (this.members == null) {
      if (other.members != null)
        return false;
    } else if (!this.members.equals(other.members))
      return false;
    if (this.state == null) {
      if (other.state != null)
        return false;
    } else if (!this.state.equals(other.state))
      return false;
    if (!this.metaObject.getName().equals(other.metaObject.getName()))
      return false;
    return true;
  }

  /**
   * super.clone copies fields shallowly, so the meta object, id, state, flags and delete right are
   * shared. Only the members are rebuilt: each one is cloned and given the copy as its parent, and
   * the id still points back to the original object.
   */
  public DravivoObject clone() throws CloneNotSupportedException
  {
    DravivoObjectImpl clone = (DravivoObjectImpl)super.clone();

    Map newMembers = new HashMap(this.members.size());
    for (String memberKey : this.members.keySet())
    {
      DravivoObjectMember m = ((DravivoObjectMember)this.members.get(memberKey)).clone();
      m.setParentObject(clone);
      newMembers.put(memberKey, m);
    }
    clone.members = newMembers;

    return clone;
  }

  /**
   * The component comes from the meta object, which is also how setId and checkAccessRetrieved
   * reach core services.
   */
  public LocalComponent getComponent()
  {
    return this.metaObject.getComponent();
  }
}
