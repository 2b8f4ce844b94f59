/*
 * Declares a user session: its id, user and role names, language, time zone and user agent,
 * contexts, a free-form data map, and a lifecycle of keepAlive, destroy and isDestroyed. Objects
 * are retained as objects but released by identifier, and client roots and Java-action roots are
 * kept as separate identifier sets.
 */
package com.dravivo.systemwideinterfaces.core;

import com.dravivo.core.CoreException;
import com.dravivo.core.component.LocalComponent;

import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

public interface ISession{

	public UUID getId();

	@Deprecated
	public IContext getContext();

	public IContext createContext();

	public LocalComponent getComponent();

	public IUser getUser();

	public abstract ILanguage getLanguage();

	public abstract void keepAlive() throws CoreException;

	public abstract Set<String> getUserRolesNames();

	public abstract Set<String> getGrantableRoleNames();

	public abstract boolean isSystemSession();

	public abstract TimeZone getTimeZone();

	/**
	 * The setter takes an offset from GMT as an Integer, while the getter returns a TimeZone.
	 */
	public abstract void setTimeZone(Integer offsetFromGMT);

	public abstract String getUserAgent();

	public abstract void retain(IDravivoObject object);

	public abstract void release(IDravivoIdentifier identifier);

	public abstract void removeFromClientRoots(IDravivoIdentifier identifier);

	public abstract void addToClientRoots(IDravivoIdentifier identifier);

	public abstract Set<IDravivoIdentifier> getClientRoots();

	public abstract Set<IDravivoIdentifier> getJavaActionRoots();

	public abstract void setUserAgent(String userAgent);

	public abstract Map<String, Object> getData();

	public abstract boolean isInteractive();

	public abstract void destroy();

	public abstract boolean isDestroyed();
	
}
