/*
 * Holds one named value of a parent object and guards reads and writes of it with per-member
 * access flags. The flags start undecided and are filled lazily: a non-sudo access check with no
 * read flag asks the component's scheme manager to set them. For user objects and user roles,
 * access is computed from the session rather than taken from the flag passed in. The setters keep
 * the value, its original snapshot and two state enums in step. Virtual members store nothing and
 * run a named action on each read, and subclasses supply getValueFromString for text parsing.
 */
package com.dravivo.core.objectmanagement;

import com.dravivo.core.CoreRuntimeException;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.core.conf.UserPermissions;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.IDravivoObjectMember;

/**
 * Base implementation of an object member
 *
 * @param <T> Value type
 */
public abstract class DravivoObjectMemberImpl<T> implements DravivoObjectMember<T> {
    private static final long serialVersionUID = -191223711399876502L;

    /**
     * Transient, so a deserialized member has a null parent until setParentObject runs again. The
     * parent supplies the type, id and component, and it is the lock used while access is
     * retrieved.
     */
    private transient DravivoObject mxObject;
    private String name;
    /**
     * state records whether setValue ran since the last reset, while memberValueState records
     * whether the value is non-null and non-empty.
     */
    private MemberState state = MemberState.UNCHANGED;
    private MemberValueState memberValueState = MemberValueState.NOT_SET;

    private boolean isVirtual = false;
    private String virtualActionName;
    /**
     * value is what non-virtual reads return. originalValue is the baseline from setInitialValue
     * or setOriginalValue, and setValue leaves it untouched.
     */
    protected T value;
    protected T originalValue;

    /**
     * Null means not yet decided. The one-shot setters refuse to run once the matching flag is
     * non-null, and a null read flag triggers retrieval from the scheme manager.
     */
    private Boolean hasReadAccess = null;
    private Boolean hasWriteAccess = null;

    public DravivoObjectMemberImpl(String name) {
        this(name, false, null);
    }
    /**
     * A virtual member must name its action up front. setVirtual then marks it SET and UNCHANGED,
     * so it never reports a pending change.
     */
    public DravivoObjectMemberImpl(String name, boolean isVirtual, String action) {
        this.name = name;
        if (isVirtual) {
            if (action == null) {
                throw new IllegalArgumentException("The action for the virtual primitive '" + name + "' should not be null");
            }
            setVirtual(isVirtual);
            setVirtualCaller(action);
        }
    }

    @Override
    public void setParentObject(DravivoObject mxObject) {
        // Every access decision and the access lock go through the parent, so it must be set
        // before any checked read or write.
        this.mxObject = mxObject;
    }

    @Override
    public final void setReadAccess(IContext context, boolean readAccess) {
        if (this.hasReadAccess != null) {
            throw new SecurityRuntimeException("Changing Object Member access control is not allowed.");
        }

        overrideReadAccess(context, readAccess);
    }

    @Override
    public final void overrideReadAccess(IContext context, boolean readAccess) {
        // For a user object's members listed in allUserMembers, and for every member of
        // System.UserRole, the readAccess argument is ignored and access is computed from the
        // session.
        if (mxObject.getMetaObject().isUser() && UserPermissions.allUserMembers.contains(name)) {
            hasReadAccess = getUserMemberReadAccess(context);
        } else if (mxObject.getType().equals("System.UserRole")) {
            hasReadAccess = getUserRoleMemberReadAccess(context);
        } else {
            hasReadAccess = readAccess;
        }
    }

    /**
     * Grants read when either rule matches. For example, a user reading their own user object gets
     * true only for member names in selfReadAccess.
     */
    private boolean getUserMemberReadAccess(IContext context) {
        // user managers can read the user manager members of users they can manage
        if (mxObject.isManageableByCurrentUser(context) && UserPermissions.userManagerReadAccess.contains(name)) {
            return true;
        }

        // and self read access on own members
        if (mxObject.getId() != null && mxObject.getId().equals(context.getSession().getUser().getDravivoObject().getId()) && UserPermissions.selfReadAccess.contains(name)) {
            return true;
        }

        return false;
    }

    private boolean getUserRoleMemberReadAccess(IContext context) {
        // The role's Name is read with the sudo context, which hasReadAccess always allows, so
        // this lookup does not depend on the access being decided here.
        Object valueObj = mxObject.getValue(context.getSudoContext(), "Name");
        // Roles neither held by the session nor grantable by it are fully hidden. Otherwise only
        // Name and Description are readable: Description of a held role gives true, any other
        // member gives false.
        if (!(context.getSession().getUserRolesNames().contains(valueObj) || context.getSession().getGrantableRoleNames().contains(valueObj))) {
            return false;
        } else {
            return name.equals("Name") || name.equals("Description");
        }
    }

    @Override
    public final void setWriteAccess(IContext context, boolean writeAccess) {
        if (this.hasWriteAccess != null) {
            throw new SecurityRuntimeException("Changing Object Member access control is not allowed.");
        }

        overrideWriteAccess(context, writeAccess);
    }

    @Override
    public final void overrideWriteAccess(IContext context, boolean writeAccess) {
        if (mxObject.getMetaObject().isUser() && UserPermissions.allUserMembers.contains(name)) {
            hasWriteAccess = getUserMemberWriteAccess(context);
        } else {
            hasWriteAccess = writeAccess;
        }
    }

    private boolean getUserMemberWriteAccess(IContext context) {
        // user managers can change the user manager members of users they can manage
        if (mxObject.isManageableByCurrentUser(context) && UserPermissions.userManagerWriteAccess.contains(name)) {
            return true;
        }

        // and self write access on own members
        return mxObject.getId() != null && mxObject.getId().equals(context.getSession().getUser().getDravivoObject().getId()) && UserPermissions.selfWriteAccess.contains(name);
    }

    /**
     * Turns a denied check into an exception. It is used by getValue, getOriginalValue and
     * getMemberValueState, and through them by parseValueToString and toString(context).
     */
    protected void checkReadAccess(IContext context) {
        if (!hasReadAccess(context)) {
            throw new SecurityRuntimeException("Read access denied for member '" + name + "' of object '" + mxObject.getType() + "'");
        }
    }

    protected void checkWriteAccess(IContext context) {
        if (!hasWriteAccess(context)) {
            throw new SecurityRuntimeException("Write access denied for member '" + name + "' of object '" + mxObject.getType() + "'");
        }
    }

    @Override
    public LocalComponent getComponent() {
        return mxObject.getComponent();
    }

    private void checkAccessRetrieved(IContext context) {
        // Locks on the parent, so concurrent checks on its members do not retrieve twice. The test
        // is on the read flag alone, for write checks too.
        synchronized (mxObject) {
            if (this.hasReadAccess == null) {
                // We need to retrieve the access on this object from the scheme manager.
                getComponent().schemeManager().retrieveAndSetObjectAccess(context, mxObject);
            }
        }
    }

    @Override
    public boolean hasReadAccess(IContext context) {
        // A sudo context skips both retrieval and the flag. A null context is treated as non-sudo.
        if (context != null && context.isSudo()) {
            return true;
        }

        checkAccessRetrieved(context);
        return hasReadAccess;
    }

    @Override
    public boolean hasWriteAccess(IContext context) {
        if (context != null && context.isSudo()) {
            return true;
        }

        checkAccessRetrieved(context);
        return hasWriteAccess;
    }

    // ********************* getters and setters *********************
    @Override
    public T getValue(IContext context) {
        // The read check comes first, so a virtual member's action runs only for readers with
        // access.
        checkReadAccess(context);

        Object returnValue = null;
        if (isVirtual()) {
            if (getVirtualCaller() == null) {
                throw new CoreRuntimeException("The action for the virtual primitive '" + name + "' should not be null");
            } else {
                try {

                    // The named action runs on every read with the parent object as its argument.
                    // Any exception it throws is wrapped in a CoreRuntimeException naming the
                    // action.
                    returnValue = getComponent().core().execute(context, virtualActionName,mxObject);
                } catch (Exception e) {
                    throw new CoreRuntimeException("An error occurred while executing the action '" + virtualActionName + "'", e);
                }
            }
        } else {
            returnValue = value;
        }
        @SuppressWarnings("unchecked")
        T objectValue = (T) returnValue;
        return objectValue;
    }


    @Override
    public void setInitialValue(T value) {
        // Loads a value without access checks or validation and sets the original to the same
        // value. state is left alone, so a freshly loaded member reports no change. An empty
        // string counts as NOT_SET, just like null.
        this.value = value;
        this.originalValue = value;

        if (value != null && !"".equals(value)) {
            memberValueState = MemberValueState.SET;
        } else {
            memberValueState = MemberValueState.NOT_SET;
        }
    }

    @Override
    public void setValue(IContext context, T value) {
        setValue(context, value, true);
    }

    @Override
    public void setValue(IContext context, T value, boolean checked) {
        // The steps run in order: access, virtual rejection, validation, then assignment. Any
        // failure therefore leaves the value and both states untouched.
        checkWriteAccess(context);

        if (isVirtual()) {
            throw new CoreRuntimeException("A virtual primitive cannot be assigned a value, as it represents an action");
        }
        if (checked) {
            new DataValidationUtil(mxObject.getComponent()).validateObjectMember(context, mxObject, this, value);
        }

        this.value = value;

        if (value != null && !"".equals(value))
            memberValueState = MemberValueState.SET;
        else
            memberValueState = MemberValueState.NOT_SET;

        // Marked CHANGED even when the new value equals the old one. originalValue stays as the
        // baseline to compare against.
        state = MemberState.CHANGED;
    }

    @Override
    public void parseValueFromString(IContext context, String value) {
        parseValueFromString(context, value, true);
    }

    @Override
    public void parseValueFromString(IContext context, String value, boolean checked) {
        // Parsing happens before setValue, so a parse error leaves the member unchanged. Overrides
        // of setValue, as in DravivoHashString, still receive the parsed value through dispatch.
        T objectValue = getValueFromString(value);
        setValue(context, objectValue, checked);
    }

    @Override
    public String parseValueToString(IContext context) {
        T value = getValue(context);
        return (value != null) ? value.toString() : "";
    }

    @Override
    public void parseInitialValueFromString(String value) {
        // Members that can build a value from text without a context override this, as the number
        // members do.
        throw new UnsupportedOperationException("Setting an intial value (" + value + ") for member of type " + getClass().getSimpleName() + " is not supported");
    }

    @Override
    public String toString() {
        return "DravivoObjectMember";
    }

    @Override
    public String toString(IContext context) {
        // The class name comes from the raw field, but the text goes through parseValueToString
        // and so needs read access.
        String valueCls = "?";
        if (value != null) {
            valueCls = value.getClass().toString();
        }
        String valueString = parseValueToString(context);
        return getClass() + "<" + valueCls + ">:: " + valueString;
    }

    // ********************* virtualness *********************

    @Override
    public final boolean isVirtual() {
        return isVirtual;
    }

    @Override
    public final void setVirtual(boolean val) {
        // Clearing the flag resets neither state.
        isVirtual = val;
        if (isVirtual) {
            memberValueState = MemberValueState.SET;
            state = MemberState.UNCHANGED;
        }
    }

    @Override
    public final String getVirtualCaller() {
        return virtualActionName;
    }

    @Override
    public void setVirtualCaller(String actionName) {
        virtualActionName = actionName;
    }

    // ********************* getters for meta information *********************

    @Override
    public void setOriginalValue() {
        // Takes the current value as the new baseline. state is left as it is.
        originalValue = value;
    }


    @Override
    public T getOriginalValue(IContext context) {
        checkReadAccess(context);
        return originalValue;
    }

    /**
     * Unlike getMemberValueState, this needs no read access.
     */
    @Override
    public final MemberState getState() {
        return state;
    }

    @Override
    public final MemberValueState getMemberValueState(IContext context) {
        checkReadAccess(context);
        return memberValueState;
    }

    @Override
    public void setState(MemberState valueState) {
        state = valueState;
    }

    @Override
    public void setMemberValueState(MemberValueState valueState) {
        memberValueState = valueState;
    }

    @Override
    public String getName() {
        return name;
    }

    protected final IDravivoObject getMxObject() {
        return mxObject;
    }

    // ********************* generic object helper methods *********************

    @Override
    public int hashCode() {
        // Mixes the same four fields that equals compares; 1231 and 1237 are the hashes Boolean
        // gives true and false. The parent, original value, value state and access flags are left
        // out, so same-named members of different objects with equal state and value are equal.
        final int prime = 31;
        int result = 1;
        result = prime
                * result + (isVirtual ? 1231 : 1237);
        result = prime
                * result + ((name == null) ? 0
                        : name.hashCode());
        result = prime
                * result + ((state == null) ? 0
                        : state.hashCode());
        result = prime
                * result + ((value == null) ? 0
                        : value.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Requires the exact same class, so a DravivoFloat and a DravivoCurrency holding the same
        // Double are not equal.
        if (getClass() != obj.getClass()) {
            return false;
        }
        DravivoObjectMemberImpl<?> other = (DravivoObjectMemberImpl<?>) obj;
        if (isVirtual != other.isVirtual) {
            return false;
        }
        if (name == null) {
            if (other.name != null) {
                return false;
            }
        } else if (!name.equals(other.name)) {
            return false;
        }
        if (state == null) {
            if (other.state != null) {
                return false;
            }
        } else if (!state.equals(other.state)) {
            return false;
        }
        if (value == null) {
            return other.value == null;
        } else return value.equals(other.value);
    }

    @SuppressWarnings("unchecked")
    @Override
    public DravivoObjectMemberImpl<T> clone() throws CloneNotSupportedException {
        // Object.clone makes a shallow copy: the clone shares the parent, the value reference and
        // the cached access flags.
        return (DravivoObjectMemberImpl<T>) super.clone();
    }

}
