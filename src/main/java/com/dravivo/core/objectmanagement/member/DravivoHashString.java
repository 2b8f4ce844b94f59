/*
 * Keeps a hash of a secret string as the member's value, along with the HashInfo it came from and
 * whether the last plain value was empty. Plain values pass a password strength check and are
 * hashed before reaching the base setters. setInitialHash and setHash accept an already hashed
 * value as is, and verifyValue compares a candidate against the kept HashInfo. The setters and
 * verifyValue synchronize on the member, so hashInfo and the stored hash change together.
 */
package com.dravivo.core.objectmanagement.member;

import com.dravivo.core.objectmanagement.DravivoObjectMemberImpl;
import com.dravivo.core.session.SessionFactory;
import com.dravivo.core.session.SystemSession;
import com.dravivo.systemwideinterfaces.core.IContext;

import org.apache.commons.lang3.StringUtils;

public class DravivoHashString extends DravivoObjectMemberImpl<String> {
	private static final long serialVersionUID = 7466542668786927793L;
	
	/**
	 * Null until a value or hash is set; verifyValue returns false while it is null.
	 */
	private HashInfo hashInfo;
	/**
	 * True for a new member, and setInitialValue leaves it unchanged.
	 */
	private boolean isEmpty = true;
	
	public DravivoHashString(String name) {
		super(name);
	}
	
	public DravivoHashString(String name, boolean isVirtual, String actionName) {
		super(name, isVirtual, actionName);
	}
	
	@Override
	public synchronized void setInitialValue(String stringValue) {
		// A system session supplies the context for the strength check and is closed even if
		// verification or hashing throws. hashInfo is replaced only after the base setter
		// succeeds.
		try (SystemSession ss = SessionFactory.createSystemSession(this.getComponent())) {
			new PasswordStrengthVerifier(this.getComponent(), this.getMxObject(), this.getName())
				.verify(stringValue, ss.createContext());
			HashInfo hi = HashInfo.getInstanceByUnhashedValue(this.getComponent().configuration(), stringValue);
			super.setInitialValue(hi.hashedValue);
			hashInfo = hi;
		}
	}

	@Override
	public synchronized void setValue(IContext context, String value) {
		this.setValue(context, value, true);
	}
	
	@Override
	public synchronized void setValue(IContext context, String value, boolean checked) {
		this.checkWriteAccess(context);
		new PasswordStrengthVerifier(getComponent(), getMxObject(), getName())
			.verify(value, context);
		// The old hash info and emptiness are saved so a failure in the base setter, such as a
		// write or validation error, restores them. The new hashInfo is computed before the try,
		// so a hashing failure changes nothing.
		HashInfo oldHashInfo = this.hashInfo;
		boolean oldIsEmpty = isEmpty;
		this.hashInfo = HashInfo.getInstanceByUnhashedValue(this.getComponent().core().getConfiguration(), value);
		try {	
			isEmpty = StringUtils.isEmpty(value);
			// The base setter repeats the write check and, when checked, validates the hashed text
			// rather than the plain one.
			super.setValue(context, this.hashInfo.hashedValue, checked);
		} catch (RuntimeException e) {
			this.hashInfo = oldHashInfo;
			isEmpty = oldIsEmpty;
			throw e;
		}
	}
	
	public synchronized void setInitialHash(String value) {
		// No strength check or hashing: the value is taken as an existing hash, and isEmpty is not
		// touched.
		HashInfo hi = HashInfo.getInstanceByHashedValue(value);
		super.setInitialValue(hi.hashedValue);
		hashInfo = hi;
	}
	
	public synchronized void setHash(IContext context, String value) {
		this.checkWriteAccess(context);
		HashInfo hi = HashInfo.getInstanceByHashedValue(value);
		// Passes checked as false, so the stored hash skips data validation.
		super.setValue(context, hi.hashedValue, false);
		hashInfo = hi;
	}
	
	public synchronized boolean verifyValue(IContext context, String value) {
		this.checkReadAccess(context);
		// Null or empty input, or a member whose value was never set, is rejected without a hash.
		if (value == null || value.isEmpty() || hashInfo == null) {
			return false;
		}
		return hashInfo.verify(value);
	}
	
	@Override
	public String getValueFromString(String value) {
		if (value == null) {
			throw new IllegalArgumentException("Hash string value should not be null");
		}
		return value;
	}
	
	/**
	 * Whether the last value set was empty; a hash alone (setInitialHash, setHash) does not tell,
	 * so it is restored with setIsEmpty.
	 */
	public boolean isEmpty() {
		return isEmpty;
	}

	public void setIsEmpty(boolean isEmpty) {
		this.isEmpty = isEmpty;
	}

	public String getUnhashedValue(IContext context) {
		this.checkReadAccess(context);
		return this.hashInfo == null ? null : this.hashInfo.unhashedValue;
	}
	
}
