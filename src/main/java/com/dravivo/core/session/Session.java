package com.dravivo.core.session;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.dravivo.core.CoreException;
import com.dravivo.core.action.Context;
import com.dravivo.core.action.ContextImpl;
import com.dravivo.core.component.ICore;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.core.state.InternalState;
import com.dravivo.logging.ILogNode;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.ISession;
import com.dravivo.util.timezone.TimeZoneUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Base implementation of ISession.
 * 
 */
public abstract class Session implements ISession {

	/**
	 * Identity of the session: equals and hashCode depend only on this value.
	 */
	protected final UUID sessionId;
	protected Date lastActive = new Date();
	private TimeZone timeZone = null;
	private String userAgent;
	protected final ILogNode logger;

	/**
	 * Reference count per retained object. The key set is handed to the destroyer at construction,
	 * so entries added or removed later are visible there. Guarded by this session's monitor
	 * through the synchronized methods.
	 */
	private final Map<IDravivoIdentifier, Integer> javaActionRoots = new HashMap<IDravivoIdentifier, Integer>();
	/**
	 * Backed by a concurrent map, so clients can add and remove without locking the session. The
	 * destroyer holds this same set instance.
	 */
	private final Set<IDravivoIdentifier> clientRoots = Sets.newSetFromMap(Maps .<IDravivoIdentifier, Boolean> newConcurrentMap());
	protected final ICore core;
	protected final LocalComponent component;

	/**
	 * *Warning: deprecated*. Data structure transient and for developer use.
	 */
	@Deprecated
	protected final Map<String, Object> data = Maps
	      .<String, Object> newConcurrentMap();

	private boolean isInteractive = true;

	protected SessionDestroyer sessionDestroyer;

	protected IDravivoObject sessionObject = null;

	protected Session(LocalComponent component, UUID sessionId, boolean isSystem) {
		this.component = component;
		core = component.core();
		this.sessionId = sessionId;
		logger = core.getLogger("Core");
		// The destroyer gets the live root collections, not copies. Both must be the fields
		// themselves, so this runs after they are initialised.
		sessionDestroyer = new SessionDestroyer(component, sessionId, isSystem,
		      clientRoots, javaActionRoots.keySet());
	}

	@Override
	public LocalComponent getComponent() {
		return component;
	}

	@Override
	public UUID getId() {
		return sessionId;
	}

	/**
	 * {@inheritDoc}
	 * 
	 */
	@Override
	public IContext createContext() {
		// A system session always gets sudo rights here, and ignores the plain ContextImpl
		// constructor.
		if (isSystemSession()) {
			return createSudoContext();
		}
		return new ContextImpl(this);
	}

	/**
	 * {@inheritDoc}
	 * 
	 */
	@Override
	public IContext createContext(IContext.ExecutionType type) {
		return new ContextImpl(this, isSystemSession(), type);
	}

	/**
	 * Creates a context with sudo rights for this session.
	 * 
	 */
	public Context createSudoContext() {
		return new ContextImpl(this, true);
	}

	/**
	 * Creates a context with sudo rights and the given execution type for this
	 * session.
	 * 
	 */
	public Context createSudoContext(IContext.ExecutionType type) {
		return new ContextImpl(this, true, type);
	}

	@Override
	abstract public Language getLanguage();

	/**
	 * {@inheritDoc}
	 * 
	 */
	@Override
	public void keepAlive() throws CoreException {
		lastActive = new Date();
	}

	/**
	 * Set timeZone from the "Code" attribute of the given time zone object.
	 * 
	 * @see #setTimeZone(Integer)
	 */
	public void setTimeZone(IDravivoObject timeZoneObject) {
		// Throws if the object is null or its "Code" value is not a String. A sudo context is used
		// so reading the attribute does not depend on this session's rights.
		timeZone = TimeZone.getTimeZone((String) timeZoneObject.getValue(
		      createSudoContext(), "Code"));
	}

	@Override
	public TimeZone getTimeZone() {
		return timeZone;
	}

	/**
	 * Set the timeZone based on the offset of the client, as a generic
	 * "Etc/GMT+-X" timezone.
	 * 
	 * @param offsetInMinutes
	 *           offset between client machine and UTC.
	 * */
	@Override
	public void setTimeZone(Integer offsetInMinutes) {
		timeZone = calculateTimeZone(offsetInMinutes);
	}

	/**
	 * The offset is given from the client's point of view, so the sign is inverted for the raw
	 * offset; the ID keeps the client's sign, as Etc/GMT IDs carry the inverted sign. Example: an
	 * offset of -120 gives a raw offset of 7,200,000 ms and an ID of "Etc/GMT-2". The ID is rounded
	 * to whole hours and the raw offset is not, so -330 gives 19,800,000 ms and an ID of
	 * "Etc/GMT-6". A null offset throws on unboxing.
	 */
	private static TimeZone calculateTimeZone(Integer offsetInMinutes) {
		// start from the UTC timezone
		final TimeZone timeZone = TimeZoneUtil.getUTCTimeZone();
		// invert the client machine offset
		timeZone.setRawOffset(-1 * offsetInMinutes * 60 * 1000);
		int offsetInHours = -Math.round(offsetInMinutes / 60f * -1);
		// Zero takes the "+" branch and yields "Etc/GMT+0".
		String offsetInIdFormat = (offsetInHours < 0) ? "" + offsetInHours
		      : "+" + offsetInHours;
		timeZone.setID("Etc/GMT" + offsetInIdFormat);
		return timeZone;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Hashes only the id, matching equals, so sessions with equal ids collide as intended.
		result = prime * result + ((getId() == null) ? 0 : getId().hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Any Session subclass with the same id counts as equal, whatever its concrete type.
		if (!(obj instanceof Session)) {
			return false;
		}
		Session other = (Session) obj;
		if (getId() == null) {
			if (other.getId() != null) {
				return false;
			}
		} else if (!getId().equals(other.getId())) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return "Session [" + sessionId + "]";
	}

	@Override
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
		// Adding an id that is already present leaves the set unchanged. The flag only drives the
		// trace message.
		boolean success = clientRoots.add(id);

		if (logger.isTraceEnabled()) {
			if (success) {
				logger.trace("Successfully added id " + id + " to client rootset.");
			} else {
				logger.trace("Attempted to add id " + id
				      + " to client rootset but it was already present.");
			}
		}
	}

	@Override
	public void removeFromClientRoots(IDravivoIdentifier id) {
		boolean success = clientRoots.remove(id);

		if (logger.isTraceEnabled()) {
			if (success) {
				logger.trace("Successfully removed id " + id
				      + " from client rootset.");
			} else {
				logger.trace("Attempted to remove id " + id
				      + " from client rootset but it was not present.");
			}
		}
	}

	@Override
	public Set<IDravivoIdentifier> getClientRoots() {
		// Returns the live set, so changes made by callers act on this session's roots.
		return this.clientRoots;
	}

	@Override
	public synchronized Set<IDravivoIdentifier> getJavaActionRoots() {
		// A copy of the keys, taken under the lock, so callers may iterate it while objects are
		// retained or released.
		return Sets.newHashSet(this.javaActionRoots.keySet());
	}

	/**
	 * Store DravivoObject in session-memory and retain the javaActionRoots.
	 * 
	 */
	@Override
	@Deprecated
	public synchronized void retain(IDravivoObject object) {

		if (object == null) {
			throw new IllegalArgumentException("mxObject should not be null.");
		}

		InternalState internalState = (InternalState) this.component.sessionStateStore()
		      .load(this.sessionId);
		IDravivoIdentifier id = object.getId();

		// if its not removed, it should be stored otherwise, forget about it.
		if (internalState.retrieve(id).isDefined()) {
			internalState.store(object);
		}

		Integer existing = this.javaActionRoots.get(object.getId());
		Integer referenceCount;

		// First retain of an id starts at 1, and every later call adds 1. Each call must be
		// matched by one release.
		if (existing == null) {
			referenceCount = 1;
		} else {
			referenceCount = existing + 1;
		}

		this.javaActionRoots.put(object.getId(), referenceCount);

		if (logger.isTraceEnabled()) {
			logger.trace("Increased reference counter for id " + id
			      + " in java action rootset, reference counter at " + referenceCount);
		}
	}

	/**
	 * Decreases the reference count of the java action rootset. Note: does not
	 * actually remove the value from the session.
	 * */
	@Override
	@Deprecated
	public synchronized void release(IDravivoIdentifier id) {

		if (id == null) {
			throw new IllegalArgumentException("Id should not be null.");
		}

		Integer existing = this.javaActionRoots.get(id);
		boolean found = false;
		Integer referenceCount = existing;

		if (existing != null) {
			found = true;
			referenceCount = existing - 1;

			// At zero the entry is removed rather than kept with a count of 0, so the root key set
			// holds only ids with at least one retain. Releasing an unknown id changes nothing.
			if (referenceCount == 0) {
				this.javaActionRoots.remove(id);
			} else {
				this.javaActionRoots.put(id, referenceCount);
			}
		}

		if (logger.isTraceEnabled()) {
			if (found) {
				logger.trace("Successfully decreased reference counter for id " + id
				      + " from java action rootset, count is now " + referenceCount);
			} else {
				logger.trace("Attempted to decrease reference counter for id " + id
				      + " from java action rootset but it was not present.");
			}
		}
	}

	@Override
	@Deprecated
	public Map<String, Object> getData() {
		return data;
	}

	/**
	 * Setter for the interactive state of the session.
	 * */
	public void setInteractive(boolean isInteractive) {
		this.isInteractive = isInteractive;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isInteractive() {
		return this.isInteractive;
	}

	@Override
	public void destroy() {
		getSessionDestroyer().destroy();
	}

	@Override
	public SessionDestroyer getSessionDestroyer() {
		return sessionDestroyer;
	}

	public abstract String getCsrfToken();

	protected abstract String sessionName();

	@Override
	public IDravivoObject getDravivoObject() {
		return sessionObject;
	}
}
