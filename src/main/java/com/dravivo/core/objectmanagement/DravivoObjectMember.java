package com.dravivo.core.objectmanagement;

import com.dravivo.core.component.LocalComponent;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoObjectMember;

import java.io.Serializable;

/**
 * A single attribute or association of a DravivoObject. It carries its own value, original value,
 * change state and per-context read and write access.
 */
public abstract interface DravivoObjectMember<T extends Object>
  extends Serializable, Cloneable, IDravivoObjectMember<T>
{
  public abstract void setParentObject(DravivoObject parent);

  public abstract void setReadAccess(IContext context, boolean hasAccess);

  public abstract void setWriteAccess(IContext context, boolean hasAccess);

  public abstract LocalComponent getComponent();

  public abstract boolean hasReadAccess(IContext context);

  public abstract boolean hasWriteAccess(IContext context);

  public abstract T getValue(IContext context);

  public abstract void setInitialValue(T value);

  /**
   * Implementations receive a context here so that access checks can be made for that caller.
   */
  public abstract void setValue(IContext context, T value);

  public abstract void setValue(IContext context, T value, boolean triggerEvents);

  public abstract void parseValueFromString(IContext context, String value);

  public abstract void parseValueFromString(IContext context, String value, boolean triggerEvents);

  public abstract String parseValueToString(IContext context);

  public abstract void parseInitialValueFromString(String value);

  /**
   * Parses a value of this member's type from its string form, without setting it.
   */
  public abstract T getValueFromString(String value);

  public abstract String toString();

  public abstract String toString(IContext context);

  public abstract boolean isVirtual();

  public abstract void setVirtual(boolean virtual);

  public abstract String getVirtualCaller();

  public abstract void setVirtualCaller(String virtualCaller);

  /**
   * Stores the current value as the rollback baseline. DravivoObjectImpl never calls this for
   * virtual or binary members.
   */
  public abstract void setOriginalValue();

  public abstract T getOriginalValue(IContext context);

  public abstract MemberState getState();

  public abstract MemberValueState getMemberValueState(IContext context);

  public abstract void setState(MemberState state);

  public abstract String getName();

  public abstract int hashCode();

  public abstract boolean equals(Object obj);

  /**
   * DravivoObjectImpl.clone calls setParentObject on the result, so a clone must not keep acting
   * for the old parent.
   */
  public abstract DravivoObjectMember<T> clone()
    throws CloneNotSupportedException;

  /**
   * The override variants are separate from setReadAccess and setWriteAccess; initializeSecurity
   * uses only the latter.
   */
  public abstract void overrideReadAccess(IContext context, boolean hasAccess);

  public abstract void overrideWriteAccess(IContext context, boolean hasAccess);

  public abstract void setMemberValueState(MemberValueState memberValueState);

  public abstract void rollback(IContext context);
}
