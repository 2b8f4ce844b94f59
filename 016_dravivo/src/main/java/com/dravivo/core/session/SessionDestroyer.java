/*
 * Runs the one-time cleanup of a session when it ends. destroy takes a private lock. For a
 * non-system session, and only while the runtime is running, it loads the autocommitted objects
 * tied to the session id, deletes them grouped by entity type and may log a warning that gives
 * counts per type. The destroyed flag is set only after that pass completes.
 */
package com.dravivo.core.session;

import com.dravivo.core.action.user.AutoCommitUtil;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.core.ICore;
import com.dravivo.logging.ILogNode;
import com.dravivo.m2ee.api.IMxRuntime;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import scala.collection.JavaConversions;

public class SessionDestroyer {
	
	private LocalComponent component;
	private final Object destroyLock = new Object();
	private boolean isDestroyed = false;
	public final boolean isSystemSession;
	private String userName;
	private final UUID sessionId;
	protected final ILogNode logger;

	public SessionDestroyer(LocalComponent component, UUID sessionId, boolean isSystemSession) {
		
		ICore core = component.core();
		
		this.component = component;
		this.logger = core.getLogger("Core");
		this.sessionId = sessionId;
		this.isSystemSession = isSystemSession;
				
	}

	public final void destroy()
	{
		synchronized (destroyLock) {
			if(isDestroyed)
				return;
			// dont destroy when the runtime is not running
			if (component.runtime().getStatus() != IMxRuntime.RuntimeState.RUNNING)
				return;
			
			// System sessions skip the deletion but are still marked destroyed.
			if(!isSystemSession)
				deleteAutocommittedObjects();

			// Set last, so if the deletion throws, the flag stays false and the next call tries
			// again.
			isDestroyed = true;
		}
	}
	
	void deleteAutocommittedObjects() 
	{
		// One root system-session context serves both the load and every delete below.
		IContext context = component.sessionManager().createRootSystemSessionContext();
		List<IDravivoObject> autocommittedObjects = JavaConversions.seqAsJavaList(AutoCommitUtil.loadAutoCommittedObjects(component.core(), context, sessionId));

		// Groups by entity type name: three objects of A.X and one of A.Y give two entries,
		// holding lists of 3 and 1.
		Map<String, List<IDravivoObject>> classifiedAutocommittedObjects = autocommittedObjects.stream().collect(Collectors.groupingBy(typedObject -> typedObject.getType()));

		if (classifiedAutocommittedObjects.size() > 0) {

			StringBuilder logMessage = new StringBuilder(
					"Some autocommitted objects still existed on logout for session '" + ((isSystemSession) ? "System" : getUserName()) + "'.\n");
			logMessage.append("Autocommitted objects are newly created objects which were not yet committed, but are inserted into the database because an associated object was committed.\n");
			logMessage.append("Autocommitted objects should explicitly have been committed, please check your model and apply the necessary changes. The autocommitted objects have been deleted from the database to prevent database corruption.\n");
			
			logMessage.append("Number of autocommitted objects per type which still existed for this session:\n");
			boolean nonIntegrationObjectsFound = false;
			for (Map.Entry<String, List<IDravivoObject>> typedAutocommittedObjects : classifiedAutocommittedObjects.entrySet()) {
				// Types that isAutoCommitEntry accepts are still deleted, but they are left out of
				// the listing and do not trigger the warning on their own.
				if(!(AutoCommitUtil.isAutoCommitEntry(typedAutocommittedObjects.getKey())))
				{
					logMessage.append("- ").append(typedAutocommittedObjects.getKey()).append(": ").append(typedAutocommittedObjects.getValue().size()).append(" object(s).\n");
					nonIntegrationObjectsFound = true;
				}
				
				// Runs for every type, listed or not; each group is copied into a new ArrayList
				// before it is passed.
				component.core().deleteWithoutEvents(context, new ArrayList<IDravivoObject>(typedAutocommittedObjects.getValue()), true);
			}
			
			if(nonIntegrationObjectsFound)
				logger.warn(logMessage.toString());
		}
	}

	public boolean isDestroyed() {
		return isDestroyed;
	}
	
	public String getUserName(){
		return this.userName;
	}
	
	public UUID sessionId() {
		return sessionId;
	}
	
	protected void setUserName(String username){
		this.userName = username;
	}
}
