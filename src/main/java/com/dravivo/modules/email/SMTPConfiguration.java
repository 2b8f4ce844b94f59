package com.dravivo.modules.email;

import com.dravivo.modules.email.interfaces.ISMTPConfiguration;

/**
 * Bean for storing and retrieving SMTP configuration.
 */
@Deprecated
public class SMTPConfiguration implements ISMTPConfiguration
{
	/**
	 * Fields are mutable through the deprecated setters, so an instance shared between threads or
	 * callers can change between sends.
	 */
	private int smtpPort;
	private String smtpHost;
	private String userName;
	private String userPass;
	private boolean useSSLSMTP;
	/**
	 * Left at the Java default of false by the no-argument constructor, which does not assign it.
	 */
	private boolean checkServerIdentity;
	private String fromAddress;
	private String replyToAddress;
	
	/**
	 * Creates an SMTPConfiguration with no parameters. Sets port 25, SSL off, and empty host, user name, password and addresses.
	 */
	public SMTPConfiguration()
	{
		// Defaults are empty strings rather than null, so getters on a default instance never
		// return null until a setter or the full constructor stores one.
		this.useSSLSMTP = false;
		// Port 25 is the conventional unencrypted SMTP port, matching SSL being off by default.
		this.smtpPort = 25;
		this.smtpHost = "";
		this.userName = "";
		this.userPass = "";
		this.fromAddress = "";
		this.replyToAddress = "";
	}

	/**
	 * Creates an SMTPConfiguration object with the specified parameters. Hostname verification is not used.
	 * 
	 * @param smtpPort the SMTP port to use for this mail server connection. Most servers use 25 for unencrypted mail, or 587
	 *            for encrypted mail.
	 * @param smtpHost the SMTP host to use for mail communication.
	 * @param userName the name of the user to authenticate as using the SMTP connection.
	 * @param userPass the user password to authenticate with using the SMTP connection.
	 * @param useSSLSMTP true if the SSLSMTP should be enabled.
	 * @param fromAddress the 'from' email address.
	 * @param replyToAddress the 'reply-to' email address.
	 */
	public SMTPConfiguration(int smtpPort, String smtpHost, String userName, String userPass, boolean useSSLSMTP, String fromAddress, String replyToAddress)
	{
		// Delegates with checkServerIdentity fixed to false, so instances built with this
		// constructor never compare the host against the server certificate.
		this(smtpPort, smtpHost, userName, userPass, useSSLSMTP, false, fromAddress, replyToAddress);
	}

	/**
	 * Creates an SMTPConfiguration object with the specified parameters, including whether or not to check the hostname
	 * against the hostname of the SMTP server's certificate.
	 * 
	 * @param smtpPort the SMTP port to use for this mail server connection. Most servers use 25 for unencrypted mail, or 587
	 *            for encrypted mail.
	 * @param smtpHost the SMTP host to use for mail communication.
	 * @param userName the name of the user to authenticate as using the SMTP connection.
	 * @param userPass the user password to authenticate with using the SMTP connection.
	 * @param useSSLSMTP true if the SSLSMTP should be enabled.
	 * @param checkServerIdentity whether or not to check the hostname of this {@code SMTPConfiguration} ({@code smtpHost})
	 *            against the hostname of the SMTP server's certificate.
	 * @param fromAddress the 'from' email address.
	 * @param replyToAddress the 'reply-to' email address.
	 */
	public SMTPConfiguration(int smtpPort, String smtpHost, String userName, String userPass, boolean useSSLSMTP, boolean checkServerIdentity, String fromAddress, String replyToAddress)
	{
		// Values are stored as given with no null or range check; a null host or a port outside 0
		// to 65535 is kept as is.
		this.smtpPort = smtpPort;
		this.smtpHost = smtpHost;
		this.userName = userName;
		this.userPass = userPass;
		this.useSSLSMTP = useSSLSMTP;
		this.checkServerIdentity = checkServerIdentity;
		this.fromAddress = fromAddress;
		this.replyToAddress = replyToAddress;
	}

	/* (non-Javadoc)
	 * @see com.dravivo.modules.email.interfaces.ISMTPConfiguration#useSSLSMTP()
	 */
	@Override
	public boolean useSSLSMTP() 
	{
		return this.useSSLSMTP;
	}
	
	/* (non-Javadoc)
	 * @see com.dravivo.modules.email.interfaces.ISMTPConfiguration#setUseSSLSMTP(boolean)
	 */
	@Override
	@Deprecated
	public void setUseSSLSMTP(boolean sslsmtp) 
	{
		this.useSSLSMTP = sslsmtp;
	}

	/* (non-Javadoc)
	 * @see com.dravivo.modules.email.interfaces.ISMTPConfiguration#getSMTPPort()
	 */
	@Override
	public int getSMTPPort() 
	{
		return smtpPort;
	}

	/* (non-Javadoc)
	 * @see com.dravivo.modules.email.interfaces.ISMTPConfiguration#setSMTPPort(int)
	 */
	@Override
	@Deprecated
	public void setSMTPPort(int smtpPort) 
	{
		this.smtpPort = smtpPort;
	}

	/* (non-Javadoc)
	 * @see com.dravivo.modules.email.interfaces.ISMTPConfiguration#getSMTPHost()
	 */
	@Override
	public String getSMTPHost() 
	{
		return smtpHost;
	}

	/* (non-Javadoc)
	 * @see com.dravivo.modules.email.interfaces.ISMTPConfiguration#setSMTPHost(java.lang.String)
	 */
	@Override
	@Deprecated
	public void setSMTPHost(String smtpHost) 
	{
		this.smtpHost = smtpHost;
	}

	/* (non-Javadoc)
	 * @see com.dravivo.modules.email.interfaces.ISMTPConfiguration#getUserName()
	 */
	@Override
	public String getUserName() 
	{
		return userName;
	}

	/* (non-Javadoc)
	 * @see com.dravivo.modules.email.interfaces.ISMTPConfiguration#setUserName(java.lang.String)
	 */
	@Override
	@Deprecated
	public void setUserName(String userName) 
	{
		this.userName = userName;
	}

	/* (non-Javadoc)
	 * @see com.dravivo.modules.email.interfaces.ISMTPConfiguration#getUserPass()
	 */
	@Override
	public String getUserPass() 
	{
		return userPass;
	}

	/* (non-Javadoc)
	 * @see com.dravivo.modules.email.interfaces.ISMTPConfiguration#setUserPass(java.lang.String)
	 */
	@Override
	@Deprecated
	public void setUserPass(String userPass) 
	{
		this.userPass = userPass;
	}

	/* (non-Javadoc)
	 * @see com.dravivo.modules.email.interfaces.ISMTPConfiguration#getFromAddress()
	 */
	@Override
	public String getFromAddress() 
	{
		return fromAddress;
	}

	/* (non-Javadoc)
	 * @see com.dravivo.modules.email.interfaces.ISMTPConfiguration#setFromAddress(java.lang.String)
	 */
	@Override
	@Deprecated
	public void setFromAddress(String fromAddress) 
	{
		this.fromAddress = fromAddress;
	}

	/* (non-Javadoc)
	 * @see com.dravivo.modules.email.interfaces.ISMTPConfiguration#getReplyToAddress()
	 */
	@Override
	public String getReplyToAddress() 
	{
		return replyToAddress;
	}

	/* (non-Javadoc)
	 * @see com.dravivo.modules.email.interfaces.ISMTPConfiguration#setReplyToAddress(java.lang.String)
	 */
	@Override
	@Deprecated
	public void setReplyToAddress(String replyToAddress) 
	{
		this.replyToAddress = replyToAddress;
	}

	/**
	 * Has no setter on this class or the interface, so the value fixed at construction never
	 * changes.
	 */
	@Override
	public boolean checkServerIdentity()
	{
		return checkServerIdentity;
	}
	
}
