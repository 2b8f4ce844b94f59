/*
 * Declares the contract for a runtime object made of named members, on top of IDravivoObject. Most
 * member access takes an IContext. The methods cover reading and writing values, listing members
 * by kind, change tracking, the owner, date and changed-by system attributes, and delete and
 * manage rights.
 */
package com.dravivo.core.objectmanagement;

import com.dravivo.core.component.LocalComponent;
import com.dravivo.core.CoreException;
import com.dravivo.core.objectmanagement.member.DravivoObjectReference;
import com.dravivo.core.objectmanagement.member.DravivoObjectReferenceSet;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.meta.IMetaObject;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Cloneable only marks that Object.clone may be used; the narrowed clone below returns
 * DravivoObject, so callers need no cast.
 */
public interface DravivoObject extends IDravivoObject, Cloneable
{
    Map<String, DravivoObjectMember<?>> getVirtualMembers(IContext context);

    boolean isVirtual(IContext context, String memberName);

    Map<String, DravivoObjectMember<?>> getMembers(IContext context);

    List<DravivoObjectMember<?>> getChangedMembers(IContext context);

    boolean hasNullValues(IContext context);

    boolean hasNullValues(IContext context, boolean includeEmptyStrings);

    boolean isChanged();

    void setInitialState();

    List<? extends DravivoObjectReferenceSet> getReferenceSets(IContext context);

    List<? extends DravivoObjectReference> getReferences(IContext context);

    List<DravivoObjectMember<?>> getPrimitives(IContext context);

    String getType();

    void setValue(IContext context, String name, Object value);

    /**
     * Overload of setValue with a flag for virtual members; the shorter form leaves that choice to
     * the implementation.
     */
    void setValue(IContext context, String name, Object value, boolean alsoSetVirtual);

    <T> T getValue(IContext context, String name);

    /**
     * Unlike getMember, hasMember takes no context.
     */
    DravivoObjectMember<?> getMember(IContext context, String name);

    boolean hasMember(String name);

    /**
     * These system-attribute accessors declare CoreException, except setChangedDate, which callers
     * need not catch.
     */
    IDravivoIdentifier getChangedBy(IContext context) throws CoreException;

    Date getChangedDate(IContext context) throws CoreException;

    Date getCreatedDate(IContext context) throws CoreException;

    IDravivoIdentifier getOwner(IContext context) throws CoreException;

    void setChangedBy(IContext context, IDravivoIdentifier identifier) throws CoreException;

    void setChangedDate(IContext context, Date date);

    void setCreatedDate(IContext context, Date date) throws CoreException;

    void setOwner(IContext context, IDravivoIdentifier identifier) throws CoreException;

    IDravivoIdentifier getId();

    void setId(IDravivoIdentifier id);

    ObjectState getState();

    IMetaObject getMetaObject();

    void setState(ObjectState state);

    boolean hasChangedByAttribute();

    boolean hasChangedDateAttribute();

    boolean hasOwnerAttribute();

    boolean hasCreatedDateAttribute();

    boolean hasDeleteRights(IContext context);

    boolean isManageableByCurrentUser(IContext context);

    boolean isNew();

    /**
     * Redeclaring toString, hashCode and equals adds no obligation, since every implementing class
     * already inherits them from Object.
     */
    String toString();

    int hashCode();

    boolean equals(Object obj);

    /**
     * Narrows Object.clone to DravivoObject and may throw CloneNotSupportedException.
     */
    DravivoObject clone() throws CloneNotSupportedException;

    LocalComponent getComponent();

    void initializeSecurity(IContext context);

    /**
     * Unlike most methods here, these flag setters take no IContext.
     */
    void setDeleteRights(boolean flag);

    void setHasChangedByAttribute(boolean flag);

    void setHasChangedDateAttribute(boolean flag);

    void setHasOwnerAttribute(boolean flag);

    void setHasCreatedDateAttribute(boolean flag);
}
