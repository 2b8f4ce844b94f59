/*
 * Keeps this node's user sessions in a concurrent cache keyed by session id, and when persistent
 * sessions are enabled checks and reloads them against System.Session rows in the database.
 * Sign-in runs through initializeSession, which may kill the user's older sessions and record
 * their ids as killed, then either turns an anonymous session into a user session or creates a new
 * one through createSession. Every session built here gets a SessionPhantomReference on a static
 * reference queue, which a daemon thread started by the constructor drains to run cleanup after
 * garbage collection. It also holds user roles and languages loaded once at start-up, and a
 * keep-alive set that destroy and the keep-alive drain both change.
 */
package com.dravivo.core.session;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.dravivo.core.action.Context;
import com.dravivo.core.CoreException;
import com.dravivo.core.CoreRuntimeException;
import com.dravivo.core.component.ICore;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.core.conf.Configuration;
import com.dravivo.core.util.license.LicenseUtil;
import com.dravivo.core.util.license.UserLimitation;
import com.dravivo.logging.ILogNode;
import com.dravivo.modelstorage.ProjectModelStore;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.ISession;

import java.lang.ref.PhantomReference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class SessionManager  {

    /**
     * Both role maps are filled together by initializeUserRoles and read by the getUserRole
     * overloads, which throw for an unknown key instead of returning null.
     */
    private final Map<IDravivoIdentifier, IDravivoObject> userRolesOnId = Maps.newConcurrentMap();
    private final Map<String, IDravivoObject> userRolesOnName = Maps.newConcurrentMap();
    /**
     * Filled once by initializeLanguages; getLanguage returns null for an id or code not found
     * here.
     */
    private final Map<IDravivoIdentifier, Language> languagesOnId = Maps.newConcurrentMap();
    private final Map<String, Language> languagesOnCode = Maps.newConcurrentMap();
    /**
     * Sessions by id. Without persistent sessions this is the only record; with them it sits in
     * front of the System.Session rows and is refilled from the database on a miss.
     */
    private final Map<UUID, UserSession> sessionCache = Maps.newConcurrentMap();
    /**
     * Ids removed because the same user signed in again, with the time of removal; this class only
     * ever adds entries.
     */
    private final Map<UUID, Date> killedSessionsWithKillDate = Maps.newConcurrentMap();

    private final SystemSession scheduledEventSession;
    private final ProjectModelStore modelProjectStore;
    private final Configuration configuration;

    private final ICore core;
    private final LocalComponent component;

    /**
     * Static, so all SessionManager instances share one queue and any instance's cleanup thread
     * may take references created by another.
     */
    private static final ReferenceQueue<ISession> referenceQueue = new ReferenceQueue<>();

    /**
     * The cleanup thread removes each dequeued reference from this map; nothing in this class adds
     * to it.
     */
    static final Map<PhantomReference<ISession>, Boolean> phantomReferences = new ConcurrentHashMap<>();

    /**
     * Map of session ids to session objects that must be kept alive. See: {@link #keepAlive} and
     * {@link #getSessionsToBeKeptAliveAndClearCurrentEntries}
     */
    private final Map<UUID, IDravivoObject> sessionObjectsToBeKeptAlive = new ConcurrentHashMap<UUID, IDravivoObject>();

    /**
     * cleanupThread is a field initializer, so it already exists when the constructor body starts
     * it; as a daemon it does not keep the JVM alive.
     */
    public SessionManager(LocalComponent component, Configuration configuration, SystemSession scheduledEventSession){
        this.component = component;
        this.core = component.core();

        this.scheduledEventSession = scheduledEventSession;
        this.modelProjectStore = component.projectStore();
        this.configuration = configuration;
        cleanupThread.setDaemon(true);
        cleanupThread.start();

    }

    public UserSession initializeSession(User user, String sessionId) throws CoreException {

        // The user record is reset and committed before any older sessions are killed or a session
        // is created, so a later exception still leaves the login recorded.
        user.setFailedLogins(0);
        user.fixLanguage();
        user.updateLastLogin();
        user.commit();

        // Older sessions are killed when the model forbids multiple sessions per user, or when the
        // license has no concurrent limitation; for example, multiple sessions allowed with a
        // CONCURRENT license keeps them, while the same setting with no concurrent limitation
        // kills them.
        if (!modelProjectStore.getProjectSettings().getModelSettings().getAllowUserMultipleSessions() || !hasConcurrentUserRestrictions()) {
            killExistingSessions(user);
        }

        // A null or empty id yields no session; a malformed id makes UUID.fromString throw
        // IllegalArgumentException.
        UserSession session = getExistingSession(sessionId);

        // Convert anonymous session into a user session.
        // If the user did not yet have a session, create a new one.
        if (session != null && session.getUser().isAnonymous()) {

            IDravivoObject mo = user.getTimeZoneObject();
            if (mo != null) {
                session.setTimeZone(mo);
            }

            // Captured before the session is re-associated, because this object is passed to the
            // sign-in microflow and then deleted.
            IDravivoObject anonymousUserObject = session.getUser().getDravivoObject();

            session.associateWithUser(user);

            // A fresh User is loaded by name through a sudo context of the converted session and
            // becomes the session's user only after the microflow has run.
            User signedInUser = new User(component, session.createContext().getSudoContext(), user.getName());
            String signInMicroflow = component.projectStore().getSecurity().getSignInMicroflow();
            // With an empty microflow name the microflow call is skipped.
            if (!signInMicroflow.isEmpty()) {
                ImmutableMap<String, IDravivoObject> backwardsCompatibleArguments = ImmutableMap
                        .of("AnonymousUser", anonymousUserObject,
                                "SignedInUser", signedInUser.getDravivoObject());
                core.execute(session.createContext().getSudoContext(), signInMicroflow, backwardsCompatibleArguments);
            }
            session.setUser(signedInUser);
            // The anonymous user object is deleted in a separate system session, closed by
            // try-with-resources.
            try (SystemSession systemSession = createSystemSession(component)) {
                core.delete(systemSession.createContext(), anonymousUserObject);
            }
        } else {
            // Reached when no session exists for the id or it already belongs to a signed-in user;
            // a new session is created and cached instead of reusing the existing one.
            session = createSession(user, true); // create and add to cache
        }

        return session;
    }

    /**
     * Returns true in development mode or when any license limitation is CONCURRENT or
     * CONCURRENT_ANONYMOUS; otherwise logs a warning and returns false.
     */
    private boolean hasConcurrentUserRestrictions() {
        if (core.isInDevelopment()) {
            return true;
        }
        for (UserLimitation limitation : component.licenseUtil().getUserLimitations()) {
            LicenseUtil.UserLimitationType userLimitationType = limitation.getUserLimitationType();
            if (userLimitationType == LicenseUtil.UserLimitationType.CONCURRENT || userLimitationType == LicenseUtil.UserLimitationType.CONCURRENT_ANONYMOUS) {
                return true;
            }
        }
        core.getLogger("Core").warn("Signing in multiple times with the same user is only allowed when the license supports this.");
        return false;
    }

    private UserSession getExistingSession(String sessionId) throws CoreException {
        UserSession session = null;
        if (sessionId != null && !sessionId.isEmpty()) {
            UUID sessionUUID = UUID.fromString(sessionId);
            session = this.getSessionById(sessionUUID); // sessions from DB are automatically added to the cache
        }
        return session;
    }

    public UserSession createSession(User user, boolean addToCache) throws CoreException {

        // If the license check throws, no session is created or cached.
        component.licenseUtil().checkSession(user);

        UserSession session;

        if (component.configuration().enablePersistentSessions()) {
            session = createPersistentSession(user);
        } else {
            session = createUserSession(user);
        }

        // With addToCache false, getSessionById cannot find the session in non-persistent mode;
        // with persistent sessions it can still be reloaded from its database row.
        if (addToCache) {
            sessionCache.put(session.getId(), session);
        }

        return session;
    }


    /**
     * Each factory registers a phantom reference so the cleanup thread can run the session's
     * destroyer after the session is garbage collected.
     */
    UserSession createUserSession(User user) {
        UserSession session = new UserSession(component, user);
        createPhantomReference((session));
        return session;
    }


    UserSession createPersistentSession(User user) {
        PersistentSession session = new PersistentSession(component, user);
        createPhantomReference((session));
        return session;
    }


    UserSession createSessionFromObject(IDravivoObject mo) {
        PersistentSession session = new PersistentSession(component, mo);
        createPhantomReference((session));
        return session;
    }

    public SystemSession createSystemSession(LocalComponent component) {
        SystemSession session = new SystemSession(component);
        createPhantomReference((session));
        return session;
    }

    /**
     * The destroyer and logger are handed to the reference here because a phantom reference cannot
     * reach its session once it is dequeued.
     */
    public SessionPhantomReference createPhantomReference(ISession session) {
        return new SessionPhantomReference(session, session.getSessionDestroyer(), core.getLogger("Core"), referenceQueue);
    }


    /**
     * With persistent sessions, the database rows are deleted and the cache entries and session
     * state dropped. Without them, only the in-memory cache is pruned, matched by user name. In both
     * cases the id is recorded as killed, so isSessionKilledByNewLogin can report it.
     */
    private void killExistingSessions(User user) throws CoreException {

        if (configuration.enablePersistentSessions()) {
            try (SystemSession systemSession = createSystemSession(component)) {
                IContext ctx = systemSession.createContext();

                // Matches sessions by the user object's numeric id, formatted into the XPath
                // pattern.
                List<IDravivoObject> sessions = core.retrieveXPathQueryEscaped(ctx, "//%s[%s='%s']",
                        "System.Session", "System.Session_User", String.valueOf(user.getDravivoObject().getId().toLong()));
                if (!sessions.isEmpty()) {
                    core.getLogger("Core").info("Killing old session for user " + user.getName() + " because new session is created.");

                    for (IDravivoObject s : sessions) {
                        core.delete(ctx, s);
                        UUID sessionId = UUID.fromString((String) s.getValue(ctx, "SessionId"));
                        // Each id is also removed from the cache and the session state store, and
                        // its row is already deleted, so a later getSessionById neither finds it
                        // cached nor reloads it.
                        sessionCache.remove(sessionId);
                        killedSessionsWithKillDate.put(sessionId, new Date());
                        this.component.sessionStateStore().delete(sessionId);
                    }
                }
            }
        } else {
            // Removing through the values iterator removes the entry from sessionCache; the
            // session itself is not destroyed here.
            Iterator<UserSession> sessions = getSessions().iterator();
            while (sessions.hasNext()) {
                UserSession session = sessions.next();
                if (session.getUser().getName().equals(user.getName())) {
                    sessions.remove();
                    killedSessionsWithKillDate.put(session.getId(), new Date());
                    core.getLogger("Core").info("Killing old session for user " + user.getName() + " because new session is created.");
                }
            }
        }
    }


    public UserSession getSessionById(UUID sessionId) throws CoreException {

        if (configuration.enablePersistentSessions()) {

            UserSession session = sessionCache.get(sessionId);

            // A cached system session is returned without a database check; a cached user session
            // is returned only while its row still exists, and stays in the cache when the row is
            // gone.
            if (session != null) {
                if (session.isSystemSession()) {
                    return session;
                }
                IDravivoObject sessionDravivoObject = retrieveUserSessionFromDatabase(sessionId);
                if (sessionDravivoObject == null) {
                    return null;
                }
                return session;
            } else {
                IDravivoObject sessionDravivoObject = retrieveUserSessionFromDatabase(sessionId);

                if (sessionDravivoObject == null) {
                    return null;
                }

                // A miss that matches one row rebuilds the session from that row and caches it
                // under its own id.
                session = createSessionFromObject(sessionDravivoObject);
                sessionCache.put(session.getId(), session);
                return session;
            }
        } else {
            // Without persistent sessions an uncached id yields null.
            return sessionCache.get(sessionId);
        }
    }

    private IDravivoObject retrieveUserSessionFromDatabase(UUID sessionId) throws CoreException {
        try (SystemSession systemSession = createSystemSession(component)) {
            IContext ctx = systemSession.createContext();
            List<IDravivoObject> sessionDravivoObjects = core.retrieveXPathQueryEscaped(ctx, "//%s[%s='%s']",
                    "System.Session", "SessionId", sessionId.toString()
            );

            // Zero rows and more than one row both yield null, so a duplicated id behaves like an
            // unknown session.
            if (sessionDravivoObjects.isEmpty()) {
                return null;
            } else if (sessionDravivoObjects.size() > 1) {
                core.getLogger("Core").critical("Multiple sessions found using session id " + sessionId.toString());
                return null;

            }
            return sessionDravivoObjects.get(0);
        }
    }

    public boolean contains(UUID sessionId) {
        return sessionCache.containsKey(sessionId);
    }

    public boolean isSessionKilledByNewLogin(UUID sessionId) {
        return killedSessionsWithKillDate.containsKey(sessionId);
    }

    /**
     * Returns the live map, not a copy.
     */
    public Map<UUID, Date> getKilledSessionsWithKillDate() {
        return killedSessionsWithKillDate;
    }

    /**
     * Return the underlying collection of sessions.
     * Be aware that the collection may be modified during concurrent use.
     *
     * @return the collection of sessions
     */
    public Collection<UserSession> getSessions() {
        return sessionCache.values();
    }

    public void destroy(UserSession session) {
        destroy(session, 0);
    }

    /**
     * Throws for a session that is not in the cache. DeleteMode is passed to deleteFromStorage;
     * the one-argument overload uses 0.
     */
    public void destroy(UserSession session, int DeleteMode) {
        if (!sessionCache.containsKey(session.getId())) {
            throw new IllegalArgumentException("Session '" + session.getId() + "' is not managed by the session manager");
        }

        // A session busy in another thread is only made non-interactive and stays cached; the log
        // states the retry delay in seconds, e.g. an interval of 300000 ms reads as 300 seconds.
        if (this.hasRunningExecutionsInOtherThreads(session)) {
            session.setInteractive(false);
            component.core().getLogger("Core").warn("Failed to remove session '" + session.getId() + "' for user '" + session.getUser().getName() + "' " +
                    "because actions are still running for this session. Client access has been disabled. " +
                    "Session will be attempted to be removed again in " +
                    (component.configuration().getClusterManagerActionInterval() / 1000L) + " seconds.");
            return;
        }

        component.core().getLogger("Core").info("Removing session for user '" + session.getUser().getName() + "'");
        // Storage is deleted before the in-memory session is destroyed and uncached, and the
        // keep-alive entry is dropped so a later keep-alive drain does not return this session.
        session.deleteFromStorage(session.createSudoContext(), DeleteMode);
        session.destroy();
        sessionCache.remove(session.getId());
        sessionObjectsToBeKeptAlive.remove(session.getId());
    }

    /**
     * Only live contexts whose execution thread is not the caller's count; collected contexts,
     * contexts without a thread and those in this thread do not block destruction.
     */
    private boolean hasRunningExecutionsInOtherThreads(ISession session) {
        for (WeakReference<? extends IContext> contextRef : component.runtime().getCurrentExecutions(session.getId())) {
            //check if get is null and if that thread is not equal to calling thread
            if (contextRef.get() != null && contextRef.get().getExecutionThread() != null && contextRef.get().getExecutionThread().getId() != Thread.currentThread().getId()) {
                return true;
            }
        }

        //sessions that are idle or currently executing in this thread wont keep session alive
        return false;
    }

    /**
     * Drops every cached session whose id is not in the set, without destroying it or recording it
     * as killed.
     */
    public void retainAll(Set<UUID> sessionIds) {
        sessionCache.keySet().retainAll(sessionIds);
    }

    /**
     * An unknown name throws CoreRuntimeException instead of returning null.
     */
    public IDravivoObject getUserRole(String name) {
        if (!userRolesOnName.containsKey(name)) {
            throw new CoreRuntimeException("No UserRole with name '" + name + "' exists");
        }
        return userRolesOnName.get(name);
    }

    public IDravivoObject getUserRole(IDravivoIdentifier id) {
        if (!userRolesOnId.containsKey(id)) {
            throw new CoreRuntimeException("No UserRole with id '" + id + "' exists");
        }
        return userRolesOnId.get(id);
    }

    /**
     * Fails if either map already has entries, so a second call never mixes old and new roles.
     * Each role's Name is read through one system context, whose session is closed afterwards.
     */
    public void initializeUserRoles(List<IDravivoObject> userRoles) {
        if (userRolesOnId.size() != 0 || userRolesOnName.size() != 0) {
            throw new CoreRuntimeException("UserRoles can only be initialized once");
        }

        try (SystemSession systemSession = createSystemSession(component)) {
            IContext systemContext = systemSession.createSudoContext();
            for (IDravivoObject userRole : userRoles) {
                userRolesOnId.put(userRole.getId(), userRole);
                // With duplicate names the later role replaces the earlier one in the name map,
                // while both stay in the id map.
                userRolesOnName.put((String)userRole.getValue(systemContext, "Name"), userRole);
            }
        }
    }

    /**
     * Creates a session from an existing System.Session object and adds it to the cache.
     */
    public UserSession initializeSessionProxy(IDravivoObject sessionObject) throws CoreException {

        // Accepts System.Session or any subtype; other types throw before a session is created.
        if (core.isSubClassOf("System.Session", sessionObject.getType())) {
            UserSession session = createSessionFromObject(sessionObject);
            sessionCache.put(session.getId(), session);
            return session;
        } else {
            //Sanity check
            throw new IllegalArgumentException("Session object should be of type System.Session or sub type");
        }
    }

    /**
     * Fails if either map is already filled; a duplicate language code keeps the later language in
     * the code map.
     */
    public void initializeLanguages(List<IDravivoObject> languageList) {
        if (languagesOnId.size() != 0 || languagesOnCode.size() != 0) {
            throw new CoreRuntimeException("Languages can only be initialized once");
        }

        for (IDravivoObject language : languageList) {
            Language lang = new Language(component, language);
            languagesOnId.put(language.getId(), lang);
            languagesOnCode.put(lang.getCode(), lang);
        }
    }

    /**
     * A null id gives the default language from the I18N module; an unknown id gives null.
     */
    public Language getLanguage(IDravivoIdentifier languageGUID) {
        if( languageGUID == null ){
            return component.runtime().getI18NModule().getDefaultLanguage(component);
        }
        return languagesOnId.get(languageGUID);
    }

    public Language getLanguage(String languageCode) {
        // Null and empty codes both give the default language; an unknown code gives null.
        if( languageCode == null || languageCode.isEmpty() ){
            return component.runtime().getI18NModule().getDefaultLanguage(component);
        }
        return languagesOnCode.get(languageCode);
    }

    public IContext createSystemContext() {
        // createSystemSession registers the session for phantom cleanup; the trace message is
        // built only when trace logging is on.
        Session session = createSystemSession(component);
        ILogNode sessionLogger = component.core().getLogger("Core");
        if (sessionLogger.isTraceEnabled())
            sessionLogger.trace("Creating system session '" + session.getId() + "'");
        return session.createSudoContext();
    }

    public IContext createScheduledEventContext() {
        // Every call uses the single scheduled-event session given to the constructor and tags the
        // context with the SCHEDULED_EVENT execution type.
        Context context = scheduledEventSession.createSudoContext();
        context.setExecutionType(IContext.ExecutionType.SCHEDULED_EVENT);
        return context;
    }


    public void shutDown() {
        // Anonymous sessions go through destroy, which deletes their storage and uncaches them;
        // other sessions only have their destroyer run and stay in the cache. destroy removes
        // entries during this loop, which the concurrent map's iteration allows.
        for(UserSession session : sessionCache.values()) {
            if(session.getUser().isAnonymous()) {
                destroy(session);
            } else {
                session.getSessionDestroyer().destroy();
            }
        }
    }

    public long getConcurrentUserCount(boolean anonymous) {
        long result = 0L;
        if (! core.getConfiguration().enablePersistentSessions()) {
            for (ISession session : this.getSessions()) {
                // The condition holds exactly when the user's isAnonymous equals the anonymous
                // argument.
                if ((anonymous && session.getUser().isAnonymous()) || (!anonymous && !session.getUser().isAnonymous())) {
                    result++;
                }
            }
        } else {
            try (SystemSession systemSession = createSystemSession(component)) {
                // With persistent sessions this counts System.Session rows whose user has the
                // matching IsAnonymous flag, not the local cache.
                result = core.retrieveXPathQueryAggregate(systemSession.createContext(),
                        "COUNT(//System.Session[System.Session_User/System.User/IsAnonymous= " + (anonymous ? "true()" : "false()") + "])");
            } catch (CoreException e) {
                // A CoreException from the query is rethrown as CoreRuntimeException.
                throw new CoreRuntimeException("Failed to retrieve number of concurrent users");
            }
        }
        return result;
    }

    /**
     * Marks a persistent session object to be kept alive by the next cluster keep-alive run.
     */
    void keepAlive(final UUID sessionId, final IDravivoObject session) {
        this.sessionObjectsToBeKeptAlive.put(sessionId, session);
    }

    /**
     * Synchronized so that two callers cannot both receive the same entries. Each entry is removed
     * as it is taken, so a keepAlive that runs meanwhile is kept for a later call.
     */
    public synchronized List<IDravivoObject> getSessionsToBeKeptAliveAndClearCurrentEntries() {
        final List<IDravivoObject> lockedObjectList = new java.util.ArrayList<IDravivoObject>();
        for (UUID sessionId : sessionObjectsToBeKeptAlive.keySet()) {
            IDravivoObject sessionObject = this.sessionObjectsToBeKeptAlive.remove(sessionId);
            // destroy may remove an entry after its key is listed, so a null from remove is
            // skipped.
            if (sessionObject != null) {
                lockedObjectList.add(sessionObject);
            }
        }
        return lockedObjectList;
    }

    /**
     * Runs forever: remove() blocks until a session reference is enqueued, then its cleanup runs;
     * an exception is logged so the loop keeps going, and the reference is dropped from
     * phantomReferences either way.
     */
    Thread cleanupThread = new Thread() {

        @Override
        public void run() {

            while(true){
                SessionPhantomReference reference = null;
                try {
                    // The cast holds because referenceQueue is private and only
                    // createPhantomReference enqueues SessionPhantomReference objects on it.
                    reference = (SessionPhantomReference) referenceQueue.remove();
                    reference.cleanup();
                } catch (Exception e) {
                    core.getLogger("Core").error("An error occurred during destroying session", e);
                }
                finally {
                    phantomReferences.remove(reference);
                }

            }
        }
    };

}
