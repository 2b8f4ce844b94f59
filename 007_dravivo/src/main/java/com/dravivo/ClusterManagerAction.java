/*
 * Runs one periodic cluster-management pass as a system action. Every instance first refreshes its
 * own System.XASInstance heartbeat and loads the shared System.Statistics object. The instance
 * named there as cluster manager, or one that claims the role when it is unset or stale, then
 * updates usage statistics, destroys expired sessions, drops old killed-session entries, deletes
 * stale XAS instances and unblocks users. Other instances only destroy expired sessions held by
 * their own session manager, and only when sessions are not persistent. Staleness is judged
 * against twice the configured cluster manager action interval throughout.
 */
package com.dravivo;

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

import org.json.JSONObject;

public class ClusterManagerAction extends CoreAction {

    private final Configuration configuration;
    private final SessionManager sessionManager;

    //4 minutes in ms
    private final int killedSessionGracePeriod = 240000;
    private final ICore core;
    private final ILogNode logger;

    /**
     * Runs under a system context flagged as a system action; the metaInfo type tag names this
     * action, and logging goes to the Core node.
     */
    public ClusterManagerAction(ICore core) {
        super(core.createSystemContext());
        setSystemAction(true);
        this.metaInfo = new JSONObject().put("type", "ClusterManagerAction");

        this.configuration = core.getConfiguration();
        this.core = core;
        this.sessionManager = this.getComponent().sessionManager();
        logger = core.getLogger("Core");
    }

    /**
     * Returns true whenever it completes; exceptions from the lookups, the claim commit or the
     * duties propagate to the caller.
     */
    public Boolean runClusterManagement() throws Exception {

        IDravivoObject myXasInstance = getOrCreateXasInstance();
        IDravivoObject statisticsEntity = getOrCreateStatistics(myXasInstance);

        // if no cluster manager is set or the statistics have not been updated for too long, claim cluster management
        if (statisticsEntity.getValue(this.getContext(), "System.ClusterManager") == null || ((Date) statisticsEntity.getValue(this.getContext(), "LastUpdate")).getTime() < System.currentTimeMillis() - (2L * configuration.getClusterManagerActionInterval())) {
            // Claiming writes this instance's id and commits it before the check below, so the
            // same pass already runs the duties. Example: with an interval of 300000 ms, a
            // LastUpdate older than 600000 ms lets any instance take over.
            statisticsEntity.setValue(this.getContext(), "System.ClusterManager", myXasInstance.getId());
            core.commit(getContext(), statisticsEntity);
            logger.debug("Statistics update timeout, claiming cluster management");
        }
        Object scheduledEventClusterManagerId = statisticsEntity.getValue(this.getContext(), "System.ClusterManager");
        if (myXasInstance.getId().equals(scheduledEventClusterManagerId)) {
            runClusterDuties(statisticsEntity);
        } else if (!configuration.enablePersistentSessions()) {
            destroyExpiredSessions();
        }
        return true;
    }

    /**
     * Looks up this instance's row by XASId and creates it when absent. In either case LastUpdate
     * is set to now and committed, and that heartbeat is what expireXasInstances on the manager
     * compares against.
     */
    private IDravivoObject getOrCreateXasInstance() throws CoreException {
        IDravivoObject myXasInstance = null;
        String myXasId = core.getXASId();
        Date now = new Date();
        List<IDravivoObject> results = core.retrieveXPathQuery(getContext(), "//System.XASInstance[XASId = '" + myXasId + "']");
        if (results.size() == 0) {
            myXasInstance = core.instantiate(getContext(), "System.XASInstance");
            myXasInstance.setValue(this.getContext(), "XASId", myXasId);
            myXasInstance.setValue(this.getContext(), "LastUpdate", now);
            logger.debug("Creating XASInstance object for {" + myXasId + "}");
            core.commit(getContext(), myXasInstance);
        } else {
            // Duplicates are only logged; the first result is used.
            if (results.size() > 1) {
                logger.error("Multiple XASInstance objects with XASId {" + myXasId + "} found. This should not happen!");
            }
            myXasInstance = results.get(0);
            myXasInstance.setValue(this.getContext(), "LastUpdate", now);
            logger.debug("Setting LastUpdate for XASInstance {" + myXasId + "} to " + now);
            core.commit(getContext(), myXasInstance);
        }
        return myXasInstance;
    }

    private IDravivoObject getOrCreateStatistics(IDravivoObject myXasInstance) throws CoreException {
        IDravivoObject statisticsEntity = null;
        List<IDravivoObject> results;
        // Sorting by createdDate ascending makes every instance pick the same oldest Statistics
        // object when duplicates exist.
        Map<String , String> order = new LinkedHashMap<>();
        order.put("createdDate", "ASC");
        results = core.retrieveXPathQuery(getContext(), "//System.Statistics", 0, 0, order);
        if (results.size() == 0) {
            statisticsEntity = core.instantiate(getContext(), "System.Statistics");
            // A freshly created record names this instance as manager straight away, so the check
            // in runClusterManagement passes on this same pass.
            statisticsEntity.setValue(this.getContext(), "System.ClusterManager", myXasInstance.getId());
            statisticsEntity.setValue(this.getContext(), "MaxNumberOfConcurrentUsers", 0);
            statisticsEntity.setValue(this.getContext(), "LastUpdate", new Date());
            core.commit(getContext(), statisticsEntity);
            logger.debug("Statistics created, claiming cluster management");
        } else {
            statisticsEntity = results.get(0);
            if (results.size() > 1) {
                logger.error("Multiple Statistics objects found!");
            }
        }
        return statisticsEntity;
    }

    /**
     * Statistics go first because their commit refreshes LastUpdate, which keeps other instances
     * from claiming management. A CoreException thrown by a later query skips the remaining duties
     * for this pass.
     */
    private void runClusterDuties(IDravivoObject statisticsEntity) throws CoreException {
        updateStatistics(statisticsEntity);
        cleanUpSessions();
        removeExpiredKilledSessions();
        expireXasInstances();
        unblockUsers();
    }

    /**
     * Keeps high-water marks, so each maximum only ever rises. Example: a stored maximum of 12
     * with 15 current users becomes 15, while 10 current users leaves it at 12.
     */
    private void updateStatistics(IDravivoObject statisticsEntity) {

        long concurrentUsers = core.getConcurrentUserCount(false);
        if (concurrentUsers > (Integer) statisticsEntity.getValue(this.getContext(), "MaxNumberOfConcurrentUsers")) {
            statisticsEntity.setValue(this.getContext(), "MaxNumberOfConcurrentUsers", (int) concurrentUsers);
        }
        long concurrentAnonymousUsers = core.getConcurrentUserCount(true);
        if (concurrentAnonymousUsers > (Integer) statisticsEntity.getValue(this.getContext(), "MaxNumberOfAnonymousConcurrentUsers")) {
            statisticsEntity.setValue(this.getContext(), "MaxNumberOfAnonymousConcurrentUsers", (int) concurrentAnonymousUsers);
        }
        long namedUsers = core.getNamedUserCount();
        if (namedUsers > (Integer) statisticsEntity.getValue(this.getContext(), "MaxNumberOfNamedUsers")) {
            statisticsEntity.setValue(this.getContext(), "MaxNumberOfNamedUsers", (int) namedUsers);
        }
        statisticsEntity.setValue(this.getContext(), "LastUpdate", new Date());

        // A failed commit is logged, not rethrown, so the remaining duties still run; the unsaved
        // LastUpdate may let another instance claim management after two intervals.
        try {
            core.commit(getContext(), statisticsEntity, configuration.getClusterManagerQueryTimeout());
        } catch (Exception ex) {
            logger.error("Cluster manager failed to update statistics, probably caused by a lock or running transaction on the database.", ex);
        }
    }

    private void cleanUpSessions() throws CoreException {
        if (core.getConfiguration().enablePersistentSessions()) {
            destroyExpiredPersistentSessions();
        } else {
            destroyExpiredSessions();
        }
    }

    /**
     * Builds an XPath that selects sessions whose LastActive is older than now minus the session
     * timeout and whose user is not a web service user. Example: a timeout of 600000 at now
     * 5000000 gives LastActive < 4400000.
     */
    private void destroyExpiredPersistentSessions() throws CoreException {
        StringBuilder xpathQuery = new StringBuilder();
        xpathQuery.append("//");
        xpathQuery.append("System.Session");
        xpathQuery.append('[');
        xpathQuery.append("LastActive");
        xpathQuery.append(" < ");
        xpathQuery.append(System.currentTimeMillis() - configuration.getSessionTimeout());
        xpathQuery.append(" and ");
        xpathQuery.append("System.Session_User");
        xpathQuery.append('/');
        xpathQuery.append("System.User");
        xpathQuery.append('/');
        xpathQuery.append("WebServiceUser");
        xpathQuery.append(" = false()");
        xpathQuery.append(']');

        List<IDravivoObject> results = core.retrieveXPathQuery(getContext(), xpathQuery.toString());
        for (IDravivoObject session : results) {
            // Each stored session is wrapped as a session proxy so it goes through the same
            // destroySession path as in-memory sessions.
            destroySession(sessionManager.initializeSessionProxy(session));
        }
    }

    private void destroyExpiredSessions() {
        for (UserSession session : sessionManager.getSessions()) {
            if (session.getLastActive().getTime() < System.currentTimeMillis() - configuration.getSessionTimeout()) {
                //Found expired session, destroying it.
                destroySession(session);
            }
        }
    }

    /**
     * Errors are logged per session, so one locked session does not stop the loop over the rest.
     */
    private void destroySession(UserSession session) {
        try {
            sessionManager.destroy(session, configuration.getClusterManagerQueryTimeout());
        } catch (Exception e) {
            logger.error("Cluster manager failed to destroy session'" + session.getId() + "', probably caused by a lock or running transaction on the database.", e);
        }
    }


    /**
     * Drops killed-session entries once the grace period has passed. For example, a session killed
     * at time K is kept until now exceeds K + 240000 ms.
     */
    private void removeExpiredKilledSessions() {

        Date now = new Date();
        Map<String, Date> killedSessions = sessionManager.getKilledSessionsWithKillDate();

        for (Map.Entry<String, Date> entry : killedSessions.entrySet()) {
            if (now.getTime() > entry.getValue().getTime() + killedSessionGracePeriod) {
                //grace period after the kill has passed, so the session no longer needs to be remembered.
                killedSessions.remove(entry.getKey());
            }
        }
    }

    /**
     * Selects XAS instances whose LastUpdate is older than twice the action interval, which is the
     * same staleness rule used to claim management.
     */
    private void expireXasInstances() throws CoreException {
        StringBuilder xpathQuery = new StringBuilder().append("//").append("System.XASInstance");
        xpathQuery.append("[").append("LastUpdate").append("< '").append(System.currentTimeMillis() - (2L * configuration.getClusterManagerActionInterval())).append("']");
        List<IDravivoObject> results = core.retrieveXPathQuery(getContext(), xpathQuery.toString());
        for (IDravivoObject xasInstance : results) {
            // This instance is never deleted, even when its own heartbeat looks stale.
            if (!String.valueOf((Object) xasInstance.getValue(this.getContext(), "XASId")).equals(core.getXASId())) {
                try {
                    logger.info("XAS instance {" + xasInstance.getValue(this.getContext(), "XASId") + "} expired, removing this instance now");
                    core.delete(getContext(), configuration.getClusterManagerQueryTimeout(), xasInstance);
                } catch (Exception ex) {
                    logger.error("Cluster manager failed to expire XAS instance '" + xasInstance.getValue(this.getContext(), "XASId") + "', probably caused by a lock or running transaction on the database.", ex);
                }
            }
        }
    }

    /**
     * Every pass resets FailedLogins and Blocked for all blocked users, so a block lasts at most
     * until the next management pass.
     */
    private void unblockUsers() throws CoreException {
        StringBuilder xpathQuery = new StringBuilder().append("//System.User[Blocked = true()]");
        List<IDravivoObject> results = core.retrieveXPathQuery(getContext(), xpathQuery.toString());
        for (IDravivoObject user : results) {
            user.setValue(this.getContext(), "FailedLogins", 0);
            user.setValue(this.getContext(), "Blocked", false);
            try {
                // A failed commit is logged and the loop moves on to the next user.
                core.commitWithoutEvents(getContext(), user, configuration.getClusterManagerQueryTimeout());
                logger.info("Unblocked user '" + user.getValue(this.getContext(), "Name") + "'");
            } catch (Exception ex) {
                logger.error("Cluster manager failed to unblock user '" + user.getValue(this.getContext(), "Name") + "', probably caused by a lock or running transaction on the user table.", ex);
            }
        }
    }

    /**
     * Overrides CoreAction.execute, so running this action performs one management pass.
     */
    @Override
    public Object execute() throws Exception {
        return runClusterManagement();
    }
}
