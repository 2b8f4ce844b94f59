/*
 * Defines the SMTP settings that the mail calls read: port, host, user name and password, the SSL
 * flag, the server identity check and the from and reply-to addresses. Each value has a reader and
 * a deprecated setter, except checkServerIdentity, which can only be read.
 */
package com.dravivo.modules.email.interfaces;

/**
 * Default interface for SMTP configuration objects.
 */
@Deprecated
public interface ISMTPConfiguration
{
	public abstract boolean useSSLSMTP();

	@Deprecated
	public abstract void setUseSSLSMTP(boolean sslsmtp);

	public abstract int getSMTPPort();

	@Deprecated
	public abstract void setSMTPPort(int smtpPort);

	public abstract String getSMTPHost();

	@Deprecated
	public abstract void setSMTPHost(String smtpHost);

	public abstract String getUserName();

	@Deprecated
	public abstract void setUserName(String userName);

	public abstract String getUserPass();

	@Deprecated
	public abstract void setUserPass(String userPass);

	public abstract String getFromAddress();

	@Deprecated
	public abstract void setFromAddress(String fromAddress);

	public abstract String getReplyToAddress();

	@Deprecated
	public abstract void setReplyToAddress(String replyToAddress);

	/**
	 * SMTPConfiguration returns false here unless its eight-argument constructor sets it.
	 */
	public abstract boolean checkServerIdentity();
	
}
