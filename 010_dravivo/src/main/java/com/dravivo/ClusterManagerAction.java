package com.dravivo;

import com.dravivo.core.CoreException;
import com.dravivo.core.actionmanagement.CoreAction;
import com.dravivo.core.component.ICore;
import com.dravivo.core.conf.Configuration;
import com.dravivo.core.session.Session;
import com.dravivo.core.session.SessionManager;
import com.dravivo.logging.ILogNode;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.ISession;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * A system wide action that runs on a regular basis to:
 * +  Update statistics
 * +  Cleanup sessions
 * +  Remove 'old' XASInstances
 */
public class ClusterManagerAction extends CoreAction {

  /**
   * Both the session timeout and the cluster manager interval are read from this on every run, so
   * configuration changes apply at the next run.
   */
  private final Configuration configuration;
  private final SessionManager sessionManager;
  /**
   * 240000 ms is 4 minutes; a killed session is forgotten once its kill date is older than this.
   */
  private final int killedSessionGrace = 240000; //Killed sessions are remembered for 4 minutes
  private final ICore core;
  private final ILogNode logger;

  public ClusterManagerAction(ICore core) {
    super(core.createSystemContext());
    setSystemAction(true);
    metaInfo = new JSONObject().put("type", "ClusterManagerAction");
    
    this.configuration = core.getConfiguration();
    this.core = core;
    this.sessionManager = getComponent().sessionManager();
    this.logger = core.getLogger("Core");
  }

  /**
   * First make sure the clusterManager has an up to date statistics and XASInstance object. Then run cluster tasks if 
   * we are the cluster manager.
   */
  public Boolean runClusterManager() throws Exception{
    IDravivoObject xasInstance = getOrCreateXasInstance();
    IDravivoObject statistics = getOrCreateStatistics(xasInstance);

    // Management is claimed when no manager is set or the statistics went stale for more than two
    // intervals. With a 60000 ms interval, a LastUpdate older than 120000 ms lets this instance
    // take over.
    if(statistics.getValue(getContext(), "System.ClusterManager") == null || 
        ((Date)statistics.getValue(getContext(), "LastUpdate")).getTime() < System.currentTimeMillis() - configuration.getClusterManagerActionInterval() * 2L){
      statistics.setValue(getContext(), "System.ClusterManager", xasInstance.getId());
      core.commit(getContext(), statistics);
      logger.debug("Statistics update timeout, claiming cluster management");
    }

    // Only the instance whose id is stored in the statistics runs the cluster tasks. Without
    // persistent sessions each other instance still expires its own in-memory sessions, since
    // those exist only locally.
    if(xasInstance.getId().equals(statistics.getValue(getContext(), "System.ClusterManager"))){
      runClusterTasks(statistics);
    }
    else if(!configuration.enablePersistentSessions()){
      destroyExpiredSessions();
    }

    return true;
  }

  /**
   * Get or create a XASInstance object for this instance.
   * @return IDravivoObject that represents this xasId
   */
  private IDravivoObject getOrCreateXasInstance() throws CoreException{
    Date now = new Date();
    final String xasId = core.getXASId();
    // The XASId is concatenated directly into the XPath, so the query assumes the id holds no
    // quote character.
    List<IDravivoObject> xasList = core.retrieveXPathQuery(getContext(), "//System.XASInstance[XASId = '" + xasId + "']");

    IDravivoObject xasInstance;
    if(xasList.size() == 0){
      xasInstance = core.instantiate(getContext(), "System.XASInstance");
      xasInstance.setValue(getContext(), "XASId", xasId);
      xasInstance.setValue(getContext(), "LastUpdate", now);

      logger.debug("Creating XASInstance object for {" + xasId + "}");
      core.commit(getContext(), xasInstance);
    }
    else{
      // With duplicates only the first one is refreshed; the others stop being updated and later
      // expire through expireXasInstances.
      if(xasList.size() > 1){
        logger.error("Multiple XASInstance objects with XASId {" + xasId + "} found. This should not happen!");
      }
      // xasList has a valid XASInstance object, so lets update its LastUpdate value to now (to prevent it from expiring)
      xasInstance = xasList.get(0);
      xasInstance.setValue(getContext(), "LastUpdate", now);

      logger.debug("Setting LastUpdate for XASInstance {" + xasId + "} to " + now);
      core.commit(getContext(), xasInstance);
    }

    return xasInstance;
  }

  /**
   * Get or create the Statistics singleton.
   * @param xasInstance the XASInstance object of this instance
   * @return A IDravivoObject that represents the Statistics singleton
   */
  private IDravivoObject getOrCreateStatistics(IDravivoObject xasInstance) throws CoreException{
    Map<String, String> sort = new LinkedHashMap<String, String>();
    // Sorting by createdDate ascending makes every instance pick the same, oldest Statistics
    // object when duplicates exist.
    sort.put("createdDate", "ASC");
    List<IDravivoObject> statisticsList = core.retrieveXPathQuery(getContext(), "//System.Statistics", 0, 0, sort);

    IDravivoObject statistics;
    if(statisticsList.size() == 0){
      // create a new statistics object, set this XAS as clusterManager
      statistics = core.instantiate(getContext(), "System.Statistics");
      statistics.setValue(getContext(), "System.ClusterManager", xasInstance.getId());
      statistics.setValue(getContext(), "MaxNumberOfConcurrentUsers", 0);
      statistics.setValue(getContext(), "LastUpdate", new Date());
      core.commit(getContext(), statistics);
      logger.debug("Statistics created, claiming cluster management");

    }else{

      statistics = statisticsList.get(0);
      if(statisticsList.size() > 1){
        logger.error("Multiple Statistics objects found!");
      }
    }

    return statistics;
  }

  /**
   * runClusterTasks, tasks should only run if we are the clusterManager
   */
  private void runClusterTasks(IDravivoObject statistics) throws CoreException{
    // Statistics are committed first, so LastUpdate is renewed before the slower cleanup tasks
    // run. This keeps other instances from claiming management during a long run.
    updateStatistics(statistics);
    cleanupSessions();
    removeExpiredKilledSessions();
    expireXasInstances();
    unblockUsers();
  }

  private void updateStatistics(IDravivoObject statistics){
    // Update max number of concurrent users
    long concurrentUsers = core.getConcurrentUserCount(false);
    // These are only raised, never lowered, so they hold the peak count. The MaxNumberOf
    // attributes must already be set; unboxing a null here would throw.
    if(concurrentUsers > (Integer)statistics.getValue(getContext(), "MaxNumberOfConcurrentUsers")){
      statistics.setValue(getContext(), "MaxNumberOfConcurrentUsers", (int)concurrentUsers);
    }

    // Update max number of concurrent anonymous users
    long concurrentAnonymousUsers = core.getConcurrentUserCount(true);
    if(concurrentAnonymousUsers > (Integer)statistics.getValue(getContext(), "MaxNumberOfAnonymousConcurrentUsers")){
      statistics.setValue(getContext(), "MaxNumberOfAnonymousConcurrentUsers", (int)concurrentAnonymousUsers);
    }

    // Update max number of named users
    long namedUsers = core.getNamedUserCount();
    if(namedUsers > (Integer)statistics.getValue(getContext(), "MaxNumberOfNamedUsers")){
      statistics.setValue(getContext(), "MaxNumberOfNamedUsers", (int)namedUsers);
    }

    statistics.setValue(getContext(), "LastUpdate", new Date());

    // only try to commit statistics for a short while, in case another commit is in progress
    try{
      // The commit is bounded by the query timeout, and a failure is only logged. The run still
      // goes on with the session and instance cleanup.
      core.commit(getContext(), statistics, configuration.getClusterManagerQueryTimeout());
    }catch(Exception e){
      logger.error("Cluster manager failed to update statistics, probably caused by a lock or running transaction on the database." , e);
    }
  }

  /**
   * Check each session for expiration
   * 
   * If Persistent Sessions are enabled, XPath query is done to quickly find and expire the sessions
   * Else, in memory loop is used
   */
  private void cleanupSessions() throws CoreException{
    if(core.getConfiguration().enablePersistentSessions()){
      destroyExpiredPersistentSessions();
    } else {
      destroyExpiredSessions();
    }
  }
  private void destroyExpiredPersistentSessions() throws CoreException{
    StringBuilder xpath = new StringBuilder();
    // LastActive is compared with the current time minus the session timeout, in milliseconds.
    // Sessions of web service users are excluded, as in the in-memory path.
    xpath.append("//").append("System.Session").append("[LastActive < ")
    .append(System.currentTimeMillis() - configuration.getSessionTimeout())
    .append(" and ").append("System.Session_User").append('/')
    .append("System.User").append('/').append("WebServiceUser").append(" = false()]");

    List<IDravivoObject> expiredPersistentSessions = core.retrieveXPathQuery(getContext(), xpath.toString());
    for (IDravivoObject userSession : expiredPersistentSessions) {	
      Session session = sessionManager.initializeSessionProxy(userSession);
      destroySession(session);
    }
  }

  private void destroyExpiredSessions(){
    for (ISession session : sessionManager.getSessions()) {
      // Sessions of webservice users are not expired here
      if (!session.getUser().isWebserviceUser() && ((Session) session).getLastActive().getTime() < System.currentTimeMillis() - configuration.getSessionTimeout()){
        destroySession((Session) session);
      }			
    }
  }

  /**
   * A failure on one session is logged and does not stop the others from being destroyed.
   */
  private void destroySession(Session session){
    try{
      sessionManager.destroy(session, configuration.getClusterManagerQueryTimeout());
    }catch(Exception e){
      logger.error("Cluster manager failed to destroy session'" + session.getId() + "', probably caused by a lock or running transaction on the database." , e);
    }
  }

  private void removeExpiredKilledSessions(){
    Date now = new Date();
    Map<?, Date> killedSessions = sessionManager.getKilledSessionsWithKillDate();
    for(Map.Entry<?, Date> killedSession : killedSessions.entrySet()){
      // An entry is removed once now is later than kill date plus 240000 ms. For example, a
      // session killed at t=0 is dropped at any run after t=240000.
      if(now.getTime() > killedSession.getValue().getTime() + killedSessionGrace){
        // The map returned by the session manager is modified during iteration. Entries are
        // removed by key rather than through the iterator.
        killedSessions.remove(killedSession.getKey());
      }
    }
  }

  private void expireXasInstances() throws CoreException{
    StringBuilder xpath = new StringBuilder("//")
    .append("System.XASInstance")
    .append("[")
    .append("LastUpdate")
    .append("< '")
    .append(System.currentTimeMillis() - (configuration.getClusterManagerActionInterval() * 2L))
    .append("']");

    List<IDravivoObject> expiredXasInstances = core.retrieveXPathQuery(getContext(), xpath.toString());  
    for (IDravivoObject xasInstance : expiredXasInstances) {
      // This instance's own record is never deleted, even if its LastUpdate is stale.
      if(!String.valueOf((Object) xasInstance.getValue(getContext(), "XASId")).equals(core.getXASId())){
        try{
          logger.info("XAS instance {" + xasInstance.getValue(getContext(), "XASId") + "} expired, removing this instance now");
          core.delete(getContext(), configuration.getClusterManagerQueryTimeout(), xasInstance);
        }catch(Exception e){
          logger.error("Cluster manager failed to expire XAS instance '" + xasInstance.getValue(getContext(), "XASId") + "', probably caused by a lock or running transaction on the database." , e);
        }
      }
    }

  }

  /**
   * Automatically unblock all blocked users
   */
  private void unblockUsers() throws CoreException{
    // Every blocked user is unblocked on each run, so a block lasts at most one cluster manager
    // interval.
    List<IDravivoObject> blockedUsers = core.retrieveXPathQuery(this.getContext(), "//System.User[Blocked = true()]");
    for(IDravivoObject blockedUser : blockedUsers){
      blockedUser.setValue(getContext(), "FailedLogins", 0);
      blockedUser.setValue(getContext(), "Blocked", false);
      try{
        // The commit runs without events, so no commit event handlers fire for these user changes.
        core.commitWithoutEvents(getContext(), blockedUser, configuration.getClusterManagerQueryTimeout());
        logger.info("Unblocked user '" + blockedUser.getValue(getContext(), "Name") + "'");
      }catch(Exception e){
        logger.error("Cluster manager failed to unblock user '" + blockedUser.getValue(getContext(), "Name") + "', probably caused by a lock or running transaction on the user table." , e);
      }
    }
  }

  @Override
  public Object execute() throws Exception {
    return runClusterManager();
  }
}
