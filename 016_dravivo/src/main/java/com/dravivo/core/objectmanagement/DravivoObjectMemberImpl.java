/*
 * Holds one named value of a DravivoObject together with its change state, its set or not-set
 * state, per-member read and write rights and an optional virtual mode in which reading runs an
 * action instead of returning a stored value. Rights start as null and are filled lazily: the
 * first non-sudo rights check asks the scheme manager to set access for the parent object. For
 * user and user-role objects some rights are computed here from UserPermissions and the session
 * instead of taken from the caller. Writes check rights, validate, store and mark the member
 * CHANGED; setOriginalValue fixes the baseline and rollback restores it. setParentObject must be
 * called before any access, as almost every method goes through the parent.
 */
package com.dravivo.core.objectmanagement;

import com.dravivo.core.action.Context;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.core.conf.UserPermissions;
import com.dravivo.core.CoreRuntimeException;
import com.dravivo.core.objectmanagement.SecurityRuntimeException;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.IDravivoObjectMember.MemberState;
import com.dravivo.systemwideinterfaces.core.IDravivoObjectMember.MemberValueState;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;

/**
 * Base class for DravivoObjectMembers
 *
 * @param <T> Typed class for the underlying representation of the value that is
 *            stored in this object member
 */
public abstract class DravivoObjectMemberImpl<T> implements DravivoObjectMember<T> {
    private static final long serialVersionUID = -191223711399876502L;

    // Name of the member
    private String name;
    // Current state of the member
    private MemberState state = MemberState.UNCHANGED;
    // specifies whether this value is set, set to null or not set
    private MemberValueState memberValueState = MemberValueState.NOT_SET;
    // indicates if the value is retrieved from a procedure call
    private boolean isVirtual = false;
    // name of the virtual caller, if any
    private String virtualActionName;

    // reference to parent object
    transient private DravivoObject mxObject;

    // value
    protected T value;
    // original value, indicates original database value after commit
    protected T originalValue;

    // determines whether user is allowed to read/write this member of its parent object
    Boolean hasReadAccess = null;
    /**
     * Both rights stay null until resolved: a null read right makes checkAccessRetrieved load
     * rights, and a non-null right makes setReadAccess or setWriteAccess throw.
     */
    Boolean hasWriteAccess = null;

    /**
     * Creates a non-virtual dravivo object member.
     *
     * @param name
     */
    public DravivoObjectMemberImpl(String name){
        this(name, false, null);
    }

    /**
     * Initializes a dravivo object member with the given name, virtual, and
     * virtualCallerName.
     *
     * @param name              Member name
     * @param virtual           True if this value should be virtually loaded
     * @param virtualActionName IF virtual, specifies the virtual caller name
     */
    public DravivoObjectMemberImpl(String name, boolean virtual, String virtualActionName){
        this.name = name;

        // A virtual member must name its action; for a non-virtual member virtualActionName is
        // ignored and stays null.
        if (virtual){
            if (virtualActionName == null){
                throw new IllegalArgumentException("The action for the virtual primitive '" + name + "' should not be null");
            }

            // setVirtual also marks the value SET and UNCHANGED, because the value comes from the
            // action, not from storage.
            setVirtual(true);
            setVirtualCaller(virtualActionName);
        }
    }

    /**
     * Initializes an object member based on the member description parsed from the database schema
     * (metadata).
     *
     * @param primitive
     */
    public DravivoObjectMemberImpl(IMetaPrimitive primitive){
        this(primitive.getName(), primitive.isVirtual(), primitive.getVirtualActionName());
    }

    /**
     * mxObject is transient, so after deserialization it is null until this is called again.
     */
    @Override
    public void setParentObject(DravivoObject mxObject){
        this.mxObject = mxObject;
    }

    @Override
    public final void setReadAccess(IContext context, boolean allowed){
        // Rights can be assigned only once through this path; overrideReadAccess is the way to
        // replace them.
        if (hasReadAccess != null)
            throw new SecurityRuntimeException(
                    "Changing Object Member access control is not allowed.");

        overrideReadAccess(context, allowed);
    }

    @Override
    public final void overrideReadAccess(IContext context, boolean allowed){
        // For user objects, members in UserPermissions.allUserMembers ignore allowed and use
        // manager or self rights; System.UserRole members depend on the session's roles. Example:
        // a user reading their own record may read a member in selfReadAccess even if they cannot
        // manage users.
        if ((mxObject.getMetaObject().isUser()) && (UserPermissions.allUserMembers.contains(name))){
            hasReadAccess = getUserMemberReadAccess(context);
        } else if (mxObject.getType().equals("System.UserRole")){
            hasReadAccess = getUserRoleMemberReadAccess(context);
        } else
            hasReadAccess = allowed;
    }

    private boolean getUserMemberReadAccess(IContext context){
        if ((mxObject.isManageableByCurrentUser(context))
                && (UserPermissions.userManagerReadAccess.contains(name)))
            return true;

        // Self access requires the object's id to equal the session user id, so an object without
        // an id never gets it.
        if ((mxObject.getId() != null)
                && (mxObject.getId().equals(context.getSession().getUserId()))
                && (UserPermissions.selfReadAccess.contains(name)))
            return true;

        return false;
    }

    private boolean getUserRoleMemberReadAccess(IContext context){
        //Column Name is of UserRole as well as Role has this attribute
        String value = (String) mxObject.getValue(context.createSudoClone(), "Name");
        // Only roles the session holds or may grant are visible, and then only their Name and
        // Description members; every other UserRole member is unreadable.
        if (context.getSession().getUserRolesNames().contains(value)
                || context.getSession().getGrantableRoleNames().contains(value)){
            return name.equals("Name") || name.equals("Description");
        }
        return false;
    }

    @Override
    public final void setWriteAccess(IContext context, boolean allowed){
        if (hasWriteAccess != null)
            throw new SecurityRuntimeException(
                    "Changing Object Member access control is not allowed.");

        overrideWriteAccess(context, allowed);
    }

    @Override
    public final void overrideWriteAccess(IContext context, boolean allowed){
        // Only user objects get computed write rights; unlike reads, UserRole members simply take
        // the allowed value.
        if ((mxObject.getMetaObject().isUser()) && (UserPermissions.allUserMembers.contains(name))){
            hasWriteAccess = getUserMemberWriteAccess(context);
        } else
            hasWriteAccess = allowed;
    }

    private boolean getUserMemberWriteAccess(IContext context){
        if ((mxObject.isManageableByCurrentUser(context))
                && (UserPermissions.userManagerWriteAccess.contains(name)))
            return true;

        if ((mxObject.getId() != null)
                && (mxObject.getId().equals(context.getSession().getUserId()))
                && (UserPermissions.selfWriteAccess.contains(name)))
            return true;

        return false;
    }

    protected void checkReadAccess(IContext context){
        if (!hasReadAccess(context))
            throw new SecurityRuntimeException(
                    "Read access denied for member '" + name + "' of object '" + 
                    mxObject.getType() + "'");
    }

    protected void checkWriteAccess(IContext context){
        if (!hasWriteAccess(context))
            throw new SecurityRuntimeException(
                    "Write access denied for member '" + name + "' of object '" + 
                    mxObject.getType() + "'");
    }

    @Override
    public LocalComponent getComponent(){
        return mxObject.getComponent();
    }

    private void checkAccessRetrieved(IContext context){
        // The null check runs under the lock of the parent object, so threads first touching
        // members of the same object are serialized while rights are loaded. hasWriteAccess relies
        // on this same retrieval having set the write right, since unboxing a null Boolean would
        // throw NullPointerException.
        synchronized (mxObject){
            if (hasReadAccess == null){
                getComponent().schemeManager().retrieveAndSetObjectAccess(context, mxObject);
            }
        }
    }

    @Override
    public boolean hasReadAccess(IContext context){
        // A sudo context passes every check and never loads rights; a null context takes the
        // normal path.
        if (context != null && context.isSudo())
            return true;

        checkAccessRetrieved(context);

        return hasReadAccess;
    }

    @Override
    public boolean hasWriteAccess(IContext context){
        if (context != null && context.isSudo())
            return true;

        checkAccessRetrieved(context);

        return hasWriteAccess;
    }

    @Override
    @SuppressWarnings("unchecked")
    public T getValue(IContext context){
        checkReadAccess(context);
        // A virtual member never returns the stored value: every read runs the action with the
        // parent object as input, and any exception is wrapped in a CoreRuntimeException.
        if (isVirtual()){
            if (getVirtualCaller() == null)
                throw new CoreRuntimeException("The action for the virtual primitive '" + name
                    + "' should not be null");

            try {
                return (T) getComponent().core().execute(context, virtualActionName, mxObject);
            } catch (Exception e) {
                throw new CoreRuntimeException("An error occurred while executing the action '" + virtualActionName + "'", e);
            }
        }
        return value;
    }

    // set is used for setting db values, not for using mutators. Such semantics
    // are realized by setValue.
    @Override
    public void setInitialValue(T value){
        // Loads a stored value: value and baseline become equal and state is left as it is, so a
        // freshly loaded member is not CHANGED.
        this.value = value;
        this.originalValue = value;
        this.memberValueState = (value == null || "".equals(value)) ? MemberValueState.NOT_SET : MemberValueState.SET;
    }

    @Override
    public void setValue(IContext context, T value){
        setValue(context, value, true);
    }

    /**
     * Sets the value of this member; validation of the value is only performed
     * when validate is true.
     */
    @Override
    public void setValue(IContext context, T value, boolean validate){
        // Order matters: rights are checked, virtual members rejected, then validation runs before
        // anything is stored, so a failed validation keeps the old value and state.
        checkWriteAccess(context);

        if (this.isVirtual()){
            throw new CoreRuntimeException(
                    "A virtual primitive cannot be assigned a value, as it represents an action");
        }

        // set value
        if (validate)
            new DataValidationUtil(mxObject.getComponent()).validateObjectMember(context, mxObject, this, value);
        
        this.value = value;
        // Null and "" give NOT_SET; any other value, including 0 or false, gives SET.
        this.memberValueState = (value == null || "".equals(value)) ? MemberValueState.NOT_SET : MemberValueState.SET;

        // set state
        this.state = MemberState.CHANGED;
    }

    @Override
    public void parseValueFromString(IContext context, String stringValue){
        parseValueFromString(context, stringValue, true);
    }

    @Override
    public void parseValueFromString(IContext context, String stringValue, boolean validate){
        // getValueFromString is supplied by each member type; the parsed value then follows the
        // same rights, virtual and validation rules as setValue.
        setValue(context, getValueFromString(stringValue), validate);
    }

    @Override
    public String parseValueToString(IContext context){
        T value = getValue(context);
        // Null is rendered as an empty string, so null and "" print alike.
        return value != null ? value.toString() : "";
    }

    /**
     * Attribute types can override to implement custom logic for initializing
     * the attribute from a string value; however default implementation is to
     * throw exception when this is called for types that regularly come
     * initialized.
     */
    @Override
    public void parseInitialValueFromString(String stringValue){
        throw new UnsupportedOperationException("Setting an initial value (" + stringValue + ") for member of type " + this.getClass().getSimpleName() + " is not supported");
    }

    @Override
    public String toString(){
        return "DravivoObjectMember";
    }

    @Override
    public String toString(IContext context){
        String valueType = "?";
        // valueType reads the field directly, while valueString goes through getValue, which
        // checks read access and runs the action for a virtual member.
        if (value != null){
            valueType = value.getClass().toString();
        }
        String valueString = parseValueToString(context);
        return this.getClass() + "<" + valueType + ">:: " + valueString;
    }

    // a virtual value represents an action which is executed at runtime.
    @Override
    public final boolean isVirtual(){
        return isVirtual;
    }

    @Override
    public final void setVirtual(boolean isVirtual){
        this.isVirtual = isVirtual;
        // Turning virtual mode on forces SET and UNCHANGED; turning it off leaves both states as
        // they were.
        if (isVirtual){
            memberValueState = MemberValueState.SET;
            state = MemberState.UNCHANGED;
        }
    }

    @Override
    public final String getVirtualCaller(){
        return virtualActionName;
    }

    @Override
    public void setVirtualCaller(String virtualActionName){
        this.virtualActionName = virtualActionName;
    }

    @Override
    public void setOriginalValue(){
        // Makes the current value the baseline that rollback returns to, and clears CHANGED.
        this.originalValue = value;
        this.state = MemberState.UNCHANGED;
    }

    //Subclasses must override in case of non copy behavior if necessary
    @Override
    public T getOriginalValue(IContext context){
        // The original value is guarded by the same read right as the current value.
        checkReadAccess(context);

        return originalValue;
    }

    @Override
    public final MemberState getState(){
        return state;
    }

    @Override
    public final MemberValueState getMemberValueState(IContext context){
        checkReadAccess(context);
        return memberValueState;
    }

    @Override
    public void setState(MemberState state){
        this.state = state;
    }

    @Override
    public void setMemberValueState(MemberValueState memberValueState){
        this.memberValueState = memberValueState;
    }

    @Override
    public String getName(){
        return name;
    }

    final protected IDravivoObject getMxObject(){
        return mxObject;
    }

    @Override
    public boolean equals(Object o){
        // Equality covers class, name, virtual settings, change state, current value and both
        // rights, the same fields hashCode uses; originalValue, memberValueState and the parent
        // object are left out.
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        DravivoObjectMemberImpl that = (DravivoObjectMemberImpl) o;

        if (isVirtual != that.isVirtual)
            return false;
        if (name != null ? !name.equals(that.name) : that.name != null)
            return false;
        if (state != that.state)
            return false;
        if (virtualActionName != null ? !virtualActionName.equals(that.virtualActionName) : that.virtualActionName != null)
            return false;
        if (value != null ? !value.equals(that.value) : that.value != null)
            return false;
        if (hasReadAccess != null ? !hasReadAccess.equals(that.hasReadAccess) : that.hasReadAccess != null)
            return false;
        if (hasWriteAccess != null ? !hasWriteAccess.equals(that.hasWriteAccess) : that.hasWriteAccess != null)
            return false;

        return true;
    }

    @Override
    public int hashCode(){
        int result = (name != null ? name.hashCode() : 0);
        result = 31 * result + (state != null ? state.hashCode() : 0);
        result = 31 * result + (isVirtual ? 1 : 0);
        result = 31 * result + (virtualActionName != null ? virtualActionName.hashCode() : 0);
        result = 31 * result + (value != null ? value.hashCode() : 0);
        result = 31 * result + (hasReadAccess != null ? hasReadAccess.hashCode() : 0);
        result = 31 * result + (hasWriteAccess != null ? hasWriteAccess.hashCode() : 0);
        return result;
    }

    @Override
    public DravivoObjectMemberImpl<T> clone() throws CloneNotSupportedException{
        // Object.clone copies fields shallowly, so the clone shares value, originalValue and the
        // parent reference with this member.
        final DravivoObjectMemberImpl clone = (DravivoObjectMemberImpl) super.clone();

        return clone;
    }

    @Override
    public void rollback(Context context){
        // Needs read and write access, but validation is skipped so data rules cannot reject the
        // restore; setValue marks the member CHANGED, which the next line undoes.
        setValue(context, getOriginalValue(context), false);
        state = MemberState.UNCHANGED;
    }
}
