/*
 * Keeps the live user sessions of a component, keyed by session id, and decides how they are
 * created, found, reused, killed and destroyed. A login goes through initializeSession, which may
 * kill the user's other sessions and then either upgrades an anonymous session found under the
 * given id or creates a new one through the session factory. When persistent sessions are enabled,
 * the cache is backed by System.Session objects: lookups fall back to an XPath query and killed
 * sessions are deleted there. Otherwise the in-memory cache is the only record. Short-lived system
 * sessions from the factory supply the privileged contexts for these queries, and a separate map
 * collects session objects to keep alive until a caller drains it.
 */
package com.dravivo.core.session;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.dravivo.core.action.Context;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.core.CoreException;
import com.dravivo.core.CoreRuntimeException;
import com.dravivo.core.conf.Configuration;
import com.dravivo.core.internal.ICore;
import com.dravivo.modelstorage.ProjectModelStore;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.ISession;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public abstract class SessionManagerBase {

    /**
     * Both role maps are filled together by initializeUserRoles and read by the two getUserRole
     * overloads; the name map is keyed by each role's Name attribute, so if two roles share a
     * name, only the later one can be reached by name.
     */
    private final Map<IDravivoIdentifier, IDravivoObject> userRolesOnId = Maps.newConcurrentMap();
    private final Map<String, IDravivoObject> userRolesOnName = Maps.newConcurrentMap();
    /**
     * Holds the sessions known to this manager, keyed by their current id; in persistent mode it
     * caches System.Session objects, otherwise it is the only place sessions live.
     */
    private final Map<UUID, UserSession> sessionCache = Maps.newConcurrentMap();
    private final ISessionFactory sessionFactory;
    private final SystemSession scheduledEventSession;
    /**
     * Built once in the constructor and used only to hand out contexts through
     * createRootSystemSessionContext.
     */
    private final SystemSession rootSystemSession;
    private final ProjectModelStore modelProjectStore;
    private final Configuration configuration;
    private final ICore core;
    private final LocalComponent component;

    /**
     * Map of session ids to session objects that must be kept alive. See: {@link #keepAlive} and {@link #getSessionsToBeKeptAliveAndClearCurrentEntries}
     */
    private final Map<UUID, IDravivoObject> sessionObjectsToBeKeptAlive;

    public SessionManagerBase(final LocalComponent component, final Configuration configuration, final ISessionFactory sessionFactory,
                              final SystemSession scheduledEventSession) {
        this.sessionObjectsToBeKeptAlive = new ConcurrentHashMap<UUID, IDravivoObject>();

        this.component = component;
        this.core = component.core();
        this.sessionFactory = sessionFactory;
        this.scheduledEventSession = scheduledEventSession;
        this.rootSystemSession = new SystemSession(component);
        this.modelProjectStore = component.projectStore();

        this.configuration = configuration;
    }

    /**
     * Initializes a session for the given {@link User} under the given session id.
     * Existing sessions of the user are killed first, unless multiple sessions per user are allowed
     * and supported by the license. An existing anonymous session with the given id is reused.
     */
    public UserSession initializeSession(User user, String sessionId) throws CoreException {
        // The login is marked successful before any session work, so this holds even if a later
        // step throws.
        user.loginSuccessful(true);

        // Other sessions are killed unless the project allows multiple sessions per user and the
        // license has concurrent user restrictions; because of short-circuiting, the license check
        // and its warning run only when multiple sessions are allowed.
        if (!modelProjectStore.getProjectSettings().getModelSettings().getAllowUserMultipleSessions() || !hasConcurrentUserRestrictions()) {
            killExistingSessions(user);
        }

        // A null or empty id skips the lookup. A found session that is not anonymous yields an
        // empty Optional, so orElseGet falls back to a new cached session.
        UserSession userSession = getExistingSession(sessionId);
        if (userSession == null) {
            return createSession(user, true);
        } else {
            return reuseAnonymousSession(user, userSession)
                    .orElseGet(() -> createSession(user, true));
        }
    }

    protected Optional<UserSession> reuseAnonymousSession(User user, UserSession session) throws CoreException {
        // Locking on the session makes concurrent logins that present the same anonymous session
        // id take turns through the whole upgrade.
        synchronized (session) {
            if (!session.isAnonymous()) {
                return Optional.empty();
            }
            IDravivoObject tzObject = user.getTimeZoneObject();
            if (tzObject != null) {
                session.setTimeZone(tzObject);
            }

            // The sudo context is taken before associateWithUser, so getUser still returns the
            // anonymous user that is deleted further down.
            Context sudoContext = session.createContext().createSudoClone();
            User anonymousUser = session.getUser(sudoContext);

            session.associateWithUser(user);

            UUID oldSessionId = session.getId();

            // The user is looked up again by name through the sudo context; if that user is
            // missing, the upgrade aborts with a RuntimeException.
            User newUser = User.findUser(component, sudoContext, user.getName())
                    .orElseThrow(() -> new RuntimeException("Cannot find authenticated user."));

            session.setUser(newUser);

            // A fresh id is issued, so the id the client sent while anonymous no longer names this
            // session in the cache.
            session.regenerateId();
            core.getLogger("Core").trace("Changed Id of session '" + oldSessionId + "' to '" + session.getId() + "'");

            // We need to replace our session in the session cache
            sessionCache.remove(oldSessionId);
            sessionCache.put(session.getId(), session);
            IDravivoObject sessionMO = session.getDravivoObject();

            // A separate system session, closed by try-with-resources, deletes the anonymous user
            // object and commits the session object with its new user and id; if the previous user
            // is not anonymous, nothing is deleted and an IllegalStateException is thrown.
            try (SystemSession session2 = this.sessionFactory.createSystemSession(component)) {
                IContext systemContext = session2.createContext();
                if (!anonymousUser.isAnonymous()) {
                    throw new IllegalStateException("Trying to delete the previous user of the anonymous session, but the user is not anonymous! (User: " + newUser.getName() + ")");
                }
                core.delete(systemContext, anonymousUser.getDravivoObject());
                core.commit(systemContext, sessionMO);
            }

            // The guard skips building the message, which also asks the core for the concurrent
            // session count, when trace logging is off.
            if (core.getLogger("Core").isTraceEnabled()) {
                core.getLogger("Core").trace("Reusing anonymous session '" + session.getId() + "' for user " + newUser.getName() + " (Number of concurrent sessions: " + core.getNumberConcurrentSessions() + ").");
            }
            return Optional.of(session);
        }
    }

    private boolean hasConcurrentUserRestrictions() {
        if (component.licenseUtil().hasConcurrentUserRestrictions()) {
            return true;
        } else {
            core.getLogger("Core").warn("Signing in multiple times with the same user is only allowed when the license supports this.");
            return false;
        }
    }

    UserSession getExistingSession(String sessionId) {
        UserSession userSession = null;
        if (sessionId != null && ! sessionId.isEmpty()) {
            // UUID.fromString throws IllegalArgumentException for a string not in UUID form, so a
            // malformed id fails here instead of returning null.
            UUID uuid = UUID.fromString(sessionId);
            userSession = getSessionById(uuid);
        }
        return userSession;
    }

    /**
     * With addSessionToCache false, the session is returned but not cached, so in non-persistent
     * mode getSessionById will not find it.
     */
    public UserSession createSession(User user, boolean addSessionToCache) {
        // Check if the user is allowed by the license
        component.licenseUtil().checkSession(user);

        UserSession session;
        if (configuration.enablePersistentSessions()) {
            session = sessionFactory.createPersistentSession(component, user);
        } else {
            session = sessionFactory.createUserSession(component, user);
        }
        if (addSessionToCache) {
            sessionCache.put(session.getId(), session);
        }
        return session;
    }

    private void killExistingSessions(User user) {
        try(SystemSession session = this.sessionFactory.createSystemSession(component)) {
            if (configuration.enablePersistentSessions()) {
                IContext systemContext = session.createContext();
                // Finds every System.Session linked to this user through System.Session_User, with
                // the user object bound as a query variable.
                List<IDravivoObject> oldSessions = core.createXPathQuery(String.format("//%s[%s=$mendixuser]",
                        "System.Session", "System.Session_User"))
                        .setVariable("mendixuser", user.getDravivoObject())
                        .execute(systemContext);
                if (oldSessions.isEmpty()) {
                    return;
                }
                core.getLogger("Core").info("Killing old session for user " + user.getName() + " because new session is created.");
                // Each stored session is deleted, then its SessionId string is parsed back to a
                // UUID to evict the cached copy and pass it to rememberKilledSession; the info
                // line above is logged once per call.
                for (IDravivoObject old : oldSessions) {
                    core.delete(systemContext, old);
                    UUID oldSessionId = UUID.fromString((String) old.getValue(systemContext, "SessionId"));
                    sessionCache.remove(oldSessionId);
                    rememberKilledSession(oldSessionId);
                }
            } else {
                // Removing through the iterator of the values view drops the entry from
                // sessionCache itself; these sessions are matched by user name and are only
                // evicted, not destroyed.
                Iterator<UserSession> it = getCachedSessions().iterator();
                while (it.hasNext()) {
                    UserSession sess = it.next();
                    if (user.getName().equals(sess.getUserName())) {
                        it.remove();
                        rememberKilledSession(sess.getId());
                        core.getLogger("Core").info("Killing old session for user " + user.getName() + " because new session is created.");
                    }
                }
            }
        }
    }

    /**
     * Receives the id of each session killed because the same user logged in again.
     */
    protected abstract void rememberKilledSession(UUID sessionId);

    public UserSession getSessionById(UUID sessionId) {
        if (configuration.enablePersistentSessions()) {
            // Find the session in the cache
            UserSession session = sessionCache.get(sessionId);
            if (session != null) {
                // A cached system session is returned without checks, while a cached persistent
                // one must pass revalidate; otherwise it is evicted and null is returned.
                if (session.isSystemSession() || ((PersistentSession) session).revalidate()) {
                    return session;
                } else {
                    sessionCache.remove(sessionId);
                    return null;
                }
            } else {
                // A cache miss in persistent mode rebuilds the session from its stored object and
                // caches it, so the next lookup hits the cache.
                IDravivoObject sessionObject = retrieveUserSessionFromDatabase(sessionId);
                if (sessionObject == null) {
                    return null;
                }
                UserSession newSession = sessionFactory.createPersistentSession(this.component, sessionObject);
                sessionCache.put(newSession.getId(), newSession);
                return newSession;
            }
        } else {
            return sessionCache.get(sessionId);
        }
    }

    private IDravivoObject retrieveUserSessionFromDatabase(UUID sessionId) {
        try (SystemSession session = this.sessionFactory.createSystemSession(component)) {
            IContext systemContext = session.createContext();
            List<IDravivoObject> sessionObjects = core.createXPathQuery(String.format("//%s[%s=$sessionId]",
                    "System.Session", "SessionId"))
                    .setVariable("sessionId", sessionId.toString())
                    .execute(systemContext);
            // No match and several matches both yield null, so an id only resolves when exactly
            // one stored session carries it; duplicates are also logged as critical.
            if (sessionObjects.isEmpty()) {
                return null;
            }
            if (sessionObjects.size() > 1) {
                core.getLogger("Core").critical("Multiple sessions found using session id " + sessionId.toString());
                return null;
            }
            return sessionObjects.get(0);
        }
    }

    public Collection<UserSession> getCachedSessions() {
        return sessionCache.values();
    }

    public void destroy(UserSession session) {
        destroy(session, 0);
    }

    public void destroy(UserSession session, int reason) {
        // While another thread still runs a context for this session, the session is only made
        // non-interactive and stays cached; the warning turns the millisecond interval into
        // seconds, for example 300000 becomes 300.
        if (hasRunningExecutionsInOtherThreads(session)){
            session.setInteractive(false);
            this.component.core().getLogger("Core").warn(
                    "Failed to remove session '" + session.getId() +
                    "' for user '" + session.getUserName() +
                    "' because actions are still running for this session. Client access has been disabled. Session will be attempted to be removed again in " + (this.component.configuration().getClusterManagerActionInterval() / 1000L) + " seconds."
            );
            return;
        }

        // The keep-alive entry is dropped first, so a later drain does not hand out the object of
        // a session being destroyed.
        sessionObjectsToBeKeptAlive.remove(session.getId());

        // Storage deletion and destroy share one try: a failure in the first skips the second and
        // is logged with its cause, and the session is still removed from the cache below.
        try {
            session.deleteFromStorage(session.createSudoContext(), reason);
            session.destroy();
        } catch (Exception e) {
            this.component.core()
                    .getLogger("Core")
                    .error(
                            String.format("Failed to destroy session '%s', probably caused by a lock or running transaction on the database.", session.getId().toString()),
                            e
                    );
        }
        sessionCache.remove(session.getId());
    }

    private boolean hasRunningExecutionsInOtherThreads(ISession session) {
        // Cleared weak references and contexts without an execution thread are ignored, and
        // executions on the calling thread do not count, so destroy can proceed from within the
        // session's own action.
        for (WeakReference<IContext> contextWeakReference : component.runtime().getCurrentExecutions(session.getId())) {
            if (contextWeakReference.get() != null && contextWeakReference.get().getExecutionThread() != null && (contextWeakReference.get().getExecutionThread().getId() != Thread.currentThread().getId())) {
                return true;
            }
        }
        return false;
    }

    public IDravivoObject getUserRole(String name) {
        // Unknown names and ids throw CoreRuntimeException rather than returning null.
        if (!userRolesOnName.containsKey(name)) {
            throw new CoreRuntimeException("No UserRole with name '" + name + "' exists");
        }
        return userRolesOnName.get(name);
    }

    public IDravivoObject getUserRole(IDravivoIdentifier dravivoIdentifier) {
        if (!userRolesOnId.containsKey(dravivoIdentifier)) {
            throw new CoreRuntimeException("No UserRole with id '" + dravivoIdentifier + "' exists");
        }
        return userRolesOnId.get(dravivoIdentifier);
    }

    /**
     * Initializes the user roles based on the given build-in universe of user roles
     */
    public void initializeUserRoles(List<IDravivoObject> userRoles) {
        // A non-empty map on either side blocks a second call; an empty list leaves both maps
        // empty, so it does not count as initialization.
        if (userRolesOnId.size() != 0 || userRolesOnName.size() != 0) {
            throw new CoreRuntimeException("UserRoles can only be initialized once");
        }
        try (SystemSession session = this.sessionFactory.createSystemSession(component)) {
            Context systemContext = session.createSudoContext();
            for (IDravivoObject roleObject : userRoles) {
                userRolesOnId.put(roleObject.getId(), roleObject);
                userRolesOnName.put((String) roleObject.getValue(systemContext, "Name"), roleObject);
            }
        }
    }

    /**
     * Initializes a proxy session based on given IDravivoObject.
     */
    public UserSession initializeSessionProxy(IDravivoObject sessionObject) {
        // System.Session and any subtype are accepted. The object is wrapped as a persistent
        // session whatever the configuration, and it replaces any cached session with the same id.
        if (!core.isSubClassOf("System.Session", sessionObject.getType())) {
            throw new IllegalArgumentException("Session object should be of type System.Session or sub type");
        }
        UserSession session = sessionFactory.createPersistentSession(this.component, sessionObject);
        sessionCache.put(session.getId(), session);
        return session;
    }

    //This session is intended to be used when no user context is available and thus anything can be done.
    public Context createSystemContext() {
        // Each call creates a new system session from the factory and returns a sudo context on
        // it.
        return this.sessionFactory.createSystemSession(component).createSudoContext();
    }

    //Sudo context of the scheduled event session.
    public IContext createScheduledEventContext() {
        return scheduledEventSession.createSudoContext(IContext.ExecutionType.SCHEDULED_EVENT);
    }

    public void shutDown() {
        // Anonymous sessions are destroyed outright, while the others are kept and only lose their
        // autocommitted objects; the concurrent map lets destroy remove entries during this loop.
        for (UserSession session : sessionCache.values()) {
            if (session.isAnonymous()) {
                destroy(session);
            } else {
                session.getSessionDestroyer().deleteAutocommittedObjects();
            }
        }
    }

    public long getConcurrentUserCount(boolean anonymous) {

        long count = 0;
        // The mode is read from the core's configuration. In memory mode the cache is counted, so
        // three anonymous and two named sessions give 3 for true and 2 for false.
        if (!core.getConfiguration().enablePersistentSessions()) {
            for (UserSession session : getCachedSessions()) {
                if (anonymous && session.isAnonymous() || !anonymous && ! session.isAnonymous()) {
                    count++;
                }
            }
        } else {
            try (SystemSession session = this.sessionFactory.createSystemSession(component)) {
                // Stored sessions are counted by XPath on their user's IsAnonymous flag, and a
                // CoreException becomes a CoreRuntimeException.
                count = core.retrieveXPathQueryAggregate(session.createContext(), "COUNT(//System.Session[System.Session_User/System.User/IsAnonymous= " + (anonymous ? "true()" : "false()") + "])");
            } catch (CoreException e) {
                throw new CoreRuntimeException("Failed to retrieve number of concurrent users");
            }
        }

        return count;
    }

    /**
     * A later call for the same id overwrites the earlier object, so only the latest one is handed
     * out.
     */
    void keepAlive(final UUID sessionId, final IDravivoObject session) {
        this.sessionObjectsToBeKeptAlive.put(sessionId, session);
    }

    /**
     * Synchronized so that two callers cannot both receive the same entries. Each entry is removed
     * as it is taken, so a keepAlive that runs meanwhile is kept for a later call.
     */
    public synchronized List<IDravivoObject> getSessionsToBeKeptAliveAndClearCurrentEntries() {
        final List<IDravivoObject> lockedObjectList = Lists.newArrayList();
        for (UUID sessionId : sessionObjectsToBeKeptAlive.keySet()) {
            // remove returns null when expire or destroy dropped the entry after keySet was read,
            // hence the null check.
            IDravivoObject sessionObject = this.sessionObjectsToBeKeptAlive.remove(sessionId);
            if (sessionObject != null) {
                lockedObjectList.add(sessionObject);
            }
        }
        return lockedObjectList;
    }

    /**
     * Only forgets the session in memory: nothing is deleted from storage and the session is not
     * destroyed.
     */
    public void expire(final UserSession session) {
        UUID sessionId = session.getId();
        sessionCache.remove(sessionId);
        sessionObjectsToBeKeptAlive.remove(sessionId);
    }

    /**
     * Creates a context on the root system session.
     */
    IContext createRootSystemSessionContext() {
        return rootSystemSession.createContext();
    }

}
