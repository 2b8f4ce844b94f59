/*
 * Keeps a string member in hashed form. Plain input is checked by PasswordStrengthVerifier, hashed
 * through HashInfo, and the hashed text is what the parent member stores. The HashInfo is kept
 * beside it for verifyValue and getUnhashedValue. setInitialHash and setHash take an existing hash
 * and skip the strength check. Every setter is synchronized, so the stored hash and hashInfo
 * change together.
 */
package com.dravivo.core.objectmanagement.member;

import com.dravivo.core.objectmanagement.DravivoObjectMemberImpl;
import com.dravivo.core.session.SystemSession;
import com.dravivo.systemwideinterfaces.core.IContext;

public class DravivoHashString extends DravivoObjectMemberImpl<String> {

	private static final long serialVersionUID = 7466542668786927793L;

	private HashInfo hashInfo;

	public DravivoHashString(String value) {
		super(value);
	}

	public DravivoHashString(String value, boolean isusercontent, String propertyName) {
		super(value, isusercontent, propertyName);
	}

	@Override
	public synchronized void setInitialValue(String unhashedValue) {
		// A short-lived system session supplies the context for the strength check, and
		// try-with-resources closes it.
		try (SystemSession tempSession = getComponent().sessionManager().createSystemSession(getComponent())) {

			PasswordStrengthVerifier verifier = new PasswordStrengthVerifier(getComponent(), getMxObject(),
					this.getName());
			verifier.verify(unhashedValue, tempSession.createContext());

			HashInfo tempHashInfo = HashInfo.getInstanceByUnhashedValue(getComponent().configuration(), unhashedValue);
			super.setInitialValue(tempHashInfo.hashedValue);
			// hashInfo is assigned only after the parent accepts the hash, so a failed check or
			// set leaves the old state in place.
			this.hashInfo = tempHashInfo;
		}
	}

	@Override
	public synchronized void setValue(IContext context, String unhashedValue) {
		this.setValue(context, unhashedValue, true);
	}

	@Override
	public synchronized void setValue(IContext context, String unhashedValue, boolean validateRequired) {
		checkWriteAccess(context);
		
		PasswordStrengthVerifier verifier = new PasswordStrengthVerifier(getComponent(), getMxObject(),
				this.getName());
		verifier.verify(unhashedValue, context);

		HashInfo prevValue = this.hashInfo;
		// hashInfo is swapped in before the parent call, and the catch below puts the previous one
		// back if that call throws.
		this.hashInfo = HashInfo.getInstanceByUnhashedValue(getComponent().core().getConfiguration(), unhashedValue);
		
		try{
			super.setValue(context, this.hashInfo.hashedValue, validateRequired);
		} catch (RuntimeException e) {
			// restore the previous hash when the new value could not be set
			this.hashInfo = prevValue;
			throw e;
		}
	}

	public synchronized void setInitialHash(String hashedValue) {
		HashInfo tempHashInfo = HashInfo.getInstanceByHashedValue(hashedValue);
		super.setInitialValue(tempHashInfo.hashedValue);
		this.hashInfo = tempHashInfo;
	}

	public synchronized void setHash(IContext context, String hashedValue) {
		checkWriteAccess(context);
		HashInfo tempHashInfo = HashInfo.getInstanceByHashedValue(hashedValue);
		// Required-field validation is always off when an existing hash is stored.
		super.setValue(context, tempHashInfo.hashedValue, false);
		this.hashInfo = tempHashInfo;
	}

	public synchronized boolean verifyValue(IContext context, String unhashedValue) {
		checkReadAccess(context);
		// A null or empty input, or a member with no hash yet, yields false without calling
		// verify.
		return (hashInfo != null && unhashedValue != null && unhashedValue.isEmpty() == false)
				? hashInfo.verify(unhashedValue)
				: false;
	}

	@Override
	public String getValueFromString(String stringValue) {
		if (stringValue == null) {
			throw new IllegalArgumentException("Hash string value should not be null");
		}
		// Any non-null string is returned as is, without hashing.
		return stringValue;
	}

	public String getUnhashedValue(IContext c) {
		this.checkReadAccess(c);
		// Returns null before any value has been set.
		return hashInfo == null ? null : hashInfo.unhashedValue;
	}
}
