package com.dravivo.core.objectmanagement;

import com.dravivo.core.CoreRuntimeException;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.core.conf.UserPermissions;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.IDravivoObjectMember;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;

/**
 * Base for a single named member of a Dravivo object. It holds the current and original value, the
 * change and value states, and the read and write access flags resolved once per member. A virtual
 * member has no stored value; it runs an action each time it is read.
 */
public abstract class DravivoObjectMemberImpl<T> implements DravivoObjectMember<T> {

	private static final long serialVersionUID = -191223711399876502L;

	/**
	 * The MxObject is transient, as the object is already serialized by the tree structure.
	 * Setting this property to transient will avoid recursion
	 */
	private transient DravivoObject mxObject;

	private String name;
	private IDravivoObjectMember.MemberState state = IDravivoObjectMember.MemberState.UNCHANGED;
	private IDravivoObjectMember.MemberValueState memberValueState = IDravivoObjectMember.MemberValueState.NOT_SET;
	private boolean isVirtual = false;
	private String virtualActionName;

	protected T value;
	protected T originalValue;

	/**
	 * A null here means access is not yet known. The hasReadAccess and hasWriteAccess methods fill
	 * it in on first use through the scheme manager. Once set, setReadAccess refuses to change it,
	 * while overrideReadAccess does not.
	 */
	Boolean hasReadAccess = null;
	Boolean hasWriteAccess = null;

	/** Constructor for a non-virtual member.
	 * 
	 * @param name the name of the member
	 */
	public DravivoObjectMemberImpl(String name) {
		// A non-virtual member never needs an action name, so null is passed.
		this(name, false, null);
	}

	/**
	 * Constructor for a fixed named member.
	 * 
	 * @param name the name of the member
	 * @param isVirtual true if this primitive should lookup a getter in the dravivo object
	 * @param getter the name of the getter to lookup in the dravivo object
	 */
	public DravivoObjectMemberImpl(String name, boolean isVirtual, String getter) {
		this.name = name;
		// A virtual member without an action could never be read, so it is rejected here rather
		// than on first read.
		if (isVirtual) {
			if (getter == null) {
				throw new IllegalArgumentException("The action for the virtual primitive '" + name + "' should not be null");
			}
			// This must run before setVirtualCaller, because setVirtual forces the value state to
			// SET and the state to UNCHANGED.
			this.setVirtual(true);
			this.setVirtualCaller(getter);
		}
	}

	public DravivoObjectMemberImpl(IMetaPrimitive metaObject) {
		this(metaObject.getName(), metaObject.isVirtual(), metaObject.getVirtualActionName());
	}

	@Override
	public void setParentObject(DravivoObject guid) {
		mxObject = guid;
	}

	/**
	 * Sets the read access of this object member.
	 * Normal read access can only be set once.
	 */
	@Override
	public final void setReadAccess(IContext context, boolean read) {
		// Any non-null value, including false, counts as already decided, so a denied member
		// cannot later be granted through this method.
		if (hasReadAccess != null) {
			/**
			 * Changing Object Member access control is not allowed.
			 * This method can only be called once.
			 */
			throw new SecurityRuntimeException("Changing Object Member access control is not allowed.");
		}
		overrideReadAccess(context, read);
	}

	@Override
	/**
	 * Overrides read access of this object member.
	 * Can be used on user objects when given permissions are not applicable
	 */
	public final void overrideReadAccess(IContext context, boolean read) {
		// On user objects the given flag is ignored for members listed in UserPermissions. Access
		// then depends on whether the caller manages this user or is this user. On System.UserRole
		// objects it depends on the roles the caller holds or may grant.
		if (mxObject.getMetaObject().isUser() && UserPermissions.allUserMembers.contains(name)) {
			hasReadAccess = getUserMemberReadAccess(context);
		} else if (mxObject.getType().equals("System.UserRole")) {
			hasReadAccess = getUserRoleMemberReadAccess(context);
		} else {
			hasReadAccess = read;
		}
	}

	private boolean getUserMemberReadAccess(IContext context) {
		if (mxObject.isManageableByCurrentUser(context) && UserPermissions.userManagerReadAccess.contains(name)) {
			// user has userManager access
			return true;
		}
		// A new, unsaved object has no id and so never gets self access.
		if (mxObject.getId() != null && mxObject.getId().equals(context.getSession().getUser().getDravivoObject().getId())
				&& UserPermissions.selfReadAccess.contains(name)) {
			// user has self access
			return true;
		}
		return false;
	}

	private boolean getUserRoleMemberReadAccess(IContext context) {
		// The role name is read with a sudo clone. A plain read would trigger this same access
		// check on an object whose access is still being decided.
		String currentRole = (String) mxObject.getValue(context.createSudoClone(), "Name");
		if (context.getSession().getUserRolesNames().contains(currentRole) || context.getSession().getGrantableRoleNames().contains(currentRole)) {
			// for roles the user has or may grant, only the name and description are readable
			if (name.equals("Name") || name.equals("Description")) {
				return true;
			}
		}
		return false;
	}

	@Override
	/**
	 * Sets the write access of this object member. 
	 * Normal write access can only be set once.
	 */
	public final void setWriteAccess(IContext context, boolean write) {
		if (hasWriteAccess != null) {
			/**
			 * Changing Object Member access control is not allowed.
			 * This method can only be called once.
			 */
			throw new SecurityRuntimeException("Changing Object Member access control is not allowed.");
		}
		overrideWriteAccess(context, write);
	}

	/**
	 * Overrides write access of this object member.
	 * Can be used on user objects when given permissions are not applicable
	 */
	@Override
	public final void overrideWriteAccess(IContext context, boolean write) {
		// Unlike read access, System.UserRole gets no special case for write, so its members take
		// the given flag.
		if (mxObject.getMetaObject().isUser() && UserPermissions.allUserMembers.contains(name)) {
			hasWriteAccess = getUserMemberWriteAccess(context);
		} else {
			hasWriteAccess = write;
		}
	}

	private boolean getUserMemberWriteAccess(IContext context) {
		if (mxObject.isManageableByCurrentUser(context) && UserPermissions.userManagerWriteAccess.contains(name)) {
			// user has userManager access
			return true;
		}
		if (mxObject.getId() != null && mxObject.getId().equals(context.getSession().getUser().getDravivoObject().getId())
				&& UserPermissions.selfWriteAccess.contains(name)) {
			// user has self access
			return true;
		}
		return false;
	}

	protected void checkReadAccess(IContext context) {
		if(!hasReadAccess(context)) {
			throw new SecurityRuntimeException("Read access denied for member '" + name + "' of object '" + mxObject.getType() + "'");
		}
	}

	protected void checkWriteAccess(IContext context) {
		if(!hasWriteAccess(context)) {
			throw new SecurityRuntimeException("Write access denied for member '" + name + "' of object '" + mxObject.getType() + "'");
		}
	}

	@Override
	public LocalComponent getComponent() {
		return mxObject.getComponent();
	}

	private void checkAccessRetrieved(IContext context) {
		// Locking on the parent object makes concurrent first reads of any of its members trigger
		// one retrieval instead of several.
		synchronized (mxObject) {
			if (hasReadAccess == null) {
				// also sets the write access while in here
				getComponent().schemeManager().retrieveAndSetObjectAccess(context, mxObject);
				// NB when returning here, "hasReadAccess" may still be null!
			}
		}
	}

	@Override
	public boolean hasReadAccess(IContext context) {
		// A sudo context bypasses the flags entirely and never triggers retrieval.
		if (context != null && context.isSudo()) {
			return true;
		}
		checkAccessRetrieved(context);
		// This throws a NullPointerException if the retrieval left the flag unset, as the note in
		// checkAccessRetrieved warns.
		return hasReadAccess.booleanValue();
	}

	@Override
	public boolean hasWriteAccess(IContext context) {
		if (context != null && context.isSudo()) {
			return true;
		}
		checkAccessRetrieved(context);
		return hasWriteAccess.booleanValue();
	}

	@Override
	public T getValue(IContext context) {
		checkReadAccess(context);
		Object genericValue = null;
		if(isVirtual()) {
			if (getVirtualCaller() == null) {
				throw new CoreRuntimeException("The action for the virtual primitive '" + name + "' should not be null");
			}
			try {
				// The action receives the parent object and its result is cast to T without a
				// check. A mismatched return type fails at the caller, not here.
				genericValue = getComponent().core().execute(context, virtualActionName, mxObject);
			} catch (Exception e) {
				throw new CoreRuntimeException("An error occurred while executing the action '" + virtualActionName + "'", e);
			}
		} else {
			genericValue = value;
		}
		return (T)genericValue;
	}
	
	@Override
	public void setInitialValue(T value) {
		this.value = value;
		this.originalValue = value;		
		// Both null and the empty string count as NOT_SET. For example, "" gives NOT_SET and "a"
		// gives SET.
		this.memberValueState = (value != null && !"".equals(value)) ? IDravivoObjectMember.MemberValueState.SET : IDravivoObjectMember.MemberValueState.NOT_SET;
	}

	@Override
	public void setValue(IContext context, T newValue) {
		setValue(context, newValue, true);
	} 
	
	@Override
	public void setValue(IContext context, T newValue, boolean validate) {
		// Access is checked before the virtual test, so a caller without write access gets a
		// security error even on a virtual member.
		checkWriteAccess(context);
		if (isVirtual()) {
			throw new CoreRuntimeException("A virtual primitive cannot be assigned a value, as it represents an action");
		}
		if (validate) {
			DataValidationUtil validator = new DataValidationUtil(mxObject.getComponent());
			validator.validateObjectMember(context, mxObject, this, newValue);
		}
		this.value = newValue;
		this.memberValueState = (newValue != null && !"".equals(newValue)) ? IDravivoObjectMember.MemberValueState.SET : IDravivoObjectMember.MemberValueState.NOT_SET;
		// The state is marked CHANGED even when the new value equals the old one.
		this.state = IDravivoObjectMember.MemberState.CHANGED;
	}

	@Override
	public void parseValueFromString(IContext context, String newValue) {
		parseValueFromString(context, newValue, true);
	}
	
	@Override
	public void parseValueFromString(IContext context, String newValue, boolean validate) {
		setValue(context, getValueFromString(newValue), validate);
	}

	@Override
	public String parseValueToString(IContext context) {
		Object member = getValue(context);
		return member != null ? member.toString() : "";
	}

	@Override
	public void parseInitialValueFromString(String newValue) {
		throw new UnsupportedOperationException("Setting an initial value (" + newValue + ") for member of type " + this.getClass().getSimpleName() + " is not supported");
	}

	@Override
	public String toString() {
		return "DravivoObjectMember";
	}
	
	@Override
	public String toString(IContext context) {
		String vt = "?";
		
		if (value != null) {
			vt = value.getClass().toString();
		}
		
		String parsed = parseValueToString(context);
		
		return this.getClass() + "<" + vt + ">:: " + parsed;
	}

	@Override
	public final boolean isVirtual() {
		return isVirtual;
	}

	@Override
	public final void setVirtual(boolean isVirtual) {
		this.isVirtual = isVirtual;
		if (isVirtual) {
			memberValueState = IDravivoObjectMember.MemberValueState.SET;
			state = IDravivoObjectMember.MemberState.UNCHANGED;
		}
	}

	@Override
	public final String getVirtualCaller() {
		return virtualActionName;
	}

	@Override
	public void setVirtualCaller(String action) {
		this.virtualActionName = action;
	}

	@Override
	public void setOriginalValue() {
		this.originalValue = value;
	}

	@Override
	public T getOriginalValue(IContext context) {
		checkReadAccess(context);
		return originalValue;
	}

	@Override
	public final IDravivoObjectMember.MemberState getState() {
		return state;
	}

	@Override
	public final IDravivoObjectMember.MemberValueState getMemberValueState(IContext context) {		
		checkReadAccess(context);
		return memberValueState;
	}

	@Override
	public void setState(IDravivoObjectMember.MemberState state) {
		this.state = state;
	}

	@Override
	public void setMemberValueState(IDravivoObjectMember.MemberValueState memberValueState) {
		this.memberValueState = memberValueState;
	}

	@Override
	public String getName() {
		return name;
	}

	protected final IDravivoObject getMxObject() {
		return mxObject;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// Comparing the exact class keeps members of different subclasses unequal even when their
		// name and value match. The parent object, originalValue and memberValueState are not
		// compared.
		if (o == null || getClass() != o.getClass()) return false;

		DravivoObjectMemberImpl that = (DravivoObjectMemberImpl) o;

		if (isVirtual != that.isVirtual) return false;
		if (name != null ? !name.equals(that.name) : that.name != null) return false;
		if (state != that.state) return false;
		if (virtualActionName != null ? !virtualActionName.equals(that.virtualActionName) : that.virtualActionName != null) return false;
		if (value != null ? !value.equals(that.value) : that.value != null) return false;
		if (hasReadAccess != null ? !hasReadAccess.equals(that.hasReadAccess) : that.hasReadAccess != null) return false;
		return hasWriteAccess != null ? hasWriteAccess.equals(that.hasWriteAccess) : that.hasWriteAccess == null;

	}

	@Override
	public int hashCode() {
		int result = name != null ? name.hashCode() : 0;
		result = 31 * result + (state != null ? state.hashCode() : 0);
		result = 31 * result + (isVirtual ? 1 : 0);
		result = 31 * result + (virtualActionName != null ? virtualActionName.hashCode() : 0);
		result = 31 * result + (value != null ? value.hashCode() : 0);
		result = 31 * result + (hasReadAccess != null ? hasReadAccess.hashCode() : 0);
		result = 31 * result + (hasWriteAccess != null ? hasWriteAccess.hashCode() : 0);
		return result;
	}

	@Override
	public DravivoObjectMemberImpl<T>  clone() throws CloneNotSupportedException {
		// This is a shallow copy. The value and the parent reference are shared with the original.
		return (DravivoObjectMemberImpl)super.clone();
	}

	/**
	 * Puts the original value back and marks the member unchanged.
	 */
	public void rollback(IContext context) {
		setValue(context, getOriginalValue(context), false);
		state = IDravivoObjectMember.MemberState.UNCHANGED;
	}
}
