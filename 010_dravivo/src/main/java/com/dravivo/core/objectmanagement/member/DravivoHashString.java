package com.dravivo.core.objectmanagement.member;

import com.dravivo.core.objectmanagement.DravivoObjectMemberImpl;
import com.dravivo.systemwideinterfaces.core.IContext;

/**
 * Stores only the hash through the superclass. The unhashed value, when known, lives in hashInfo,
 * which stays null until one of the setters below runs.
 */
public class DravivoHashString extends DravivoObjectMemberImpl<String> {

	private static final long serialVersionUID = 7466542668786927793L;

	private HashInfo hashInfo;

	public DravivoHashString(String component) {
		super(component);
	}

	public DravivoHashString(String component, boolean readOnly, String name) {
		super(component, readOnly, name);
	}

	/**
	 * Just like setValue, but allows to set an initial
	 * value, without triggering an 'RW attribute' error
	 * 
	 * Should only be used internal
	 */
	@Override
	public synchronized void setInitialValue(String theValue) {
		// The strength check runs before hashing, so a rejected value leaves both the stored hash
		// and hashInfo untouched.
		new PasswordStrengthVerifier(this.getComponent(), this.getMxObject(), getName()).verify(theValue, getComponent().createSystemContext());
		HashInfo newHashedValue = HashInfo.getInstanceByUnhashedValue(getComponent().configuration(), theValue);
		super.setInitialValue(newHashedValue.hashedValue);
		this.hashInfo = newHashedValue;
	}

	/**
	 * Sets the unhashed value. Use with utmost care.
	 */
	@Override
	public synchronized void setValue(IContext context,	String value) {
		setValue(context, value, true);
	}

	/**
	 * Sets the unhashed value. Use with utmost care!
	 * @param value The unhashed value.
	 */
	@Override
	public synchronized void setValue(IContext context,	String value, boolean flush) {
		this.checkWriteAccess(context);
		new PasswordStrengthVerifier(this.getComponent(), this.getMxObject(), this.getName()).verify(value, context);
		
		// Keeps the old hashInfo so a failing superclass write can restore it. Without this,
		// hashInfo would no longer match the stored hash.
		HashInfo prevHash = this.hashInfo;
		this.hashInfo = HashInfo.getInstanceByUnhashedValue(getComponent().core().getConfiguration(), value);
		try{
			super.setValue(context, this.hashInfo.hashedValue, flush);
		} catch (RuntimeException e) {
			// when an error occurs revert to the previous hashInfo
			this.hashInfo = prevHash;
			throw e;
		}
	}

	/**
	 * Should only be used internal
	 */
	public synchronized void setInitialHash(String hash) {
		// A given hash gets no strength check, because the plain text is not known.
		HashInfo newHashedValue = HashInfo.getInstanceByHashedValue(hash);
		super.setInitialValue(newHashedValue.hashedValue);
		this.hashInfo = newHashedValue;
	}
	
	/**
	 * Sets a password hash. Use with utmost care.
	 */
	public synchronized void setHash(IContext context, String value) {
		this.checkWriteAccess(context);		
		HashInfo hashedValue = HashInfo.getInstanceByHashedValue(value);
		super.setValue(context, hashedValue.hashedValue, false);
		// hashInfo is assigned only after the write succeeds, so a failed write leaves it
		// unchanged.
		this.hashInfo = hashedValue;
	}


	/**
	 * Verifies an attempt
	 * @param input An unhashed value
	 * @return true, if the attempt matches the actual value.
	 */
	public synchronized boolean verifyValue(IContext context, String input) {
		this.checkReadAccess(context);
		// Null or empty input never matches, nor does any input before a value or hash is set.
		if (input == null || input.isEmpty() || this.hashInfo == null)
			return false;
		return this.hashInfo.verify(input);
	}
	
	
	@Override
	public String getValueFromString(String stringValue) {
		if (stringValue == null) {
			throw new IllegalArgumentException("Hash string value should not be null");
		}
		return stringValue;
	}
	
	/**
	 * Returns an unhashed value. Use with utmost care.
	 * @param context The context under which this operation will be performed
	 * @return The unhashed value or null if no value has been set
	 */
	public String getUnhashedValue(IContext context) {
		this.checkReadAccess(context);
		return this.hashInfo == null ? null : this.hashInfo.unhashedValue;
	}
}
