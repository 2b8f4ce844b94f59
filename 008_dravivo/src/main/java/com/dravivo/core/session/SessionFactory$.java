/*
 * Creates sessions of three kinds and tracks each with a phantom reference, so a session that
 * becomes unreachable is still torn down. A single instance is built in the static initializer and
 * published in MODULE$. Its constructor starts a daemon thread that blocks on the reference queue
 * and cleans up each enqueued reference. apply picks the session class from the session type, and
 * the create methods are typed wrappers that pass null for the user or login object they do not
 * supply.
 */
package com.dravivo.core.session;

import com.dravivo.LogCategories;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.core.impl.MxRuntimeImpl;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.ISession;

import java.lang.ref.ReferenceQueue;
import java.util.concurrent.ConcurrentHashMap;

import scala.Enumeration;
import scala.MatchError;

public final class SessionFactory$ implements ISessionFactory {
    public static SessionFactory$ MODULE$;
    /**
     * Keeps every live SessionPhantomReference strongly reachable, since a phantom reference that
     * is itself collected is never enqueued; entries are removed after processing.
     */
    private final ConcurrentHashMap<SessionPhantomReference, Object> phantomReferences;
    private final ReferenceQueue<ISession> referenceQueue;
    private final Thread referenceThread;

    static {
        new SessionFactory$();
    }

    public ConcurrentHashMap<SessionPhantomReference, Object> phantomReferences() {
        return this.phantomReferences;
    }

    public ReferenceQueue<ISession> referenceQueue() {
        return this.referenceQueue;
    }

    public Thread referenceThread() {
        return this.referenceThread;
    }

    public Session apply(Enumeration.Value sessionType, LocalComponent component, User user, IDravivoObject loginUsedObject) {
        Enumeration.Value userSessionType = SessionType$.MODULE$.UserSession();
        Session session;
        // Each type constant is compared null-safely: a null constant matches only a null
        // sessionType, otherwise equals decides. Types are tried in the order user, system,
        // persistent, and any other value throws MatchError.
        if (userSessionType == null) {
            if (sessionType == null) {
                session = new UserSession(component, user);
                Session result = session;
                createPhantomReference(result, component);
                return result;
            }
        } else if (userSessionType.equals(sessionType)) {
            session = new UserSession(component, user);
            Session result = session;
            createPhantomReference(result, component);
            return result;
        }

        Enumeration.Value systemSessionType = SessionType$.MODULE$.SystemSession();
        if (systemSessionType == null) {
            if (sessionType == null) {
                session = new SystemSession(component);
                Session result = session;
                createPhantomReference(result, component);
                return result;
            }
        } else if (systemSessionType.equals(sessionType)) {
            session = new SystemSession(component);
            Session result = session;
            createPhantomReference(result, component);
            return result;
        }

        Enumeration.Value persistentSessionType = SessionType$.MODULE$.PersistentSession();
        if (persistentSessionType == null) {
            if (sessionType == null) {
                // A persistent session is built from the user when one is given, and otherwise
                // from the login object.
                Session result = user == null ? new PersistentSession(component, loginUsedObject) : new PersistentSession(component, user);
                createPhantomReference(result, component);
                return result;
            }
        } else if (persistentSessionType.equals(sessionType)) {
            Session result = user == null ? new PersistentSession(component, loginUsedObject) : new PersistentSession(component, user);
            createPhantomReference(result, component);
            return result;
        }

        throw new MatchError(sessionType);
    }

    /**
     * Default for the user argument of apply.
     */
    public User apply$default$3() {
        return null;
    }

    public IDravivoObject apply$default$4() {
        return null;
    }

    public SessionPhantomReference createPhantomReference(ISession session, LocalComponent component) {
        // The destroyer is passed separately because a phantom reference never returns its
        // referent, so cleanup cannot reach the session once it is queued.
        SessionPhantomReference ref = new SessionPhantomReference(session, session.getSessionDestroyer(), component.core().getLogger(LogCategories.SESSION), this.referenceQueue());
        this.phantomReferences().put(ref, true);
        return ref;
    }

    @Override
    public UserSession createUserSession(LocalComponent component, User user) {
        // The cast holds because apply builds a UserSession for this type.
        return (UserSession)this.apply(SessionType$.MODULE$.UserSession(), component, user, this.apply$default$4());
    }

    @Override
    public PersistentSession createPersistentSession(LocalComponent component, User user) {
        return (PersistentSession)this.apply(SessionType$.MODULE$.PersistentSession(), component, user, this.apply$default$4());
    }

    public PersistentSession createPersistentSession(LocalComponent component, IDravivoObject loginUsedObject) {
        return (PersistentSession)this.apply(SessionType$.MODULE$.PersistentSession(), component, this.apply$default$3(), loginUsedObject);
    }

    public SystemSession createSystemSession(LocalComponent component) {
        return (SystemSession)this.apply(SessionType$.MODULE$.SystemSession(), component, this.apply$default$3(), this.apply$default$4());
    }

    private SessionFactory$() {
        // MODULE$ is assigned before the thread starts, because the thread reaches the queue and
        // the map through it.
        MODULE$ = this;
        this.phantomReferences = new ConcurrentHashMap();
        this.referenceQueue = new ReferenceQueue();
        // Cleans up sessions whose phantom references have been enqueued
        this.referenceThread = new Thread() {
            public void run() {
                // Loops for the life of the process; being a daemon thread, set below, it does not
                // keep the JVM from exiting.
                while (true) {
                    SessionPhantomReference ref = null;

                    try {
                        // remove() blocks until the garbage collector enqueues a reference; any
                        // exception, including one from cleanup, is logged and the loop goes on.
                        ref = (SessionPhantomReference)SessionFactory$.MODULE$.referenceQueue().remove();
                        ref.cleanup();
                    } catch (Exception e) {
                        MxRuntimeImpl.getInstance().getMainComponent().core().getLogger(LogCategories.SESSION).error("An error occurred during destroying session.", e);
                    } finally {
                        try {
                            // Runs even when cleanup fails, so processed references leave the map;
                            // if remove() was interrupted, ref is still null and ConcurrentHashMap
                            // rejects the null key, which the inner catch logs.
                            SessionFactory$.MODULE$.phantomReferences().remove(ref, true);
                        } catch (Exception e) {
                            MxRuntimeImpl.getInstance().getMainComponent().core().getLogger(LogCategories.SESSION).error("An error occurred during removing the phantom reference.", e);
                        }

                    }
                }
            }
        };
        this.referenceThread().setDaemon(true);
        this.referenceThread().start();
    }
}
