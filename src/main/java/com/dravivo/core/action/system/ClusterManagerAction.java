/*
 * Runs one round of cluster coordination per execution. First the instance refreshes its own
 * XASInstance heartbeat, loads or creates the shared Statistics record and keeps sessions alive.
 * The manager is whoever the Statistics record names, and another instance takes over when that
 * field is empty or the record's LastUpdate is older than twice the action interval. Only the
 * manager updates peak user counts, expires sessions, removes stale XASInstance rows and unblocks
 * users; other instances only expire in-memory sessions when persistent sessions are off.
 */
package com.dravivo.core.action.system;

import com.dravivo.core.CoreException;
import com.dravivo.core.actionmanagement.CoreAction;
import com.dravivo.core.component.ICore;
import com.dravivo.core.conf.Configuration;
import com.dravivo.core.session.SessionManager;
import com.dravivo.core.session.UserSession;
import com.dravivo.logging.ILogNode;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class ClusterManagerAction extends CoreAction<Boolean>
{
	private final Configuration configuration;
	private final SessionManager sessionManager;
	/**
	 * Grace period in milliseconds (240 seconds) after a session is killed before its entry is
	 * dropped from the killed-sessions map.
	 */
	private final int killedSessionTimeout = 240000;
	private final ICore core;
	private final ILogNode logger;

	public ClusterManagerAction(ICore core)
	{
		super(core.createSystemContext());
		this.setSystemAction(true);
		this.metaInfo = new JSONObject().put("type", "ClusterManagerAction");

		this.configuration = core.getConfiguration();
		this.core = core;
		this.sessionManager = getComponent().sessionManager();
		this.logger = core.getLogger("Core");
	}

	@Override
	public Boolean execute() throws Exception
	{
		// Must run before retrieveStatistics, which needs this instance's id if it has to create
		// the record.
		IDravivoObject me = retrieveMe();
		IDravivoObject statistics = retrieveStatistics(me);
		SessionKeepAlive.keepAlive(getContext(), sessionManager, core, logger);

		// Takeover test: with an interval of 60000 ms, a LastUpdate more than 120000 ms old lets
		// this instance write itself in as manager even if another id is set. A live manager
		// refreshes LastUpdate in updateStatistics and so keeps its claim. The claim commit is not
		// caught, so its failure propagates out of execute.
		if (statistics.getValue(getContext(), "System.ClusterManager") == null
				|| ((Date) statistics.getValue(getContext(), "LastUpdate")).getTime() < System.currentTimeMillis() - configuration.getClusterManagerActionInterval() * 2L)
		{
			statistics.setValue(getContext(), "System.ClusterManager", me.getId());
			this.core.commit(getContext(), statistics);
			this.logger.debug("Statistics update timeout, claiming cluster management");
		}

		// Reads the value held in this object, which is this instance's id if it has just claimed.
		if (me.getId().equals(statistics.getValue(getContext(), "System.ClusterManager")))
		{
			processClusterManagerActivities(statistics);
		}
		else if (!configuration.enablePersistentSessions())
		{
			// Without persistent sessions the expiry check reads this instance's own session
			// manager, so each non-manager runs it for itself.
			checkNonPersistentSessionsTimeout();
		}

		return true;
	}

	private IDravivoObject retrieveMe() throws CoreException
	{
		IDravivoObject me = null;
		String xasId = core.getXASId();
		Date currentTimestamp = new Date();

		// This row's LastUpdate is the heartbeat that checkXASInstancesTimeout on the manager
		// compares against.
		List<IDravivoObject> result = core.retrieveXPathQuery(getContext(), "//System.XASInstance[XASId = '" + xasId + "']");

		if (result.size() == 0)
		{
			me = core.instantiate(getContext(), "System.XASInstance");
			me.setValue(getContext(), "XASId", xasId);
			me.setValue(getContext(), "LastUpdate", currentTimestamp);
			this.logger.debug("Creating XASInstance object for {" + xasId + "}");
			core.commit(getContext(), me);
		}
		else
		{
			if (result.size() > 1)
				this.logger.error("Multiple XASInstance objects with XASId {" + xasId + "} found. This should not happen!");
			me = result.get(0);
			me.setValue(getContext(), "LastUpdate", currentTimestamp);
			this.logger.debug("Setting LastUpdate for XASInstance {" + xasId + "} to " + currentTimestamp);
			core.commit(getContext(), me);
		}

		return me;
	}

	private IDravivoObject retrieveStatistics(IDravivoObject me) throws CoreException
	{
		IDravivoObject statistics;
		String createdDateAttribute = "createdDate";
		Map<String, String> sorting = new LinkedHashMap<>();
		IDravivoObject xasAssignment = null;
		sorting.put(createdDateAttribute, "ASC");
		// Sorting by createdDate ascending makes every instance pick the oldest Statistics row
		// when duplicates exist, so all agree on one record.
		List<IDravivoObject> result = core.retrieveXPathQuery(getContext(), "//System.Statistics", 0, 0, sorting);

		if (result.size() == 0)
		{
			statistics = core.instantiate(getContext(), "System.Statistics");
			// A fresh record names its creator as manager, with the concurrent-user peak starting
			// at 0.
			statistics.setValue(getContext(), "System.ClusterManager", me.getId());
			statistics.setValue(getContext(), "MaxNumberOfConcurrentUsers", 0);
			statistics.setValue(getContext(), "LastUpdate", new Date());
			core.commit(getContext(), statistics);
			this.logger.debug("Statistics created, claiming cluster management");
		}
		else
		{
			statistics = result.get(0);
			if (result.size() > 1)
			{
				this.logger.error("Multiple Statistics objects found!");
			}
		}
		return statistics;
	}

	private void processClusterManagerActivities(IDravivoObject statistics) throws CoreException
	{
		updateStatistics(statistics);
		checkSessionsTimeout();
		checkExpiredSessionsTimeout();
		checkXASInstancesTimeout();
		unblockBlockedUser();
	}

	private void updateStatistics(IDravivoObject statistics)
	{
		long concurrentUsers = core.getConcurrentUserCount(false);
		// Peaks only grow: a stored value is replaced only when the current count exceeds it.
		if (concurrentUsers > (Integer) statistics.getValue(getContext(), "MaxNumberOfConcurrentUsers"))
			statistics.setValue(getContext(), "MaxNumberOfConcurrentUsers", (int) concurrentUsers);

		long anonymousConcurrentUsers = core.getConcurrentUserCount(true);
		if (anonymousConcurrentUsers > (Integer) statistics.getValue(getContext(), "MaxNumberOfAnonymousConcurrentUsers"))
			statistics.setValue(getContext(), "MaxNumberOfAnonymousConcurrentUsers", (int) anonymousConcurrentUsers);

		long namedUserCount = core.getNamedUserCount();
		if (namedUserCount > (Integer) statistics.getValue(getContext(), "MaxNumberOfNamedUsers"))
			statistics.setValue(getContext(), "MaxNumberOfNamedUsers", (int) namedUserCount);

		statistics.setValue(getContext(), "LastUpdate", new Date());

		// A failure is logged and swallowed so cleanup still runs. LastUpdate then keeps its old
		// stored value, which can later let another instance claim management.
		try {
			core.commit(getContext(), statistics, configuration.getClusterManagerQueryTimeout());
		} catch (Exception e) {
			this.logger.error(
					"Cluster manager failed to update statistics, probably caused by a lock or running transaction on the database.", e);
		}
	}

	private void checkSessionsTimeout() throws CoreException
	{
		if (core.getConfiguration().enablePersistentSessions())
			checkPersistentSessionsTimeout();
		else
			checkNonPersistentSessionsTimeout();
	}

	private void checkPersistentSessionsTimeout() throws CoreException
	{
		StringBuilder sessionForDeleteQuery = new StringBuilder();

		sessionForDeleteQuery.append("//");
		sessionForDeleteQuery.append("System.Session");
		sessionForDeleteQuery.append("[");
		sessionForDeleteQuery.append("LastActive");
		sessionForDeleteQuery.append(" < ");
		// Cutoff in epoch milliseconds: now minus the session timeout.
		sessionForDeleteQuery.append(System.currentTimeMillis() - configuration.getSessionTimeout());
		sessionForDeleteQuery.append(" and ");

		// This is an XPath notation to check on the current logged-in account of a session
		sessionForDeleteQuery.append("System.Session_User");
		sessionForDeleteQuery.append('/');
		sessionForDeleteQuery.append("System.User");
		sessionForDeleteQuery.append('/');
		sessionForDeleteQuery.append("WebServiceUser");
		// Sessions of web service users are excluded from this expiry.
		sessionForDeleteQuery.append(" = false()]"); // Not a web service user


		for (IDravivoObject session : core.retrieveXPathQuery(getContext(), sessionForDeleteQuery.toString()))
		{
			// Wraps the database row so it goes through the same destroy path as in-memory
			// sessions.
			UserSession sessionProxy = sessionManager.initializeSessionProxy(session);
			destroySession(sessionProxy);
		}
	}

	private void checkNonPersistentSessionsTimeout()
	{
		for (UserSession session : sessionManager.getSessions())
		{
			if (session.getLastActive().getTime() < System.currentTimeMillis() - configuration.getSessionTimeout())
				destroySession(session);
		}
	}

	private void destroySession(UserSession session)
	{
		// Failures are logged per session, so one locked row does not stop the remaining sessions
		// from being destroyed.
		try {
			this.sessionManager.destroy(session, configuration.getClusterManagerQueryTimeout());
		} catch (Exception e) {
			this.logger.error(
					"Cluster manager failed to destroy session'" + session.getId() + "', probably caused by a lock or running transaction on the database.", e);
		}
	}

	private void checkExpiredSessionsTimeout()
	{
		Date currentTime = new Date();
		Map<UUID, Date> killedSessions = sessionManager.getKilledSessionsWithKillDate();

		for (Map.Entry<UUID, Date> entry : killedSessions.entrySet())
		{
			// For example, a session killed at time T is dropped on the first run after T plus
			// 240000 ms.
			if (currentTime.getTime() > entry.getValue().getTime() + killedSessionTimeout)
			{
				killedSessions.remove(entry.getKey());
			}
		}
	}

	private void checkXASInstancesTimeout() throws CoreException
	{

		StringBuilder xasInstancesQuery = new StringBuilder().append("//").append("System.XASInstance")
				.append("[").append("LastUpdate").append("< '")
				.append(System.currentTimeMillis() - configuration.getClusterManagerActionInterval() * 2L).append("']");

		for (IDravivoObject xasInstance : core.retrieveXPathQuery(getContext(), xasInstancesQuery.toString()))
		{
			// Keeps this instance's own row even if its LastUpdate is old.
			if (!String.valueOf((Object) xasInstance.getValue(getContext(), "XASId")).equals(core.getXASId()))
			{
				try
				{
					this.logger.info("XAS instance {" + xasInstance.getValue(getContext(), "XASId") + "} expired, removing this instance now");
					this.core.delete(getContext(), configuration.getClusterManagerQueryTimeout(), xasInstance);
				}
				catch (Exception e)
				{
					this.logger.error("Cluster manager failed to expire XAS instance '" + xasInstance.getValue(getContext(), "XASId") + "', probably caused by a lock or running transaction on the database.", e);
				}
			}
		}
	}

	private void unblockBlockedUser() throws CoreException
	{
		StringBuilder usersQuery = new StringBuilder().append("//").append("System.User")
				.append("[").append("Blocked").append(" = true()]");

		// Every blocked user is unblocked and has FailedLogins reset to 0 on each manager round,
		// so a block normally lasts only until the next round.
		for (IDravivoObject user : core.retrieveXPathQuery(getContext(), usersQuery.toString()))
		{
			user.setValue(getContext(), "FailedLogins", 0);
			user.setValue(getContext(), "Blocked", false);

			try
			{
				// Committed without events; a failure is logged and the loop moves on to the next
				// user.
				core.commitWithoutEvents(getContext(), user, configuration.getClusterManagerQueryTimeout());
				this.logger.info("Unblocked user '" + user.getValue(getContext(), "Name") + "'");
			}
			catch (Exception e)
			{
				this.logger.error("Cluster manager failed to unblock user '" + user.getValue(getContext(), "Name") + "', probably caused by a lock or running transaction on the user table.", e);
			}
		}

	}
}
