package com.dravivo.systemwideinterfaces.core;

import com.dravivo.core.CoreException;

import java.util.Date;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

public interface ISession {
	
	public UUID getId(); 
	
	public IContext createContext();
	
	/**
	 * The no-argument overload leaves the execution type to the implementation.
	 */
	public IContext createContext(IContext.ExecutionType type);
	
	/**
	 * Gets the user that is associated with this session
	 * @param context
	 * @return
	 */
	public IUser getUser(IContext context);
	
	public String getUserName();
	
	public IDravivoIdentifier getUserId();
	
	/**
	 * Throws CoreException when the session cannot be kept alive.
	 */
	public void keepAlive() throws CoreException;
	
	/**
	 * Returns the roles of the user of this session
	 * @return
	 */
	public Set<String> getUserRolesNames();
	
	/**
	 * Returns the roles of the module roles that can be granted
	 * @return
	 */
	public Set<String> getGrantableRoleNames();
	
	/**
	 * Returns true if this session is running with permissions from the system, otherwise the session is running with permissions of the user represented by getUserName()
	 * @return
	 */
	public boolean isSystemSession();
	
	/**
	 * Returns the client's time zone
	 */
	public TimeZone getTimeZone();

	/**
	 * Sets the client's offset to GMT in minutes
	 */
	@Deprecated
	public void setTimeZone(Integer minutesToGMT);

	/**
	 * Sets the client's time zone. 
	 * @param timeZoneId A java timezone id
	 */
	@Deprecated
	public void setTimeZone(String timeZoneId);
	
	
	/**
	 * Returns the string that describes the user agent, this is the http header: 'User-Agent'
	 * @return The User-Agent string
	 */
	public String getUserAgent();
	
	/**
	 * Sets the User-Agent string of this session
	 * @param userAgent The User-Agent string
	 */
	@Deprecated
	public void setUserAgent(String userAgent);
	
	/**
	 * Returns whether this session has been initialized by a user interaction (e.g. a button click)
	 * @return
	 */
	public boolean isInteractive();
	
	/**
	 * The persisted object that backs this session.
	 */
	public IDravivoObject getDravivoObject();

	/**
	 * This value represents when the session was last used.
	 * @return The date of the last time the session was used
	 */
	public Date getLastActive();

	/**
	 * @return the Cross-Site Request Forgery (CSRF) token of this session
	 */
	public String getCsrfToken();
}
