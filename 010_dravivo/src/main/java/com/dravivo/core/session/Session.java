package com.dravivo.core.session;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.dravivo.core.CoreException;
import com.dravivo.core.cache.MxObjectCache;
import com.dravivo.core.component.ICore;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.ExecutionContext;
import com.dravivo.ExecutionContextImpl;
import com.dravivo.logging.ILogNode;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.ISession;
import com.dravivo.util.timezone.TimeZoneUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Session implementation, represents a Dravivo user session in a very light-weight way.
 */
public class Session implements ISession
{
	private final UUID sessionId; //The unique identifier of this session
	private boolean isSystemSession = false; //Whether or not this is a system(=serverside only session)

	private Date lastActive;
	private User userObject;
	private IDravivoObject sessionObject;
	private Language language;
	private TimeZone timeZone = null;
	private String userAgent;
	private final ILogNode logger;
	private final Map<IDravivoIdentifier, Integer> javaActionRoots = new HashMap<IDravivoIdentifier, Integer>();
	private final Set<IDravivoIdentifier> clientRoots = Sets
			.newSetFromMap(new ConcurrentHashMap<IDravivoIdentifier, Boolean>()); // set of roots that was sent to the client
	private final ICore core;
	private final LocalComponent component;
	private final Map<String, Object> data = Maps.newConcurrentMap();

	public static final String CSRF_TOKEN_KEY = "CSRFToken";

	/**
	 * Flag to distinguish interactive sessions (eg. web clients) from non-interactive sessions (eg. background clients).
	 */
	private boolean isInteractive = true;

	/**
	 * Session creation, new session created while session id is unknown
	 */
	private Session(final LocalComponent component)
	{
		this(component, UUID.randomUUID());
	}

	/**
	 * Session creation with the given session id
	 */
	private Session(final LocalComponent component, final UUID sessionId)
	{
		lastActive = new Date();

		this.component = component;
		core = component.core();
		this.sessionId = sessionId;
		logger = core.getLogger("Core");
	}

	/**
	 * Session creation, session already exists and is reloaded from its persisted session object
	 * 
	 * @throws CoreException
	 */
	Session(final LocalComponent component, final IDravivoObject sessionObject) throws CoreException
	{
		// The stored SessionId must be a UUID string. Otherwise UUID.fromString throws
		// IllegalArgumentException.
		this(component, UUID.fromString((String) sessionObject.getValue(component.createSystemContext(), "SessionId")));
		this.sessionObject = sessionObject;

		IContext context = component.createSystemContext();

		// Why is this retrieved on the internal context and then again on a sudo context?
		IDravivoIdentifier userIdentifier = (IDravivoIdentifier) sessionObject.getValue(context,
				"System.Session_User");
		userObject = new User(component, context, core.retrieveId(context, userIdentifier));
		userObject = new User(component, createSudoContext(), core.retrieveId(createSudoContext(), userIdentifier));

		IDravivoObject tzObj = userObject.getTimeZoneObject();
		if (tzObj != null)
		{
			setTimeZone(tzObj);
		}
	}

	/**
	 * Session is created for the given user.
	 * 
	 * @throws CoreException
	 */
	Session(final LocalComponent component, final User userObject) throws CoreException
	{
		this(component);

		// Only sessions created for a user get a CSRF token. System sessions and reloaded sessions
		// do not pass through here.
		data.put(CSRF_TOKEN_KEY, UUID.randomUUID().toString());

		this.userObject = userObject;
		ExecutionContext sudoContext = createSudoContext();
		// The user is reloaded through a sudo context, so the session holds its own User instance
		// rather than the caller's.
		this.userObject = new User(component, sudoContext, core.retrieveId(sudoContext, userObject.getDravivoObject()
				.getId()));

		IDravivoObject tzObj = this.userObject.getTimeZoneObject();
		if (tzObj != null)
		{
			setTimeZone(tzObj);
		}

		// With persistent sessions on, every session made here is stored and committed at once.
		// Later keepAlive, associateWithUser and setLastActive assume sessionObject is set.
		if (core.getConfiguration().enablePersistentSessions())
		{
			sessionObject = core.instantiate(sudoContext, "System.Session");
			sessionObject.setValue(sudoContext, "SessionId", sessionId.toString());
			sessionObject.setValue(sudoContext, "System.Session_User",
					this.userObject.getDravivoObject().getId());
			sessionObject.setValue(sudoContext, "LastActive", new Date());
			core.commit(sudoContext, sessionObject);
		}
	}

	@Override
	public LocalComponent getComponent()
	{
		return component;
	}

	/**
	 * Create a system session, which belongs to the system itself instead of a user
	 */
	public static Session createSystemSession(LocalComponent component)
	{
		Session session = new Session(component);
		session.isSystemSession = true;
		return session;
	}

	/**
	 * Destruction of the session, removes anonymous users, leftover autocommitted objects and the session cache
	 */
	public void destroy(final int destroy)
	{
		IContext context = component.createSystemContext();

		if (userObject != null && userObject.isAnonymous())
			core.delete(context, destroy, userObject.getDravivoObject());

		// The steps run in this order because deleteAutocommittedObjects reads this session's
		// objects from the cache. The cache is only removed after that.
		deleteOneDownloadFileDocuments();

		// Objects that are still autocommitted are deleted and reported with a warning.
		deleteAutocommittedObjects();

		component.mxObjectCache().removeCache(sessionId);

		// The persisted session record is deleted last, once everything it owns has been cleaned
		// up.
		if (core.getConfiguration().enablePersistentSessions() && sessionObject != null)
		{
			core.delete(context, destroy, sessionObject);
		}
	}

	void deleteAutocommittedObjects()
	{
		MxObjectCache cache = component.mxObjectCache();
		Map<String, List<IDravivoObject>> autocommittedObjects = Maps.newHashMap();
		// This scans every object still cached for the session and groups only the AUTOCOMMITTED
		// ones by type name, for the per-type counts in the warning.
		for (IDravivoObject obj : cache.fetchMany(sessionId, cache.getMxIds(sessionId), true))
		{
			if (obj != null && obj.getState() == IDravivoObject.ObjectState.AUTOCOMMITTED)
				autocommittedObjects.put(obj.getType(), getAndAddToList(autocommittedObjects, obj));
		}

		if (autocommittedObjects.size() > 0)
		{
			StringBuilder sb = new StringBuilder();
			sb.append("Some autocommitted objects still existed on logout for session '"
					+ (isSystemSession ? "System" : userObject.getName()) + "'.\n");
			sb.append("Autocommitted objects are newly created objects which were not yet committed, but are inserted into the database because an associated object was committed.\n");
			sb.append("Autocommitted objects should explicitly have been committed, please check your model and apply the necessary changes. The autocommitted objects have been deleted from the database to prevent database corruption.");
			sb.append("Number of autocommitted objects per type which still existed for this session:\n");
			for (Map.Entry<String, List<IDravivoObject>> dataEntry : autocommittedObjects.entrySet())
			{
				sb.append("- ").append(dataEntry.getKey())
						.append(": " + dataEntry.getValue().size() + " object(s).\n");
				// Each type's group is deleted as its line is appended, using a system context and
				// without events.
				component.core().deleteWithoutEvents(component.core().createSystemContext(), 
						new ArrayList<IDravivoObject>(dataEntry.getValue()), false);
			}
			logger.warn(sb.toString());
		}
	}

	/**
	 * This returns the existing list for the type with obj appended, or a new one-element list.
	 * The caller puts it back under the same key.
	 */
	private List<IDravivoObject> getAndAddToList(Map<String, List<IDravivoObject>> autocommittedObjects, IDravivoObject obj)
	{
		List<IDravivoObject> list = autocommittedObjects.get(obj.getType()) != null ? autocommittedObjects.get(obj
				.getType()) : new ArrayList<IDravivoObject>();
		list.add(obj);
		return list;
	}

	private void deleteOneDownloadFileDocuments()
	{
		if ( getUser() != null )
		{
			try
			{
				List<IDravivoObject> filesToBeRemoved = component.core().retrieveXPathQuery(
						component.core().createSystemContext(),
						String.format(
								"//%s[%s=%s and %s=true()]",
								"System.FileDocument", "System.owner", 
								getUser().getDravivoObject().getId().toLong(), 
								"DeleteAfterDownload"));
				component.core().delete(component.core().createSystemContext(), filesToBeRemoved);
			}
			catch( CoreException e )
			{
				logger.warn("Cannot remove file documents on logout which had to be removed after downloading them.", e);
			}
		}
	}

	/**
	 * Get the id for this session
	 */
	@Override
	public UUID getId()
	{
		return sessionId;
	}

	/**
	 * Create a IContext for this session.
	 * 
	 * @deprecated Each call to getContext creates a new IContext. You might
	 *             better use {@link #createContext()}.
	 * @return a new IContext for this session.
	 */
	@Override
	@Deprecated
	public IContext getContext()
	{
		return createContext();
	}

	/**
	 * Create a new {@link IContext} for this session.
	 * 
	 * @return a new {@link IContext} for this session.
	 */
	@Override
	public IContext createContext()
	{
		// A system session has no user, so its contexts are always sudo.
		if (this.isSystemSession)
		{
			return this.createSudoContext();
		}
		else
		{
			return new ExecutionContextImpl(this);
		}
	}

	/**
	 * Returns the wrapper object containing the user and user roles.
	 */
	@Override
	public User getUser()
	{
		return userObject;
	}

	/**
	 * Returns current user's language.
	 * 
	 * If this is a system session, resolve user language based on the default language specified in the Internationalisation component.
	 * 
	 * @return language used by current user.
	 */
	@Override
	public Language getLanguage()
	{
		// The language is resolved once and cached. setUser refreshes it only if it was already
		// resolved, so an unresolved language is still looked up lazily.
		if (language == null)
		{
			if (this.isSystemSession)
				language = component.runtime().getI18NModule()
						.getDefaultLanguage(this.getComponent());
			else
				language = userObject.getLanguage();
		}
		return language;
	}

	/** 
	 * Refresh the Session.LastActive attribute 
	 * 
	 * @throws CoreException
	 */
	@Override
	public void keepAlive() throws CoreException
	{
		if (core.getConfiguration().enablePersistentSessions())
		{
			// The in-memory time is updated in both branches. Only the persistent branch also
			// commits the session record.
			setLastActive(new Date());
			core.commit(createSudoContext(), sessionObject);
		}
		else
		{
			setLastActive(new Date());
		}
	}

	/**
	 * Notify this session that it has been authenticated for the user.
	 * 
	 * @throws CoreException
	 */
	public void associateWithUser(User userToAssociate) throws CoreException
	{
		// The license check runs first, so a rejected user leaves both the persisted record and
		// userObject unchanged.
		component.licenseUtil().checkSession(userToAssociate);

		if (core.getConfiguration().enablePersistentSessions())
		{
			sessionObject.setValue(createSudoContext(), "System.Session_User", userToAssociate.getDravivoObject().getId());
			core.commit(createSudoContext(), sessionObject);
		}

		setUser(userToAssociate);
	}

	public void setUser(User userToAssociate)
	{
		userObject = userToAssociate;
		if (language != null)
		{
			language = userObject.getLanguage();
		}
	}

	/**
	 * @deprecated use {@link #createSudoContext()} instead.
	 */
	@Deprecated
	public ExecutionContext getSudoContext()
	{
		return this.createSudoContext();
	}

	/**
	 * Creates and returns a sudo {@link IContext}.
	 * 
	 * @return a sudo {@link IContext}.
	 */
	public ExecutionContext createSudoContext()
	{
		ExecutionContext sudoContext = new ExecutionContextImpl(this);
		sudoContext.setSudo(true);
		return sudoContext;
	}

	/**
	 * Returns this session's user role names.
	 */
	@Override
	public Set<String> getUserRolesNames()
	{
		return userObject.getUserRoleNames();
	}

	/**
	 * Returns this session's grantable role names.
	 */
	@Override
	public Set<String> getGrantableRoleNames()
	{
		return userObject.getGrantableRoleNames();
	}

	/**
	 * Returns whether this session is a system session or not.
	 */
	@Override
	public boolean isSystemSession()
	{
		return isSystemSession;
	}

	public void setTimeZone(IDravivoObject timeZoneObject)
	{
		// The time zone object's Code attribute is read as a TimeZone ID. TimeZone.getTimeZone
		// falls back to GMT for an unknown ID.
		timeZone = TimeZone.getTimeZone((String) timeZoneObject.getValue(createSudoContext(),
				"Code"));
	}

	@Override
	public TimeZone getTimeZone()
	{
		return timeZone;
	}

	@Override
	public void setTimeZone( Integer clientTimeZoneOffset )
	{
		timeZone = calculateTimeZone( clientTimeZoneOffset );
	}

	private static TimeZone calculateTimeZone( Integer clientTimeZoneOffset )
	{
		TimeZone clientTimeZone = TimeZoneUtil.getUTCTimeZone();
		// offset in minutes converted to milliseconds, sign inverted
		clientTimeZone.setRawOffset(clientTimeZoneOffset * -1 * 60 * 1000);
		// The ID is built from whole hours, rounded: -120 gives -2 and the ID "Etc/GMT-2"; 90 gives
		// -Math.round(-1.5f) = 1 and the ID "Etc/GMT+1". The raw offset keeps the exact minutes,
		// so ID and offset can differ for non-whole-hour offsets.
		int offsetInQuarter = -Math.round(((float) clientTimeZoneOffset) / 60 * -1);
		clientTimeZone.setID("Etc/GMT" + (offsetInQuarter < 0 ? offsetInQuarter : ("+" + offsetInQuarter)));
		return clientTimeZone;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// Equality and hash depend only on the session id, so two instances for the same id are
		// interchangeable in sets and maps.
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
		return new StringBuilder("Session [").append(sessionId).append("]").toString();
	}

	public Date getLastActive()
	{
		return lastActive;
	}

	public void setLastActive(Date lastActive)
	{
		// The persisted attribute always gets the current time, not the argument. It is only
		// written here; keepAlive is what commits it.
		if (core.getConfiguration().enablePersistentSessions())
			sessionObject.setValue(createSudoContext(), "LastActive",
					new Date());
		this.lastActive = lastActive;
	}

	@Override
	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}

	@Override
	public String getUserAgent()
	{
		return this.userAgent;
	}

	/**
	 * This root set keeps track of which objects are known by the client.
	 */
	@Override
	public void addToClientRoots(IDravivoIdentifier id)
	{

		// clientRoots is backed by a ConcurrentHashMap, so these methods need no synchronized
		// block, unlike the java action roots.
		boolean wasAdded = clientRoots.add(id);

		if (logger.isTraceEnabled())
		{
			if (wasAdded)
			{
				logger.trace("Succesfully added id " + id + " to client rootset.");
			}
			else
			{
				logger.trace("Attempted to add id " + id + " to client rootset but it was already present.");

			}
		}
	}

	@Override
	public void removeFromClientRoots(IDravivoIdentifier id)
	{
		boolean wasRemoved = clientRoots.remove(id);

		if (logger.isTraceEnabled())
		{
			if (wasRemoved)
			{
				logger.trace("Succesfully removed id " + id + " from client rootset.");
			}
			else
			{
				logger.trace("Attempted to remove id " + id + " from client rootset but it was not present.");
			}
		}
	}

	@Override
	public Set<IDravivoIdentifier> getClientRoots()
	{
		return clientRoots;
	}

	@Override
	public synchronized Set<IDravivoIdentifier> getJavaActionRoots()
	{
		// This returns a copy of the map's keys, taken under the lock.
		return Sets.newHashSet(javaActionRoots.keySet());
	}

	/**
	 * Call this method when an object is materialized from a java action inside the session.
	 * 
	 * Caches the retrieved MxObject so any subsequent changes should be returned to subsequent calls.
	 */
	@Override
	public synchronized void retain(IDravivoObject mxObject)
	{
		// check for nulls
		if (mxObject == null)
			throw new IllegalArgumentException("mxObject should not be null.");

		MxObjectCache mxObjectCache = component.mxObjectCache();
		IDravivoIdentifier id = mxObject.getId();

		// add object to cache if not already present
		if (mxObjectCache.fetch(getId(), id) == null)
			mxObjectCache.store(getId(), mxObject);

		// add id roots to session IDravivoIdentifier -> Integer {count} increase count for root
		Integer listenerCount = javaActionRoots.get(mxObject.getId());
		// The first retain starts the count at 1. Every retain must be matched by a release before
		// the id leaves the root set.
		Integer newListenerCount = listenerCount != null ? (listenerCount = new Integer(listenerCount + 1))
				: 1;

		// Put the newly calculated new count into the root set
		javaActionRoots.put(mxObject.getId(), newListenerCount);

		if (logger.isTraceEnabled())
			logger.trace("Increased reference counter for id " + id  + " in java action rootset, reference counter at " + newListenerCount);

	}

	/**
	 * Call this method when an object stops being used in a java action. Removes it from the java action root set
	 * once its reference count drops to zero.
	 */
	@Override
	public synchronized void release(IDravivoIdentifier id)
	{
		// check for nulls
		if (id == null)
			throw new IllegalArgumentException("Id should not be null.");

		// get current listener count.
		Integer listenerCount = javaActionRoots.get(id);

		boolean isPresent = false;

		if (listenerCount != null)
		{
			isPresent = true;
			// if not the last occurrence, decrease the count
			listenerCount = new Integer(listenerCount - 1);
			// A count that reaches zero removes the entry, so getJavaActionRoots only ever holds
			// ids with a positive count.
			if (listenerCount == 0)
				javaActionRoots.remove(id);
			else
				javaActionRoots.put(id, listenerCount);
		}

		if (logger.isTraceEnabled())
		{
			if (isPresent) {
				logger.trace("Succesfully decreased reference counter for id " + id + " from java action rootset, count is now " + listenerCount);
			} else {
				// Releasing an unknown id is not an error; it only changes nothing and traces.
				logger.trace("Attempted to decrease reference counter for id " + id + " from java action rootset but it was not present.");
			}
		}
	}

	@Override
	public Map<String, Object> getData()
	{
		return this.data;
	}

	public void setInteractive(boolean isInteractive)
	{
		this.isInteractive = isInteractive;
	}

	@Override
	public boolean isInteractive()
	{
		return this.isInteractive;
	}

}
