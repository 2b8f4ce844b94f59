package com.dravivo.systemwideinterfaces.core;

import com.dravivo.core.CoreException;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.core.session.SessionDestroyer;

import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Sessions identify a user in the Dravivo Runtime <br/>
 * they hold information like who is the user assigned to the session.
 */
public interface ISession {

	/**
	 * @return returns session id (not to be mistaken for guid)
	 */
	UUID getId();

	/**
	 * @return returns default context object. Note that only a single context
	 *         should be used with a session.
	 */
	public IContext createContext();

	/**
	 * Create a IContext object for this session. Note that you can assign
	 * multiple context objects to one session. However, a context cannot
	 * reference multiple sessions.
	 * 
	 * @param type
	 *            execution type
	 * 
	 * @return context object
	 */
	IContext createContext(IContext.ExecutionType type);

	/**
	 * @return returns component this session is created in.
	 */
	LocalComponent getComponent();

	/**
	 * Check IUser.getSystemUser for system user
	 * 
	 * @return returns user assigned to session
	 */
	IUser getUser();

	/**
	 * @return returns language of session (can differ from user language)
	 */
	ILanguage getLanguage();

	/**
	 * Can be called to keep the session alive. If not called during a certain
	 * time, the session expires. Note that some interfaces (like a webservice)
	 * do not require this call, since they invalidate sessions upon close, or
	 * don't use sessions at all.
	 * 
	 * @throws CoreException
	 */
	void keepAlive() throws CoreException;

	/**
	 * While the user is an entity of a session, its role assignment might have
	 * changed after the last time the user was retrieved through a retrieve
	 * action (where the current set of roles is retrieved). In that case these
	 * roles might not be up to date, and make sure to retrieve them again.
	 * 
	 * @return The role names of the user, idependent of which context is used.
	 */
	Set<String> getUserRolesNames();

	/**
	 * If the sessions user has 'can grant' permissions, this set contains all
	 * role names that he can assign to other users.
	 * 
	 * @return A set of the role names that can be granted.
	 */
	Set<String> getGrantableRoleNames();

	/**
	 * @return true iff the session was instantiated for the system.
	 * 
	 */
	boolean isSystemSession();

	/**
	 * Retrieves the time zone associated with this session. 
	 * 
	 * @return the {@link TimeZone} for this session.
	 */
	TimeZone getTimeZone();
	
	/**
	 * Sets the time zone for this session, this time zone is used to format date and time attributes.
	 * 
	 * @param offsetInMinutes In minutes, the offset relative to GMT (-720 to 720)
	 */
	void setTimeZone(Integer offsetInMinutes);
	
	/**
	 * Retrieves the user-agent of the client associated with this session.
	 * 
	 * @return The user agent string of the client.
	 */
	String getUserAgent();
	
	/**
	 * Add 'object' to client roots. Invalidates all contexts and removes any
	 * programmer retained items of the session.
	 * 
	 * @param object
	 *            The object to retain.
	 */
	@Deprecated
	void retain(IDravivoObject object);

	/**
	 * Remove 'objectId' from client roots. You have to call this method
	 * yourself, the methods in this class do not call this method for you.
	 * <p>
	 * Only removes objects from the IContext if the context and the session
	 * have no references to it anymore. Any objects removed are no longer valid
	 * reference for all contexts of the session.
	 *
	 * @param objectId the id of the object to remove
	 */
	@Deprecated
	void release(IDravivoIdentifier objectId);

	/**
	 * Contexts may have trouble with context references. For example if you
	 * lookup something in a session (Session is subject to garbage collection)
	 * , there is the issue that something in context has a session reference.
	 * context.retain() is one way to manage this. There are certain use cases
	 * that are difficult to accommodate (for example system flows where the
	 * system is sometimes the starter of the flow and has a session object and
	 * sometimes it acts as a helper and requests an FE context with a session
	 * attached to it)
	 * 
	 * <p>
	 * Use this if you know the context in your flow (new context on running a
	 * new microflow or new context for running the rule in a java action for
	 * example) isn't needed anymore
	 * 
	 * @param identifier
	 *            to drop from rootlist
	 */
	void removeFromClientRoots(IDravivoIdentifier identifier);

	/**
	 * Add an item to client roots, marking it as being:
	 * 		in use somehow. Irrelevant if a context is active at the same time.
	 * 		shared to a client
	 * 
	 * Use the above object to keep track of objects residing within client roots
	 * 
	 * @param identifier to add to client roots
	 */
	void addToClientRoots(IDravivoIdentifier identifier);

	/**
	 * Get a reference to the SessionDestroyer that is used to remove objects from
	 * ObjectCache for this session. Can be used by external code to trigger the
	 * cleanup. 
	 * The SessionDestroyer can be used to remove all objects held by this session
	 * from the ObjectCache.
	 * @return SessionDestroyer instance
	 */
	SessionDestroyer getSessionDestroyer();

	/**
	 * Get all IDravivoIdentifiers that are retained for this session.
	 * 
	 * @return Set of IDravivoIdentifiers
	 */
	Set<IDravivoIdentifier> getClientRoots();

	/**
	 * Get all IDravivoIdentifiers that are retained for this session within the
	 * context of the session's JavaActions (used outside of client roots)
	 *
	 * @return Set of IDravivoIdentifiers
	 */
	Set<IDravivoIdentifier> getJavaActionRoots();

	
	/**
	 * Sets the user-agent for the client associated with this session. 
	 * Does not need to be set, but can be accessed from a context if set.
	 * 
	 * @param userAgent String to associate with this session. 
	 */
	void setUserAgent(String userAgent);

	/**
	 * Get the data for this session.
	 * @return the data
	 */
	@Deprecated
	Map<String, Object> getData();

	/**
	 * Inspect if a session/user(subclass) was interactive.
	 * <p>
	 * An Interactive user is a user that is expected to perform actions from
	 * a user interface during it's session. Usually if an interactive user is
	 * unresponsive, it is safe to assume that it has ceased its activity.
	 * <p>
	 * Typical non interactive users are the systemreadonly and systemwritable
	 * users.
	 * @return true if an interactive user was associated with this session,
	 * false otherwise.
	 */
	boolean isInteractive();

	/**
	 * Ends this session. Unlike keepAlive, it declares no CoreException, so an implementation
	 * cannot raise a checked exception here and callers need no try/catch for one. Cleanup of this
	 * session's objects in the ObjectCache is exposed separately through getSessionDestroyer, so
	 * external code can trigger that cleanup without calling this method.
	 */
	void destroy();

	/**
	 * Retrieves the IDravivoObject that represents this session.
	 * Do not use this when you have the IDravivoObject of the session yourself, this implementation is somewhat expensive
	 * 
	 * @return the session object
	 */
	public IDravivoObject getDravivoObject();
	
	/**
	 * @return The time this session was last active.
	 */
	Date getLastActive();
	
}
