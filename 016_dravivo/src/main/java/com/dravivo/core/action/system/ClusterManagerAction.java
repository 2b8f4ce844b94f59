/*
 * Runs the periodic cluster housekeeping as a system action. execute first marks this instance as
 * alive by creating or refreshing its System.XASInstance row, then keeps sessions alive, and then
 * branches. The leader times out sessions, prunes the killed-session map, removes XAS instances
 * that stopped updating, unblocks users and deletes expired background jobs. A non-leader only
 * times out in-memory sessions, and only when persistent sessions are off. A failure on a single
 * session, instance or user is logged and the loop moves on to the rest.
 */
package com.dravivo.core.action.system;

import com.dravivo.core.actionmanagement.BackgroundJobRegistry;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.core.conf.MxRuntimeConfiguration;
import com.dravivo.core.session.SessionManager;
import com.dravivo.core.session.UserSession;
import com.dravivo.core.CoreException;
import com.dravivo.core.ICore;
import com.dravivo.core.actionmanagement.CoreAction;
import com.dravivo.core.conf.Configuration;
import com.dravivo.logging.ILogNode;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import org.json.JSONObject;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class ClusterManagerAction extends CoreAction<Boolean> {

	private final LocalComponent component;
	private final int killedSessionTimeout;
	private final ILogNode logger;
	private final ICore core;
	private final Configuration configuration;
	private final boolean isClusterLeader;
	private final SessionManager sessionManager;

	public ClusterManagerAction(LocalComponent component, MxRuntimeConfiguration configuration) {

		super(component.core().createSystemContext());

		// 1000 * 60 * 4 = 240000 milliseconds: how long an entry may stay in the killed-session
		// map before checkExpiredSessionsTimeout drops it.
		this.killedSessionTimeout = 1000 * 60 * 4; // 4 minutes

		this.component = component;
		setSystemAction(true);
		setMetaInfo(new JSONObject().put("type","ClusterManagerAction"));

		this.core = component.core();
		this.configuration = core.getConfiguration();
		this.sessionManager = component.sessionManager();
		this.logger = core.getLogger("Core");
		// Leadership is fixed at construction from the configuration; any instance that is not a
		// cluster slave acts as leader.
		this.isClusterLeader = !configuration.isClusterSlave();
	}

	@Override
	public Boolean execute() throws Exception {

		// Refreshing this instance first makes its LastUpdate current before the leader checks XAS
		// instances for expiry.
		createMe();

		SessionKeepAlive.keepAlive(getContext(),sessionManager,core,logger);

		if (isClusterLeader) {
			processClusterManagerActivities();
		} else if (!configuration.enablePersistentSessions()) {
			checkNonPersistentSessionsTimeout();
		}
		return true;
	}

	/* creates the XASInstance object for this instance, or refreshes its LastUpdate with the current time */

	private void createMe() throws CoreException {
		String instanceId = core.getXASId();
		Date now = new Date();
		List<IDravivoObject> instances = core.retrieveXPathQuery(getContext(), "//System.XASInstance[XASId = '" + instanceId + "']");
		// No row yet, so a new XASInstance is created and committed with this instance id and the
		// current time as LastUpdate.
		if (instances.size() == 0) {
			IDravivoObject instance = core.instantiate(getContext(), "System.XASInstance");
			instance.setValue(getContext(), "XASId", instanceId);
			instance.setValue(getContext(), "LastUpdate", now);
			logger.debug("Creating XASInstance object for {" + instanceId + "}");
			core.commit(getContext(), instance);
		} else {
			// More than one matching row is logged as an error, and only the first row gets the
			// new LastUpdate.
			if (instances.size() > 1) {
				logger.error("Multiple XASInstance objects with XASId {" + instanceId + "} found. This should not happen!");
			}
			IDravivoObject instance = instances.get(0);
			instance.setValue(getContext(), "LastUpdate", now);
			logger.debug("Setting LastUpdate for XASInstance {" + instanceId + "} to " + now);
			core.commit(getContext(), instance);
		}
	}

	private void processClusterManagerActivities() throws CoreException {
		checkSessionsTimeout();
		checkExpiredSessionsTimeout();
		checkXASInstancesTimeout();
		unblockBlockedUser();
		BackgroundJobRegistry.deleteExpired(component);
	}

	private void checkSessionsTimeout() throws CoreException {
		if (core.getConfiguration().enablePersistentSessions()) {
			checkPersistentSessionsTimeout();
		} else {
			checkNonPersistentSessionsTimeout();
		}
	}

	/**
	 * This method gets all persistent sessions of non web service users that have timed out and destroys them.
	 *
	 * @throws CoreException
	 */
	private void checkPersistentSessionsTimeout() throws CoreException {
		StringBuilder query = new StringBuilder();
		query.append("//");
		query.append("System.Session");
		query.append("[" + "LastActive" + ' ');
		query.append("< ");
		// The cutoff is now minus the session timeout in milliseconds. For example, with a timeout
		// of 600000 and now at 1000000000, sessions last active before 999400000 match.
		query.append(System.currentTimeMillis() - configuration.getSessionTimeout());
		// Sessions of web service users are excluded from this check.
		query.append(" and " + "System.Session_User" + '/' + "System.User" + '/' + "WebServiceUser" + ' ');
		query.append("= false()]");

		List<IDravivoObject> result = core.retrieveXPathQuery(getContext(), query.toString());
		for (IDravivoObject object : result) {
			destroySession(sessionManager.initializeSessionProxy(object));
		}
	}

	/**
	 * This method gets all non-persistent sessions, checks if they should be timed-out,
	 * and also tries to destroy them.
	 */
	private void checkNonPersistentSessionsTimeout() {
		Set<UserSession> sessions = sessionManager.getSessions();
		for (UserSession sessionImpl : sessions) {
			// Applies the same cutoff as the persistent query, checked on each session held in
			// memory.
			if (sessionImpl.getLastActive().getTime() < System.currentTimeMillis() - configuration.getSessionTimeout()) {
				destroySession(sessionImpl);
			}
		}
	}

	/**
	 * Call the destroy method (handling exceptions) for the given session implementation.
	 */
	private void destroySession(UserSession sessionImpl) {
		// Errors are caught and logged so that one session that cannot be destroyed does not stop
		// the caller's loop over the others.
		try {
			sessionManager.destroy(sessionImpl, configuration.getClusterManagerQueryTimeout());
		} catch (Exception e) {
			logger.error("Cluster manager failed to destroy session'" + sessionImpl.getId() + "', probably caused by a lock or running transaction on the database.", e);
		}
	}

	/**
	 * This method removes all entries from the killed sessions map whose kill date lies more than
	 * the fixed killed session timeout (4 minutes) in the past.
	 */
	private void checkExpiredSessionsTimeout() {
		Date now = new Date();
		Map<String, Date> sessionsWithKillDate = sessionManager.getKilledSessionsWithKillDate();
		for (Map.Entry<String, Date> keySet : sessionsWithKillDate.entrySet()) {
			// An entry killed at time t stays in the map until now passes t + 240000.
			if (now.getTime() > (keySet.getValue().getTime() + killedSessionTimeout)) {
				sessionsWithKillDate.remove(keySet.getKey());
			}
		}
	}

	private void checkXASInstancesTimeout() throws CoreException {
		// An instance counts as expired when its LastUpdate is older than twice the action
		// interval. For example, an interval of 300000 ms puts the cutoff at now minus 600000. The
		// 2L makes the multiplication use long arithmetic.
		StringBuilder dateQuery = new StringBuilder().append("//").append("System.XASInstance").append("[").append("LastUpdate").append("< ").append('\'').append((System.currentTimeMillis() - (configuration.getClusterManagerActionInterval() * 2L))).append("']");
		List<IDravivoObject> expiredInstances = core.retrieveXPathQuery(getContext(), dateQuery.toString());
		for (IDravivoObject expiredInstance : expiredInstances) {
			// This instance's own row is never deleted here, even if its LastUpdate looks old.
			if (Objects.equals(expiredInstance.getValue(getContext(), "XASId"), core.getXASId())) {
				continue;
			}
			try {
				logger.info("XAS instance {" + expiredInstance.getValue(getContext(), "XASId") + "} expired, removing this instance now");
				core.delete(getContext(), configuration.getClusterManagerQueryTimeout(), expiredInstance);
			} catch (Exception e) {
				logger.error("Cluster manager failed to expire XAS instance '" + expiredInstance.getValue(getContext(), "XASId") + "', probably caused by a lock or running transaction on the database.", e);
			}
		}
	}

	private void unblockBlockedUser() throws CoreException {
		List<IDravivoObject> blockedUsers = core.retrieveXPathQuery(getContext(), "//System.User[Blocked = true()]");
		for (IDravivoObject user : blockedUsers) {
			// Resets the failed-login count and the block flag, then commits without events using
			// the cluster manager query timeout.
			user.setValue(getContext(), "FailedLogins", 0);
			user.setValue(getContext(), "Blocked", false);
			try {
				core.commitWithoutEvents(getContext(), user, configuration.getClusterManagerQueryTimeout());
				logger.info("Unblocked user '" + user.getValue(getContext(), "Name") + "'");
			} catch (Exception e) {
				logger.error("Cluster manager failed to unblock user '" + user.getValue(getContext(), "Name") + "', probably caused by a lock or running transaction on the user table.", e);
			}
		}
	}
}
