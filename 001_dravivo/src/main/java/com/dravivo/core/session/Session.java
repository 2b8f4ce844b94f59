/*
 * Represents one user's (or the system's) session: its identity, user, language, time zone,
 * per-session data and the object ids kept alive for client and Java action use. Sessions are
 * built either from a stored System.Session object, from a User, or as a system session, and each
 * gets a fresh CSRF token except the system one. When persistent sessions are enabled in the core
 * configuration, the session mirrors its user and LastActive into a System.Session object and
 * commits it. Contexts made by createContext and createSudoContext wrap this session, and destroy
 * cleans up the database and object cache in a fixed order.
 */
package com.dravivo.core.session;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.dravivo.SessionContext;
import com.dravivo.SudoContext;
import com.dravivo.core.CoreException;
import com.dravivo.core.cache.MxObjectCache;
import com.dravivo.core.component.ICore;
import com.dravivo.core.component.LocalComponent;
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

public class Session implements ISession {

    private final UUID sessionId;
    private boolean isSystemSession = false;
    private Date lastActive = new Date();
    private User userObject;
    private IDravivoObject sessionObject;
    private Language language;
    private TimeZone timeZone = null;
    private String userAgent;

    private final ILogNode logger;

    /**
     * Reference counts per retained object id; a plain HashMap, so every access goes through the
     * synchronized retain, release and getJavaActionRoots.
     */
    private final Map<IDravivoIdentifier, Integer> javaActionRoots = new HashMap<>();
    /**
     * Concurrent set built from a ConcurrentHashMap, so adds and removes from several threads need
     * no lock.
     */
    private final Set<IDravivoIdentifier> clientRoots = Sets.newSetFromMap(new ConcurrentHashMap<IDravivoIdentifier, Boolean>());

    private final ICore core;
    private final LocalComponent component;
    /**
     * Concurrent map returned as-is by getData, so callers share and mutate it directly.
     */
    private final Map<String, Object> data = Maps.newConcurrentMap();

    public static final String CSRF_TOKEN_KEY = "CSRFToken";
    private boolean isInteractive = true;

    /**
     * Shared by all constructors; fetches the "Core" logger once from the core taken from the
     * component.
     */
    private Session(LocalComponent component, UUID sessionId) {
        this.component = component;
        this.core = component.core();
        this.sessionId = sessionId;
        logger = this.core.getLogger("Core");
    }

    private Session(LocalComponent component) {
        this(component, UUID.randomUUID());
    }

    /**
     * Restores a stored session: its id comes from the stored SessionId text, so a value that is
     * not a UUID makes UUID.fromString throw IllegalArgumentException.
     */
    Session(LocalComponent component, IDravivoObject mxSessionObject) throws CoreException {
        this(component, UUID.fromString((String) mxSessionObject.getValue(component.createSystemContext(), "SessionId")));
        // Each restored or new user session gets a fresh random CSRF token, not one read from the
        // stored object.
        data.put(CSRF_TOKEN_KEY, UUID.randomUUID().toString());
        this.sessionObject = mxSessionObject;

        IContext context = component.createSystemContext();
        IDravivoIdentifier userId = (IDravivoIdentifier) mxSessionObject.getValue(context, "System.Session_User");
        userObject = new User(component, context, core.retrieveId(context, userId));

        // The user is loaded again through a sudo context bound to this session, which replaces
        // the User built with the system context just above.
        userObject = new User(component, this.createSudoContext(), core.retrieveId(this.createSudoContext(), userId));

        // A user without a time zone object leaves timeZone null until setTimeZone is called.
        IDravivoObject language = userObject.getTimeZoneObject();
        if (language != null)
            setTimeZone(language);
    }

    /**
     * Creates a new user session with a random id and reloads the given user's object through this
     * session's sudo context.
     */
    Session(LocalComponent component, User userObject) throws CoreException {
        this(component);
        data.put(CSRF_TOKEN_KEY, UUID.randomUUID().toString());
        this.userObject = userObject;

        IContext context = this.createSudoContext();
        this.userObject = new User(component, context, core.retrieveId(context, userObject.getDravivoObject().getId()));

        IDravivoObject language = this.userObject.getTimeZoneObject();
        if (language != null)
            setTimeZone(language);

        // With persistent sessions enabled, a System.Session record holding the id, user and
        // current time is created and committed at once.
        if (core.getConfiguration().enablePersistentSessions()) {
            sessionObject = core.instantiate(context, "System.Session");
            sessionObject.setValue(context, "SessionId", sessionId.toString());
            sessionObject.setValue(context, "System.Session_User", this.userObject.getDravivoObject().getId());
            sessionObject.setValue(context, "LastActive", new Date());
            core.commit(context, sessionObject);
        }
    }

    @Override
    public LocalComponent getComponent() {
        return component;
    }

    /**
     * System sessions have no user, CSRF token or stored record; createContext gives them a sudo
     * context.
     */
    public static Session createSystemSession(LocalComponent component) {
        Session systemSession = new Session(component);
        systemSession.isSystemSession = true;
        return systemSession;
    }

    /**
     * Tears down the session in order: anonymous user, one-time downloads, autocommitted objects,
     * the session's object cache, then the stored session record.
     */
    public void destroy(int request) {
        if (userObject != null && userObject.isAnonymous()) {
            // Anonymous users exist only for their session, so their object is deleted with a
            // system context.
            this.core.delete(this.core.createSystemContext(), request, new IDravivoObject[]{ userObject.getDravivoObject() });
        }

        IContext context = this.createContext().getSudoContext();

        /**
         * removes all the one-time downloadable files from DB
         */
        deleteOneDownloadFileDocuments(context);
        // Must run before removeCache below, since it reads the objects from this session's cache.
        deleteAutocommittedObjects(context);

        MxObjectCache objectCache = component.mxObjectCache();
        objectCache.removeCache(sessionId);

        // The sessionObject check also covers sessions made without a stored record, such as
        // system sessions.
        if (core.getConfiguration().enablePersistentSessions() && sessionObject != null) {
            core.delete(context, request, new IDravivoObject[]{ sessionObject });
        }
    }

    /**
     * Deletes, without events, every cached object of this session still in AUTOCOMMITTED state,
     * grouped by type, and logs one warning with the count per type.
     */
    void deleteAutocommittedObjects(IContext context) {
        MxObjectCache objectCache = component.mxObjectCache();
        Map<String, List<IDravivoObject>> autoComittedObjectType = Maps.newHashMap();

        // group the autocommitted objects in the session cache by type
        for (IDravivoObject obj : objectCache.fetchMany(sessionId, objectCache.getMxIds(sessionId), true)) {
            if (obj == null || obj.getState() != IDravivoObject.ObjectState.AUTOCOMMITTED) {
                continue;
            }
            // Putting the returned list back is needed when the type is new, because
            // getAndAddToList creates a list it does not store.
            autoComittedObjectType.put(obj.getType(), getAndAddToList(autoComittedObjectType, obj));
        }

        // Nothing is deleted or logged when no autocommitted object was found.
        if (autoComittedObjectType.size() > 0) {
            StringBuilder message = new StringBuilder(
                    "Some autocommitted objects still existed on logout for session '" + (isSystemSession ? "System" : userObject.getName()) + "'.\n");
            message.append("Autocommitted objects are newly created objects which were not yet committed, but are inserted into the database because an associated object was committed.\n");
            message.append("Autocommitted objects should explicitly have been committed, please check your model and apply the necessary changes. The autocommitted objects have been deleted from the database to prevent database corruption.");
            message.append("Number of autocommitted objects per type which still existed for this session:\n");

            for (Map.Entry<String, List<IDravivoObject>> entry : autoComittedObjectType.entrySet()) {
                message.append("- ").append(entry.getKey()).append(": " + entry.getValue().size() + " object(s).\n");
                // A copy of each group's list is passed to the delete call.
                component.core().deleteWithoutEvents(context, new ArrayList<>(entry.getValue()), false);
            }
            logger.warn(message.toString());
        }
    }

    /**
     * Returns the list already stored for the object's type with obj appended, or a new
     * one-element list; e.g. a second "Shop.Order" object yields the existing list grown to two
     * entries.
     */
    private List<IDravivoObject> getAndAddToList(Map<String, List<IDravivoObject>> mxObjects, IDravivoObject obj) {
        List<IDravivoObject> currentMxObjectList = mxObjects.get(obj.getType()) != null
                ? mxObjects.get(obj.getType())
                : new ArrayList<IDravivoObject>();
        currentMxObjectList.add(obj);
        return currentMxObjectList;
    }

    /**
     * Removes all one-time downloadable files from DB
     */
    private void deleteOneDownloadFileDocuments(IContext context) {
        if (this.getUser() != null) {
            try {
                // Builds a query such as //System.FileDocument[System.owner=42 and
                // DeleteAfterDownload=true()] for a user whose id converts to the long 42.
                List<IDravivoObject> objectsList = component.core().retrieveXPathQuery(
                        context,
                        String.format(
                                "//%s[%s=%s and %s=true()]",
                                "System.FileDocument",
                                "System.owner",
                                getUser().getDravivoObject().getId().toLong(),
                                "DeleteAfterDownload"));

                // A failure in the query or the delete is only logged, so destroy continues with
                // the remaining cleanup.
                component.core().delete(context, objectsList);
            } catch (CoreException e) {
                logger.warn("Cannot remove file documents on logout which had to be removed after downloading them.", e);
            }
        }
    }

    @Override
    public UUID getId() {
        return sessionId;
    }

    @Deprecated
    @Override
    public IContext getContext() {
        return createContext();
    }

    @Override
    public IContext createContext() {
        // A new context is created on every call; none is cached on the session.
        return isSystemSession ? createSudoContext() : new SessionContext(this);
    }

    @Override
    public User getUser() {
        return this.userObject;
    }

    @Override
    public Language getLanguage() {
        // Resolved on first use and cached: the runtime default language for system sessions,
        // otherwise the user's language.
        if (this.language == null) {
            if (isSystemSession) {
                language = getComponent().runtime().getI18NModule().getDefaultLanguage(getComponent());
            } else {
                language = this.userObject.getLanguage();
            }
        }
        return language;
    }

    @Override
    public void keepAlive() throws CoreException {
        // Both branches update lastActive; only with persistent sessions is the stored object
        // committed as well.
        if (core.getConfiguration().enablePersistentSessions()) {
            setLastActive(new Date());
            core.commit(createSudoContext(), sessionObject);
        } else {
            setLastActive(new Date());
        }
    }

    public void associateWithUser(User user) throws CoreException {
        // The license check runs before any change, so if it throws, neither the stored record nor
        // the user is updated.
        this.component.licenseUtil().checkSession(user);
        if (core.getConfiguration().enablePersistentSessions()) {
            sessionObject.setValue(createSudoContext(), "System.Session_User", user.getDravivoObject().getId());
            core.commit(createSudoContext(), sessionObject);
        }

        setUser(user);
    }

    public void setUser(User user) {
        userObject = user;
        // Only a language already cached is refreshed; if none is cached yet, getLanguage resolves
        // it from the new user on first use.
        if (language != null) {
            language = userObject.getLanguage();
        }
    }

    @Deprecated
    public SudoContext getSudoContext() {
        return createSudoContext();
    }

    /**
     * Each call returns a new context for this session with sudo enabled.
     */
    public SudoContext createSudoContext() {
        SudoContext context = new SessionContext(this);
        context.setSudo(true);
        return context;
    }

    @Override
    public Set<String> getUserRolesNames() {
        return userObject.getUserRoleNames();
    }

    @Override
    public Set<String> getGrantableRoleNames() {
        return userObject.getGrantableRoleNames();
    }

    @Override
    public boolean isSystemSession() {
        return isSystemSession;
    }

    public void setTimeZone(IDravivoObject timezoneObject) {
        // The ID comes from the object's Code attribute; TimeZone.getTimeZone falls back to GMT
        // for IDs it does not recognise.
        timeZone = TimeZone.getTimeZone((String) timezoneObject.getValue(createSudoContext(), "Code"));
    }

    @Override
    public TimeZone getTimeZone() {
        return timeZone;
    }

    @Override
    public void setTimeZone(Integer offsetInMinutes) {
        timeZone = calculateTimeZone(offsetInMinutes);
    }

    /**
     * Converts an offset in minutes with the opposite sign to a fixed-offset zone; e.g. -120 gives
     * a raw offset of 7,200,000 ms and ID "Etc/GMT+2".
     */
    private static TimeZone calculateTimeZone(Integer offsetInMinutes) {
        TimeZone tz = TimeZoneUtil.getUTCTimeZone();
        tz.setRawOffset(offsetInMinutes * -1 * 60 * 1000);

        // Whole hours for the ID are rounded with Math.round; e.g. 330 gives -5.5, which rounds to
        // -5 and the ID "Etc/GMT-5", while the raw offset keeps -19,800,000 ms.
        int timeZoneOffset = Math.round(offsetInMinutes / 60.0f * -1);

        tz.setID("Etc/GMT" + (timeZoneOffset < 0 ? timeZoneOffset : "+" + timeZoneOffset));
        return tz;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Hashes only the session id, matching equals, which compares ids alone.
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
        return "Session [" + sessionId + "]";
    }

    public Date getLastActive() {
        return lastActive;
    }

    /**
     * With persistent sessions, the stored LastActive is set to the current time before the
     * in-memory field takes the given date.
     */
    public void setLastActive(Date lastActive) {
        if (core.getConfiguration().enablePersistentSessions()) {
            sessionObject.setValue(createSudoContext(), "LastActive", new Date());
        }
        this.lastActive = lastActive;
    }

    @Override
    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    @Override
    public String getUserAgent() {
        return userAgent;
    }

    /**
     * Add an id to the client rootset.
     */
    @Override
    public void addToClientRoots(IDravivoIdentifier id) {
        // Set.add returns false for an id already present, which only changes the trace message.
        boolean result = clientRoots.add(id);
        if (logger.isTraceEnabled()) {
            if (result)
                logger.trace("Succesfully added id " + id + " to client rootset.");
            else
                logger.trace("Attempted to add id " + id + " to client rootset but it was already present.");
        }
    }

    @Override
    public void removeFromClientRoots(IDravivoIdentifier id) {
        boolean result = clientRoots.remove(id);
        if (logger.isTraceEnabled()) {
            if (result)
                logger.trace("Succesfully removed id " + id + " from client rootset.");
            else
                logger.trace("Attempted to remove id " + id + " from client rootset but it was not present.");
        }
    }

    @Override
    public Set<IDravivoIdentifier> getClientRoots() {
        // Returns the live concurrent set itself, so changes by callers show up in this session.
        return clientRoots;
    }

    @Override
    public synchronized Set<IDravivoIdentifier> getJavaActionRoots() {
        // A copy of the current keys, taken under the lock.
        return Sets.newHashSet(javaActionRoots.keySet());
    }

    /**
     * Each call adds one reference; the object is put in the session cache only if its id is not
     * cached yet, so the cached instance is never replaced.
     */
    @Override
    public synchronized void retain(IDravivoObject mxObject) {
        if (mxObject == null)
            throw new IllegalArgumentException("mxObject should not be null.");
        MxObjectCache cache = component.mxObjectCache();
        IDravivoIdentifier id = mxObject.getId();
        if (cache.fetch(getId(), id) == null) {
            cache.store(getId(), mxObject);
        }

        Integer count = javaActionRoots.get(mxObject.getId());

        // A first retain starts the count at 1; each further retain of the same id adds one.
        if (count == null) {
            count = 1;
        } else {
            count++;
        }
        javaActionRoots.put(mxObject.getId(), count);
        if (logger.isTraceEnabled()) {
            logger.trace("Increased reference counter for id " + id + " in java action rootset, reference counter at " + count);
        }
    }

    @Override
    public synchronized void release(IDravivoIdentifier mxId) {
        if (mxId == null)
            throw new IllegalArgumentException("Id should not be null.");

        // An id that was never retained, or is already released to zero, is left alone and only
        // traced.
        Integer count = javaActionRoots.get(mxId);
        boolean result = false;
        if (count != null) {
            result = true;
            count = count - 1;
            // Reaching zero removes the id, so getJavaActionRoots no longer lists it; e.g. two
            // retains need two releases.
            if (count == 0) {
                javaActionRoots.remove(mxId);
            } else {
                javaActionRoots.put(mxId, count);
            }
        }
        if (logger.isTraceEnabled()) {
            if (result)
                logger.trace("Succesfully decreased reference counter for id " + mxId + " from java action rootset, count is now " + count);
            else
                logger.trace("Attempted to decrease reference counter for id " + mxId + " from java action rootset but it was not present.");
        }
    }

    @Override
    public Map<String, Object> getData() {
        // The same concurrent map also holds the CSRF token under CSRF_TOKEN_KEY.
        return data;
    }

    /** Sessions are interactive by default. */
    public void setInteractive(boolean isInteractive) {
        this.isInteractive = isInteractive;
    }

    @Override
    public boolean isInteractive() {
        return isInteractive;
    }
}
