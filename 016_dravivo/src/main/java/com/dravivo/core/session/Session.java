/*
 * Base class for a session. It holds the session id, the time of last activity, a time zone, the
 * user agent and an interactive flag, and it builds the execution contexts that run on the
 * session's behalf. System sessions get elevated contexts and other sessions get plain ones.
 * Teardown goes through a SessionDestroyer created in the constructor from the same component, id
 * and system flag. Equality and hashing use only the id, and the mutable fields are volatile, so a
 * write from one thread is seen by other threads without locking.
 */
package com.dravivo.core.session;

import com.dravivo.core.action.Context;
import com.dravivo.core.action.ContextImpl;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.core.CoreException;
import com.dravivo.core.ICore;
import com.dravivo.logging.ILogNode;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.ISession;
import com.dravivo.util.timezone.TimeZoneUtil;

import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

public abstract class Session implements ISession
{
	protected final UUID sessionId;
	
	/**
	 * Set when the session is constructed and replaced on each keepAlive call.
	 */
	protected volatile Date lastActive = new Date();
	/**
	 * Stays null until one of the setTimeZone overloads runs, so getTimeZone can return null
	 * before then.
	 */
	private volatile TimeZone timeZone = null;
	
	private volatile String userAgent; 
	
	protected final ILogNode logger;
	protected final ICore core;
	protected final LocalComponent component;
	private volatile boolean isInteractive = true;
	protected final SessionDestroyer sessionDestroyer;
	
	protected volatile IDravivoObject sessionObject = null;

	protected Session(LocalComponent component, UUID id, boolean isSystem)
	{
		this.component = component;
		this.core = component.core();
		this.sessionId = id;
		logger = core.getLogger("Core");
		// The system flag is kept only in the destroyer, which uses it to skip deleting
		// autocommitted objects.
		sessionDestroyer = new SessionDestroyer(component, id, isSystem);
	}
	
	public LocalComponent getComponent()
	{
		return component;
	}
	
	@Override
	public UUID getId()
	{
		return sessionId;
	}

	@Override
	public Context createContext()
	{
		if (this.isSystemSession())
			return createSudoContext();
		
		return new ContextImpl(this);
	}
	
	@Override
	public Context createContext(IContext.ExecutionType executionType)
	{
		// Unlike the no-argument overload, this one always uses the three-argument constructor and
		// passes the system status as the elevation flag.
		return new ContextImpl(this, this.isSystemSession(), executionType);
	}
	
	public Context createSudoContext()
	{
		return new ContextImpl(this, true);
	}
	
	public Context createSudoContext(IContext.ExecutionType executionType)
	{
		return new ContextImpl(this, true, executionType);
	}
	
	@Override
	public abstract Language getLanguage();
	
	public void keepAlive() throws CoreException
	{
		lastActive = new Date();
	}

	public void setTimeZone(IDravivoObject timeZone)
	{
		// Reads the object's Code attribute through a sudo context and resolves it as a zone ID;
		// TimeZone.getTimeZone gives GMT for an ID it does not recognise.
		this.timeZone = TimeZone.getTimeZone((String)timeZone.getValue(createSudoContext(), "Code"));
	}

	@Override
	public TimeZone getTimeZone()
	{
		return timeZone;
	}
	
	public void setTimeZone(Integer offset)
	{
		// The offset is unboxed in calculateTimeZone, so it must not be null.
		this.timeZone = calculateTimeZone(offset);
	}
	
	/**
	 * The offset is in minutes with the sign reversed from UTC, so a browser-style offset of -120
	 * gives a raw offset of +7,200,000 ms. The ID is built from the rounded hour count: -120 gives
	 * gmtOffset -2 and "Etc/GMT-2" (Etc/GMT IDs carry the inverted sign, so this names UTC+2).
	 */
	private static TimeZone calculateTimeZone(Integer offset)
	{
		TimeZone utcTimeZone = TimeZoneUtil.getUTCTimeZone();
		utcTimeZone.setRawOffset((offset * -1) * 60 *1000); //offset is given as minutes, while the timezone offset is given in milliseconds
		// Half hours round away from zero. An offset of -330 gives 5.5, which rounds to 6 and is
		// negated to -6, so the ID reads Etc/GMT-6 while the raw offset stays 19,800,000 ms.
		int gmtOffset = -Math.round(((offset/(float)60))*-1); 
		// Zero and positive counts get an explicit plus: offset 60 gives gmtOffset 1 and
		// Etc/GMT+1, and offset 0 gives Etc/GMT+0.
		String gmtOfset = (gmtOffset < 0) ? gmtOffset+"" : "+"+gmtOffset;
		utcTimeZone.setID("Etc/GMT" + gmtOfset);
		return utcTimeZone;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((getId() == null) ? 0 : getId().hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// An instance of any subclass with the same id counts as equal, whatever its concrete
		// class.
		if (!(obj instanceof Session))
			return false;
		Session other = (Session) obj;
		if (getId() == null)
		{
			if (other.getId() != null)
				return false;
		}
		else if (!getId().equals(other.getId()))
			return false;
		return true;
	}
	
	@Override
	public String toString()
	{
		return "Session [" + this.sessionId + "]";
	}
	
	public Date getLastActive() 
	{
		return lastActive;
	}

	public void setUserAgent(String userAgent) 
	{
		this.userAgent = userAgent;
	}

	public String getUserAgent() 
	{
		return this.userAgent;
	}

	public void setInteractive(boolean isInteractive) {
		this.isInteractive = isInteractive;
	}

	public boolean isInteractive() 
	{
		return this.isInteractive;
	}
	
	public void destroy(){
		// The destroyer guards itself, so calling this again after a completed destroy does
		// nothing.
		getSessionDestroyer().destroy();
	}
	
	public SessionDestroyer getSessionDestroyer(){
		return this.sessionDestroyer;
	}

	protected abstract String sessionName();
	public abstract String getReadOnlyHashKey();

	@Override
	public IDravivoObject getDravivoObject()
	{
		return sessionObject;
	}
	
	
}
