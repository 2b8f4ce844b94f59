/*
 * Tears down one session: under a lock it deletes objects still autocommitted in the session's
 * cache, drops that cache and destroys the session's action dispatcher. It then marks itself
 * destroyed, so later calls do nothing. The root sets it holds are the ones passed in by the
 * session, not copies.
 */
package com.dravivo.core.session;

import com.google.common.collect.Maps;
import com.dravivo.core.cache.MxObjectCache;
import com.dravivo.core.component.ICore;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.logging.ILogNode;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.IUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class SessionDestroyer
{
  private LocalComponent component;
  private ICore core;
  private Object destroyLock = new Object();
  private boolean isDestroyed = false;
  public final boolean isSystemSession;
  private final Set<IDravivoIdentifier> javaActionRoots;
  private final Set<IDravivoIdentifier> clientRoots;
  private final IUser userObject;
  public final IDravivoObject sessionObject;
  private final UUID sessionId;
  protected final ILogNode logger;

  public SessionDestroyer(LocalComponent component, UUID sessionId, IUser userObject, IDravivoObject sessionObject, boolean isSystemSession, Set<IDravivoIdentifier> clientRoots, Set<IDravivoIdentifier> javaActionRoots)
  {
    this.component = component;
    this.core = component.core();
    this.logger = this.core.getLogger("Core");
    this.sessionId = sessionId;
    this.userObject = userObject;
    this.sessionObject = sessionObject;
    this.isSystemSession = isSystemSession;

    this.clientRoots = clientRoots;
    this.javaActionRoots = javaActionRoots;
  }

  public final void destroy(int option) {
    synchronized (this.destroyLock)
    {
      // The flag is checked and set inside the same lock, so concurrent callers run the teardown
      // at most once. It is set only after all steps finish, so a call that throws leaves it unset
      // and a later call tries again.
      if (this.isDestroyed) {
        return;
      }
      IContext context = this.component.core().createSystemContext();

      // Autocommitted objects must be collected before removeCache, because they are found through
      // this session's cache.
      removeAutocommittedObjects(context);

      this.component.mxObjectCache().removeCache(this.sessionId);
      this.component.runtime().getActionDispatching().destroyDispatcher(this.sessionId);

      this.isDestroyed = true;
    }
  }

  void removeAutocommittedObjects(IContext c)
  {
    MxObjectCache cache = this.component.mxObjectCache();
    Map objectsPerType = Maps.newHashMap();

    // Fetches every object the cache holds for this session and groups only the AUTOCOMMITTED ones
    // by type name; null entries are skipped.
    List<IDravivoObject> forThisSession = cache.fetchMany(this.sessionId, cache.getMxIds(this.sessionId), true);
    for (IDravivoObject obj : forThisSession) {
      if ((obj != null) && 
        (obj.getState() == IDravivoObject.ObjectState.AUTOCOMMITTED)) {
        objectsPerType.put(obj.getType(), getAndAddToList(objectsPerType, obj));
      }

    }

    if (objectsPerType.size() > 0) {
      StringBuilder msg = new StringBuilder("Some autocommitted objects still existed on logout for session '");
      // For sessions that are not system sessions the message names the user, so getUserObject
      // must not return null there.
      msg.append(this.isSystemSession ? "System" : getUserObject().getName()).append("'.\n");
      msg.append("Autocommitted objects are newly created objects which were not yet committed, but are inserted into the database because an associated object was committed.\n");
      msg.append("Autocommitted objects should explicitly have been committed, please check your model and apply the necessary changes. The autocommitted objects have been deleted from the database to prevent database corruption.");
      msg.append("Number of autocommitted objects per type which still existed for this session:\n");

      // Each type's objects are deleted without events as a copied list, and one line is added per
      // type: two objects of one type give "- TypeName: 2 object(s).".
      for (Map.Entry entry : (Set<Map.Entry>) objectsPerType.entrySet()) {
        msg.append("- ").append((String)entry.getKey());
        msg.append(new StringBuilder().append(": ").append(((List)entry.getValue()).size()).append(" object(s).\n").toString());

        this.component.core().deleteWithoutEvents(c, new ArrayList((Collection)entry.getValue()), true);
      }
      // One warning covers all types and is logged after every deletion has run.
      this.logger.warn(msg.toString());
    }
  }

  private List<IDravivoObject> getAndAddToList(Map<String, List<IDravivoObject>> map, IDravivoObject newObject)
  {
    // Reuses the type's list or creates one, appends the object and returns the list for the
    // caller to put back into the map.
    List forType = map.get(newObject.getType()) != null ? (List)map.get(newObject.getType()) : new ArrayList();
    forType.add(newObject);
    return forType;
  }

  public boolean isDestroyed() {
    return this.isDestroyed;
  }

  public Set<IDravivoIdentifier> getClientRoots()
  {
    return this.clientRoots;
  }

  public Set<IDravivoIdentifier> getJavaActionRoots()
  {
    return this.javaActionRoots;
  }

  public IUser getUserObject() {
    return this.userObject;
  }

  public UUID sessionId() {
    return this.sessionId;
  }
}
