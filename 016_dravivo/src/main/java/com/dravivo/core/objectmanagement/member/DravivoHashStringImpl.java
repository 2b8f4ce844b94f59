package com.dravivo.core.objectmanagement.member;

import com.dravivo.core.objectmanagement.DravivoObjectMemberImpl;
import com.dravivo.core.session.SessionFactory;
import com.dravivo.core.session.SystemSession;
import com.dravivo.core.objectmanagement.member.DravivoHashString;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;

import org.apache.commons.lang3.StringUtils;

public class DravivoHashStringImpl extends DravivoObjectMemberImpl<String> implements DravivoHashString
{
	private static final long serialVersionUID = 7466542668786927793L;
	private HashInfo hashInfo;
	private boolean isEmpty = true;

	public DravivoHashStringImpl(String memberName)
	{
		super(memberName);
	}

	public DravivoHashStringImpl(String memberName, boolean persistable, String memberValue)
	{
		super(memberName, persistable, memberValue);
	}

	public DravivoHashStringImpl(IMetaPrimitive metaPrimitive)
	{
		super(metaPrimitive);
	}

	@Override
	public synchronized void setInitialValue(String value)
	{
		try (SystemSession systemSession = SessionFactory.createSystemSession(getComponent()))
		{
			IContext context = systemSession.createContext();

			new PasswordStrengthVerifier(getComponent(), getMxObject(), getName()).verify(value, context);

			HashInfo tmpHashInfo = HashInfo.getInstanceByUnhashedValue(getComponent().configuration(), value);

			super.setInitialValue(tmpHashInfo.hashedValue);

			hashInfo = tmpHashInfo;
		}
	}

	@Override
	public synchronized void setValue(IContext context, String value)
	{
		setValue(context, value, true);
	}

	/**
	 * Sets value into storage and performs access check.
	 *
	 * @param value
	 *            Values set to the password are the "unhashed values", so the real password you wish to save as a password.
	 */
	@Override
	public synchronized void setValue(IContext context, String value, boolean checkPasswordStrengthAndUniqueness)
	{
		checkWriteAccess(context);
		if (checkPasswordStrengthAndUniqueness)
			new PasswordStrengthVerifier(getComponent(), getMxObject(), getName()).verify(value, context);

		HashInfo previousHashInfo = hashInfo;
		boolean previousIsEmpty = isEmpty;
		hashInfo = HashInfo.getInstanceByUnhashedValue(getComponent().core().getConfiguration(), value);

		try
		{
			isEmpty = StringUtils.isEmpty(value);
			super.setValue(context, hashInfo.hashedValue, checkPasswordStrengthAndUniqueness);
		}
		catch (RuntimeException e)
		{
			hashInfo = previousHashInfo;
			isEmpty = previousIsEmpty;
			throw e;
		}
	}

	/**
	 * Should be used with caution. No *algorithm type* verification is done on the init value you are setting, which may create a mismatch between the algorithm
	 * type of the set password and config-default one.
	 */
	public synchronized void setInitialHash(String hash)
	{
		HashInfo tmpHashInfo = HashInfo.getInstanceByHashedValue(hash);

		super.setInitialValue(tmpHashInfo.hashedValue);

		hashInfo = tmpHashInfo;
	}

	/**
	 * Should be used with caution. No *algorithm type* verification is done on the value you are setting, which may create a mismatch between the algorithm
	 * type of the set password and config-default one.
	 */
	public synchronized void setHash(IContext context, String hash)
	{
		checkWriteAccess(context);

		HashInfo tmpHashInfo = HashInfo.getInstanceByHashedValue(hash);

		super.setValue(context, tmpHashInfo.hashedValue, false);

		hashInfo = tmpHashInfo;
	}

	@Override
	public synchronized boolean verifyValue(IContext context, String value)
	{
		checkReadAccess(context);

		if (value == null || value.isEmpty() || hashInfo == null)
			return false;

		return hashInfo.verify(value);
	}

	@Override
	public String getValueFromString(String stringValue)
	{
		return stringValue;
	}

	public String getUnhashedValue(IContext context)
	{
		checkReadAccess(context);
		return hashInfo == null ? null : hashInfo.unhashedValue;
	}

	@Override
	public boolean isEmpty()
	{
		return isEmpty;
	}

	public void setIsEmpty(boolean isEmpty)
	{
		this.isEmpty = isEmpty;
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		if (!super.equals(o))
			return false;

		DravivoHashStringImpl that = (DravivoHashStringImpl) o;

		return isEmpty == that.isEmpty;
	}

	@Override
	public int hashCode()
	{
		return 31 * super.hashCode() + (isEmpty ? 1 : 0);
	}
}
