/*
 * Holds one user limit read from a license: which users it counts, how the amount is given and,
 * for a specified amount, the allowed number of users.
 */
package com.dravivo.core.util.license;

public class UserLimitation {
	public UserLimitation(LicenseUtil.UserLimitationType limitationType, LicenseUtil.UserAmountType amountType, int allowedUsers)
	{
		this(limitationType, amountType);
		this.allowedUsers = allowedUsers;
	}
	
	public UserLimitation(LicenseUtil.UserLimitationType limitationType, LicenseUtil.UserAmountType amountType)
	{
		this.limitationType = limitationType;
		this.amountType = amountType;
	}
	
	public LicenseUtil.UserLimitationType getUserLimitationType()
	{
		return this.limitationType;
	}

	public LicenseUtil.UserAmountType getAmountType()
	{
		return this.amountType;
	}

	public int getAllowedNumberOfUsers()
	{
		return this.allowedUsers;
	}

	private LicenseUtil.UserLimitationType limitationType;
	private LicenseUtil.UserAmountType amountType;
	/**
	 * Stays 0 when the two-argument constructor is used, which the license parser does for any
	 * amount type other than specified.
	 */
	private int allowedUsers;
}
