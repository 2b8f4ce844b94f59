/*
 * destroy runs the teardown under destroyLock and marks the instance done only after all four
 * steps return, so if a step throws the flag stays false and a later call starts again from the
 * first step. deleteAutocommittedObjects loads the session state, groups objects in AUTOCOMMITTED
 * state by type name, deletes each group under a fresh system context and logs one warning listing
 * the counts. The root sets and user name are only held and returned for callers.
 */
package com.dravivo.core.session;

import com.google.common.collect.Maps;
import com.dravivo.core.component.ICore;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.core.state.InternalState;
import com.dravivo.logging.ILogNode;
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import scala.collection.JavaConversions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Tears down per-session state once: autocommitted objects, session state, action dispatcher and
 * background job data.
 */
public class SessionDestroyer {
	
	private LocalComponent component;
	
	/**
	 * Private monitor guarding isDestroyed, so two concurrent destroy calls cannot both run the
	 * teardown.
	 */
	private final Object destroyLock = new Object();
	
	private boolean isDestroyed = false;
	
	private final Set<IDravivoIdentifier> javaActionRoots;
	private final Set<IDravivoIdentifier> clientRoots;
	/**
	 * Chooses the log label: system sessions are reported as "System" instead of by user name.
	 */
	public final boolean isSystemSession;
	/**
	 * Null until setUserName is called, in which case the warning for a non-system session names
	 * "null".
	 */
	private String userName;
	private final UUID sessionId;
	protected final ILogNode logger;

	public SessionDestroyer(final LocalComponent component, UUID sessionId, 
			boolean isSystemSession, Set<IDravivoIdentifier> clientRoots, Set<IDravivoIdentifier> javaActionRoots) {
		
		ICore core = component.core();
		this.component = component;
		this.logger = core.getLogger("Core");

		
		this.sessionId = sessionId;
		
		this.isSystemSession = isSystemSession;
		this.clientRoots = clientRoots;
		this.javaActionRoots = javaActionRoots;
	}
	
	public final void destroy() {
		synchronized (destroyLock) {
			// A repeated call returns here without touching the store, dispatcher or action
			// manager again.
			if (isDestroyed) {
				return;
			}
			
			// Autocommitted objects are read from the session's state, so this must run before that
			// state is deleted.
			deleteAutocommittedObjects();

			component.sessionStateStore().delete(sessionId);
			
			component.runtime().getActionDispatching().destroyDispatcher(sessionId);

			component.actionManager().clearBackgroundJobData(sessionId);

			// Set last, so it only becomes true once every teardown step has completed without
			// throwing.
			isDestroyed = true;
		}
	}
	
	void deleteAutocommittedObjects() {
		// Autocommitted objects still in this session's state are deleted and reported per type
	
		InternalState state = (InternalState) component.sessionStateStore().load(this.sessionId);
		// The state's objects come as a Scala sequence and are viewed as a Java list; null entries
		// are skipped below.
		Collection<IDravivoObject> cacheObjects = JavaConversions.seqAsJavaList(state.retrieve());
		Map<String, List<IDravivoObject>> autoCommittedObjectsMap = Maps.newHashMap();
		
		for (IDravivoObject inCache : cacheObjects) {
			if (inCache != null && inCache.getState() == IDravivoObject.ObjectState.AUTOCOMMITTED) {
				// Stored again under the same type each time; for two objects of type "A" the list
				// grows from one to two entries and the warning reports "- A: 2 object(s).".
				autoCommittedObjectsMap.put(inCache.getType(), getAndAddToList(autoCommittedObjectsMap, inCache));
			}
		}
		
		// With no autocommitted objects nothing is deleted and no warning is logged.
		if (autoCommittedObjectsMap.size() > 0) {
			StringBuilder warnMsg = new StringBuilder();

			String userInfo = this.isSystemSession ? "System" : this.getUserName();
			warnMsg.append("Some autocommitted objects still existed on logout for session '" + userInfo + "'.\n");
			warnMsg.append(
					"Autocommitted objects are newly created objects which were not yet committed, but are inserted into the database because an associated object was committed.\n");
			warnMsg.append(
					"Autocommitted objects should explicitly have been committed, please check your model and apply the necessary changes. ");
			warnMsg.append("The autocommitted objects have been deleted from the database to prevent database corruption.");
			warnMsg.append("Number of autocommitted objects per type which still existed for this session:\n");
			
			for (Map.Entry<String, List<IDravivoObject>> entry : autoCommittedObjectsMap.entrySet()) {
				warnMsg.append("- ").append(entry.getKey()).append(": ").append(entry.getValue().size()).append(" object(s).\n");
				// Each type's objects are deleted as a copied list under a new system context, one
				// delete call per type.
				component.core().deleteWithoutEvents(component.core().createSystemContext(), new ArrayList<IDravivoObject>(entry.getValue()), true);
			}
			this.logger.warn(warnMsg.toString());
		}
	}
	
	/**
	 * Returns the list already stored for the object's type, or a new list when the type is
	 * absent, after appending the object; the caller puts it back into the map.
	 */
	private List<IDravivoObject> getAndAddToList(Map<String, List<IDravivoObject>> map, IDravivoObject obj) {
		List<IDravivoObject> list = (map.get(obj.getType()) != null ? map.get(obj.getType()) : new ArrayList<IDravivoObject>());
		list.add(obj);
		return list;
	}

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
	
	public UUID sessionId() {
		return sessionId;
	}

	protected void setUserName(String userName) {
		this.userName = userName;
	}

}
