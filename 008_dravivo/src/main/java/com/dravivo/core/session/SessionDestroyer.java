/*
 * Performs the one-time teardown of a session: it deletes objects still marked autocommitted in
 * the session's cache, drops that cache and destroys the session's action dispatcher. A lock and a
 * flag ensure that destroy completes its work at most once, however many callers race. The root
 * sets are held only to be exposed through getters, and the destroyer keeps no reference to the
 * session itself.
 */
package com.dravivo.core.session;

import com.google.common.collect.Maps;
import com.dravivo.core.cache.MxObjectCache;
import com.dravivo.core.component.ICore;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.logging.ILogNode;
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class SessionDestroyer {
    private LocalComponent component;
    private ICore core;

    /**
     * Private monitor used instead of this, so outside code that synchronizes on the destroyer
     * cannot block destroy.
     */
    private Object destroyLock = new Object();
    private boolean isDestroyed = false;

    /**
     * Registers all the mxObjects that should be retained for the duration of
     * this session, because they are part of a Java action for example
     */
    private final Set<IDravivoIdentifier> javaActionRoots;

    private final Set<IDravivoIdentifier> clientRoots;

    public final boolean isSystemSession;

    private String userName;
    private final UUID sessionId;
    protected final ILogNode logger;

    public SessionDestroyer(LocalComponent component, UUID sessionId, boolean isSystemSession, Set<IDravivoIdentifier> clientRoots, Set<IDravivoIdentifier> javaActionRoots) {
        this.component = component;
        this.core = component.core();
        this.logger = core.getLogger("Core");
        this.sessionId = sessionId;

        this.isSystemSession = isSystemSession;
        this.clientRoots = clientRoots;
        this.javaActionRoots = javaActionRoots;
    }

    public final void destroy(int inactivityInSeconds) {
        synchronized (destroyLock) {
            // A repeat call returns at once; the flag is set only after all three steps finish, so
            // if one of them throws, a later call repeats the teardown.
            if (isDestroyed) {
                return;
            }

            // Delete autocommitted objects without events
            deleteAutocommittedObjects();

            component.mxObjectCache().removeCache(sessionId);
            component.runtime().getActionDispatching().destroyDispatcher(sessionId);

            isDestroyed = true;
        }
    }

    /**
     * Filter for autocommitted objects, delete them if needed, write to log
     */
    void deleteAutocommittedObjects() {
        MxObjectCache cache = component.mxObjectCache();
        Map<String, List<IDravivoObject>> autocommittedObjectsByType = Maps.newHashMap();
        // Fetches every id the cache holds for this session; null entries are skipped.
        for (IDravivoObject obj : cache.fetchMany(this.sessionId, cache.getMxIds(this.sessionId), true)) {
            if (obj != null && obj.getState() == IDravivoObject.ObjectState.AUTOCOMMITTED) {
                // getAndAddToList returns the type's existing list, or a new one, with obj
                // appended, and put stores it back; two objects of type A and one of B end up as
                // {A: [a1, a2], B: [b1]}.
                autocommittedObjectsByType.put(obj.getType(), getAndAddToList(autocommittedObjectsByType, obj));
            }
        }

        // Log autocommitted objects, but don't do anything with this except deleting them without events
        if (autocommittedObjectsByType.size() > 0) {
            StringBuilder sb = new StringBuilder("Some autocommitted objects still existed on logout for session '"
                    + (this.isSystemSession ? "System" : this.getUserName()) + "'.\n");
            sb.append("Autocommitted objects are newly created objects which were not yet committed, but are inserted into the database because an associated object was committed.\n");
            sb.append("Autocommitted objects should explicitly have been committed, please check your model and apply the necessary changes. "
                    + "The autocommitted objects have been deleted from the database to prevent database corruption.");
            sb.append("Number of autocommitted objects per type which still existed for this session:\n");
            for (Map.Entry<String, List<IDravivoObject>> typeEntry : autocommittedObjectsByType.entrySet()) {
                sb.append("- " + typeEntry.getKey() + ": " + typeEntry.getValue().size() + " object(s).\n");
                // Each type's objects are deleted in one batch under a new system context while
                // the message is being built; the warning is logged only after all the deletions.
                component.core().deleteWithoutEvents(this.component.core().createSystemContext(), new ArrayList<>(typeEntry.getValue()), true);
            }
            logger.warn(sb.toString());
        }
    }

    private List<IDravivoObject> getAndAddToList(Map<String, List<IDravivoObject>> map, IDravivoObject obj) {
        List<IDravivoObject> list;
        if (map.get(obj.getType()) != null) {
            list = map.get(obj.getType());
        } else {
            list = new ArrayList<>();
        }
        list.add(obj);
        return list;
    }


    /**
     * Returns true if the session has been destroyed, false otherwise.
     * 
     * @return a boolean value
     */
    public boolean isDestroyed() {
        return isDestroyed;
    }

    public Set<IDravivoIdentifier> getClientRoots() {
        return clientRoots;
    }

    public Set<IDravivoIdentifier> getJavaActionRoots() {
        return javaActionRoots;
    }

    public String getUserName() {
        return userName;
    }

    protected void setUserName(String userName) {
        this.userName = userName;
    }

    public UUID sessionId() {
        return this.sessionId;
    }
}
