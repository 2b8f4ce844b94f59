package com.dravivo.core.session;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.dravivo.core.CoreException;
import com.dravivo.core.cache.MxObjectCache;
import com.dravivo.core.component.ICore;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.ISudoContext;
import com.dravivo.SessionContext;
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
import java.util.Map.Entry;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public abstract class Session implements ISession {

	protected final UUID sessionId;

	protected Date lastActive = new Date();

	protected Language language;

	private TimeZone timeZone = null;

	private String userAgent;

	protected final ILogNode logger;

	/**
	 * Reference counts of the ids retained by java actions.
	 */
	private final Map<IDravivoIdentifier, Integer> javaActionRoots = new HashMap<>();

	/**
	 * Object identifiers of the objects that are currently on the client for this
	 * session and so should not be deleted from memory.
	 */
	private final Set<IDravivoIdentifier> clientRoots = Sets.newSetFromMap(new ConcurrentHashMap<IDravivoIdentifier, Boolean>());

	protected final ICore core;

	protected final LocalComponent component;

	/**
	 * Components can store a piece of data under a key that is meaningful to them.
	 * The data is kept across calls for the lifetime of the session.
	 */
	protected final Map<String, Object> data = Maps.newConcurrentMap();
	
	public static final String CSRF_TOKEN_KEY = "CSRFToken";

	private boolean isInteractive = true;
	private boolean isDestroyed = false;
	
	private final Object destroyLock = new Object();

	protected Session(LocalComponent component, UUID sessionId) {
		this.component = component;
		this.core = component.core();

		this.sessionId = sessionId;
		this.logger = core.getLogger("Core");
	}

	@Override
	public LocalComponent getComponent() {
		return this.component;
	}

	@Override
	public UUID getId() {
		return this.sessionId;
	}

	@Override
	@Deprecated
	public IContext getContext() {
		return createContext();
	}

	@Override
	public IContext createContext() {
		if (isSystemSession()) {
			return this.createSudoContext();
		} else {
			return new SessionContext(this);
		}
	}

	@Override
	public Language getLanguage() {
		if (this.language == null)
			initLanguage();
		return this.language;
	}

	protected abstract void initLanguage();

	@Override
	public void keepAlive() throws CoreException {
		lastActive = new Date();
	}

	/**
	 * returns a sudo version of the session context for system/privileged actions
	 *
	 * @return sudo session context
	 */
	@Deprecated
	public ISudoContext getSudoContext() {
		return createSudoContext();
	}

	public ISudoContext createSudoContext() {
		ISudoContext sudoSessionContext = new SessionContext(this);
		sudoSessionContext.setSudo(true);
		return sudoSessionContext;
	}

	public void setTimeZone(IDravivoObject timeZone) {
		this.timeZone = TimeZone.getTimeZone((String) timeZone.getValue(this.createSudoContext(), "Code"));
	}

	@Override
	public TimeZone getTimeZone() {
		return timeZone;
	}

	/**
	 * Convert the minutes offset to a GMT timezone with the corresponding offset.
	 * The period chosen depends upon the offset given. You shouldn't rely upon the
	 * summer/winter period or it's naming, only on the GMT offset.
	 * 
	 * @param minutesOffset
	 *            offset in minutes from UTC to user's time zone
	 */
	@Override
	public void setTimeZone(Integer minutesOffset) {
		this.timeZone = calculateTimeZone(minutesOffset);
	}

	/**
	 * The minutes offset follows the JavaScript sign, which is the opposite of GMT. For example,
	 * 120 gives a raw offset of -7,200,000 ms and the id "Etc/GMT+2".
	 */
	private static TimeZone calculateTimeZone(Integer minutesOffset) {
		TimeZone timeZone = TimeZoneUtil.getUTCTimeZone();
		// subtract offset since JS uses the negative offset from regular GMT
		timeZone.setRawOffset(-1 * minutesOffset * 60 * 1000);
		Float hoursOffset = ((float) minutesOffset / 60.0f) * -1.0f;
		// Offsets that are not whole hours are rounded in the id only, and the raw offset stays
		// exact. For example, -330 gives 5.5 hours, which rounds to 6 and is negated, giving "Etc/GMT-6".
		int roundedHours = -Math.round(hoursOffset);
		// A negative number already carries its own "-" sign.
		String prefix = roundedHours < 0 ? "" : "+";
		String timeZoneId = "Etc/GMT" + prefix + roundedHours;
		timeZone.setID(timeZoneId);
		return timeZone;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Hashes only the id, to match equals, so sessions with the same id count as equal.
		result = prime * result + ((getId() == null) ? 0 : getId().hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof Session))
			return false;
		Session other = (Session) obj;
		if (getId() == null) {
			if (other.getId() != null)
				return false;
		} else if (!getId().equals(other.getId()))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "Session [" + this.sessionId + "]";
	}

	public Date getLastActive() {
		return lastActive;
	}

	@Override
	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	@Override
	public String getUserAgent() {
		return userAgent;
	}

	@Override
	public void addToClientRoots(IDravivoIdentifier id) {

		boolean id_added = clientRoots.add(id);

		if (logger.isTraceEnabled()) {
			if (id_added) {
				logger.trace("Successfully added id " + id + " to client rootset.");
			} else {
				logger.trace("Attempted to add id " + id + " to client rootset but it was already present.");
			}
		}

	}

	@Override
	public void removeFromClientRoots(IDravivoIdentifier id) {

		boolean id_removed = clientRoots.remove(id);

		if (logger.isTraceEnabled()) {
			if (id_removed) {
				logger.trace("Successfully removed id " + id + " from client rootset.");
			} else {
				logger.trace("Attempted to remove id " + id + " from client rootset but it was not present.");
			}
		}
	}

	/**
	 * Get a set of all ids that are currently on the client for this session.
	 *
	 * @return A set containing all IDravivoIdentifiers that are currently on the client for this session.
	 */
	@Override
	public Set<IDravivoIdentifier> getClientRoots() {
		// Returns the live concurrent set, not a copy, so callers see and cause changes.
		return clientRoots;
	}

	@Override
	public synchronized Set<IDravivoIdentifier> getJavaActionRoots() {
		// Returns a copy of the keys, taken under this session's monitor.
		return Sets.newHashSet(this.javaActionRoots.keySet());
	}

	/**
	 * Retains an object in the context, i.e. make sure we have the value in cache and add it to the rootset.
	 *
	 * @param object the object
	 */
	@Override
	public synchronized void retain(IDravivoObject object) {
		if (object == null) {
			throw new IllegalArgumentException("mxObject should not be null.");
		}

		MxObjectCache mxCache = this.component.mxObjectCache();

		IDravivoIdentifier id = object.getId();
		// store in the cache if not already present
		IDravivoObject cachedValue = mxCache.fetch(this.getId(), id);
		if (cachedValue == null) {
			mxCache.store(this.getId(), object);
		}

		Integer value = javaActionRoots.get(object.getId());

		// Each retain adds one count. The id stays a root until release has been called the same
		// number of times.
		Integer newValue = (value == null) ? 1 : value + 1;
		javaActionRoots.put(object.getId(), newValue);

		if (logger.isTraceEnabled()) {
			logger.trace("Increased reference counter for id " + id + " in java action rootset, reference counter at "
					+ newValue);
		}
	}

	/**
	 * Release an id to the context. This will reduce the reference counter for the given id in the java action rootset.
	 *
	 * @param id the id
	 */
	@Override
	public synchronized void release(IDravivoIdentifier id) {
		if (id == null) {
			throw new IllegalArgumentException("Id should not be null.");
		}
		boolean id_removed = false;
		Integer value = javaActionRoots.get(id);
		if (value != null) {
			id_removed = true;
			value--;
			// The entry is removed at zero so the key set holds only ids that are still retained.
			// Releasing an id that is not present only logs.
			if (value == 0) {
				javaActionRoots.remove(id);
			} else {
				javaActionRoots.put(id, value);
			}
		}

		if (logger.isTraceEnabled()) {
			if (id_removed) {
				logger.trace("Successfully decreased reference counter for id " + id
						+ " from java action rootset, count is now " + value);
			} else {
				logger.trace("Attempted to decrease reference counter for id " + id
						+ " from java action rootset but it was not present.");
			}
		}
	}

	/**
	 * Get non-expiring data.
	 */
	@Override
	public Map<String, Object> getData() {
		return data;
	}

	public void setInteractive(boolean isInteractive) {
		this.isInteractive = isInteractive;
	}

	@Override
	public boolean isInteractive() {
		return this.isInteractive;
	}

	@Override
	public void destroy() {
		destroy(0);
	}

	@Override
	public boolean isDestroyed() {
		return this.isDestroyed;
	}

	public final void destroy(int timeoutSeconds) {
		synchronized (this.destroyLock) {
			// Makes destroy run once. Later calls, including concurrent ones, return without
			// repeating the cleanup.
			if (this.isDestroyed) {
				return;
			}

			// Clean up newly created but uncommitted objects still in DravivoObjectCache
			cleanUpAutocommittedObjects(createSudoContext());

			this.component.mxObjectCache().removeCache(this.sessionId);

			this.component.runtime().getActionDispatching().destroyDispatcher(this);

			// Set only after every step succeeds. If a step throws, a later call will try the
			// whole cleanup again.
			this.isDestroyed = true;
		}
	}

	void cleanUpAutocommittedObjects(IContext sudoContext) {
		MxObjectCache cache = this.component.mxObjectCache();
		Map<String, List<IDravivoObject>> autoCommittedObjectsCount = Maps.newHashMap();
		List<IDravivoIdentifier> sessionMxIdentifiers = cache.getMxIds(this.sessionId);
		// Null entries, such as ids no longer in the cache, are skipped in the loop.
		for (IDravivoObject object : cache.fetchMany(this.sessionId, sessionMxIdentifiers, true)) {
			if (object == null || object.getState() != IDravivoObject.ObjectState.AUTOCOMMITTED) {
				continue;
			}

			autoCommittedObjectsCount.put(object.getType(),
					getAndAddToList(autoCommittedObjectsCount, object));
		}

		if (autoCommittedObjectsCount.size() > 0) {
			StringBuilder logMessage = new StringBuilder("Some autocommitted objects still existed on logout for session '"
					+ sessionName() + "'.\n");

			logMessage.append("Autocommitted objects are newly created objects which were not yet committed, "
					+ "but are inserted into the database because an associated object was committed.\n");
			logMessage.append("Autocommitted objects should explicitly have been committed, please check your model "
					+ "and apply the necessary changes. The autocommitted objects have been deleted from the database "
					+ "to prevent database corruption.\n");

			logMessage.append("Number of autocommitted objects per type which still existed for this session:\n");
			for (Entry<String, List<IDravivoObject>> entry : autoCommittedObjectsCount.entrySet()) {
				logMessage.append("- ").append(entry.getKey())
						.append(": " + entry.getValue().size() + " object(s).\n");
				// Each type's autocommitted objects are deleted while the message is built. This
				// uses the sudo context and skips events.
				core.deleteWithoutEvents(sudoContext, new ArrayList<>(entry.getValue()), true);
			}

			this.logger.warn(logMessage.toString());
		}
	}
	
	protected abstract String sessionName();

	private List<IDravivoObject> getAndAddToList(
			Map<String, List<IDravivoObject>> autoCommittedObjectsCount, IDravivoObject object) {
		// Returns the existing list for the type or a new one. The caller puts it back in the map
		// either way.
		List<IDravivoObject> list = autoCommittedObjectsCount.get(object.getType()) != null
				? autoCommittedObjectsCount.get(object.getType())
				: new ArrayList<IDravivoObject>();
		list.add(object);
		return list;
	}
}
