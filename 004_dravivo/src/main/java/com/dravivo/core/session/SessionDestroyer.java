/*
 * Tears down a session once: it deletes objects the session left in AUTOCOMMITTED state, drops the
 * session's object cache and destroys its action dispatcher. The root sets it holds are the
 * session's own collections, not copies. Repeated destroy calls are ignored after the first one
 * completes, because a flag is checked under a private lock.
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
   * Serialises destroy calls so two threads cannot run the teardown for the same session at once.
   */
  private Object destroyLock = new Object();
  private boolean isDestroyed = false;
  private final Set<IDravivoIdentifier> javaActionRoots;
  private final Set<IDravivoIdentifier> clientRoots;
  public final boolean isSystemSession;
  /**
   * Null unless setUserName is called; used only in the warning for non-system sessions.
   */
  private String userName;
  private final UUID sessionId;
  protected final ILogNode logger;

  public SessionDestroyer(final LocalComponent component, final UUID sessionId, final boolean isSystemSession, final Set<IDravivoIdentifier> clientRoots, final Set<IDravivoIdentifier> javaActionRoots) {
    this.component = component;
    this.core = component.core();
    this.logger = core.getLogger("Core");
    this.sessionId = sessionId;
    this.isSystemSession = isSystemSession;
    this.clientRoots = clientRoots;
    this.javaActionRoots = javaActionRoots;
  }

  public final void destroy(final int initialRemovalDelay) {
    synchronized (destroyLock) {
      // Makes repeat calls no-ops; the flag is set only at the end, so a teardown that throws
      // earlier leaves it false.
      if (isDestroyed) {
        return;
      }

      // Must run before removeCache, because it finds the objects to delete in this session's
      // cache.
      deleteAutocommittedObjects();

      //Clean up the cache.
      @SuppressWarnings("deprecation")
      MxObjectCache mxObjectCache = component.mxObjectCache();

      mxObjectCache.removeCache(sessionId);

      component.runtime().getActionDispatching().destroyDispatcher(sessionId);

      isDestroyed = true;

    }
  }

  void deleteAutocommittedObjects() {
    MxObjectCache cache = component.mxObjectCache();
    Map<String,List<IDravivoObject>> autocommittedObjectsPerType = Maps.newHashMap();

    // Fetches every cached object of the session and groups only non-null AUTOCOMMITTED ones by
    // type name.
    for (IDravivoObject mxObject : cache.fetchMany(sessionId, cache.getMxIds(sessionId), true)) {
      if (mxObject!=null && mxObject.getState() == IDravivoObject.ObjectState.AUTOCOMMITTED)
        autocommittedObjectsPerType.put(mxObject.getType(), getAndAddToList(autocommittedObjectsPerType, mxObject));
    }

    // Nothing is deleted or logged when no autocommitted objects were found.
    if (autocommittedObjectsPerType.size()>0) {
      StringBuilder message = new StringBuilder("Some autocommitted objects still existed on logout for session '" + (isSystemSession ? "System" : getUserName()) + "'.\n");
      message.append("Autocommitted objects are newly created objects which were not yet committed, but are inserted into the database because an associated object was committed.\n");
      message.append("Autocommitted objects should explicitly have been committed, please check your model and apply the necessary changes. The autocommitted objects have been deleted from the database to prevent database corruption.");
      message.append("Number of autocommitted objects per type which still existed for this session:\n");

      for (Map.Entry<String, List<IDravivoObject>> entry : autocommittedObjectsPerType.entrySet()) {
        message.append("- ").append(entry.getKey()).append(": " + entry.getValue().size() + " object(s).\n");

        // Deletes one type's objects per call, using a fresh system context and a copied list.
        component.core().deleteWithoutEvents(component.core().createSystemContext(), new ArrayList<>(entry.getValue()), true);
      }

      // The warning is logged after all deletions, with one count line per type.
      logger.warn(message.toString());
    }
  }

  private List<IDravivoObject> getAndAddToList(Map<String, List<IDravivoObject>> autocommittedObjectsPerType, IDravivoObject mxObject) {
    // Returns the type's existing list with the object appended, or a new one-element list; the
    // caller's put then stores it, so the first object of a type creates its entry and later ones
    // reuse it.
    List<IDravivoObject> list = autocommittedObjectsPerType.get(mxObject.getType())!=null?autocommittedObjectsPerType.get(mxObject.getType()):new ArrayList<IDravivoObject>();
    list.add(mxObject);
    return list;
  }

  public boolean isDestroyed() {
    return this.isDestroyed;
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

  public UUID sessionId() {
    return sessionId;
  }

  protected void setUserName(String name) {
    this.userName = name;
  }

}
