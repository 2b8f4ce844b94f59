/*
 * Provides the common state and behaviour of a user or system session: its id, time zone, user
 * agent, shared data map and the two root sets that track which objects the session keeps
 * referenced. Client roots form a concurrent set of identifiers. Java action roots form a
 * reference count per identifier that retain and release change under the session's lock. Both
 * sets are handed by reference to a SessionDestroyer built in the constructor, and destroy
 * delegates to it. Contexts come from createContext or createSudoContext; system sessions only
 * ever get sudo contexts.
 */
package com.dravivo.core.session;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.dravivo.core.CoreException;
import com.dravivo.core.action.Context;
import com.dravivo.core.action.ContextImpl;
import com.dravivo.core.cache.MxObjectCache;
import com.dravivo.core.component.ICore;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.logging.ILogNode;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.ISession;
import com.dravivo.util.timezone.TimeZoneUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public abstract class Session implements ISession {

  protected final UUID sessionId;
  protected Date lastActive = new Date();
  private TimeZone timeZone = null;
  private String userAgent;
  protected final ILogNode logger;

  //counts the number of times an id is added to the java actions rootset.
  private final Map<IDravivoIdentifier, Integer> javaActionRoots = new HashMap<IDravivoIdentifier, Integer>();

  /**
   * Concurrent set, so client-root add, remove and iteration need no session lock, unlike
   * javaActionRoots.
   */
  private final Set<IDravivoIdentifier> clientRoots = Sets.newSetFromMap(new ConcurrentHashMap<IDravivoIdentifier, Boolean>());
  
  protected final ICore core;
  protected final LocalComponent component;	//TODO: remove all ICore functionality from Session, and create SessionImpl with component _OR_ create a new class SessionSettings or SessionConfiguration with those settings

  /**
   * Concurrent map shared with callers by reference through getData.
   */
  protected final Map<String, Object> data = Maps.newConcurrentMap();
  
  public static final String CSRF_TOKEN_KEY = "CSRFToken";
  
  private boolean isInteractive = true;

  protected SessionDestroyer sessionDestroyer;


  protected Session(final LocalComponent component, final UUID sessionId, final boolean isSystemSession) {
    super();
    this.component = component;
    this.core = component.core();
    this.sessionId = sessionId;

    this.logger = core.getLogger("Core");
    
    // Receives the live clientRoots set and the live key view of javaActionRoots, so the destroyer
    // sees later retains and releases without being told.
    this.sessionDestroyer = new SessionDestroyer(component, sessionId, isSystemSession, clientRoots, javaActionRoots.keySet());
  }

  @Override
  public LocalComponent getComponent() {
    return component;
  }
  
  @Override
  public UUID getId() {
    return sessionId;
  }

  @Override
  @Deprecated
  public IContext getContext() {
    // use of getContext() is not encouraged, please use session.createContext() or session.createSudoContext()
    return createContext();
  }

  /**
   * Returns an IContext object which can be used to perform core operations on dravivo objects.
   * <br>
   * The IContext can be used in, among others, an {@link com.dravivo.systemwideinterfaces.core.IEntityProxy}
   * <br><br>
   * Example of a correct use of IContext object is:
   * <pre>
   * {@code public class Order extends OrderBase {
   *
   *     ...
   *     public void saveAndLog(IContext ctx)
   *     {
   *         if(Utils.notEmpty(this.getOrderLog())) {
   *             this.commit(ctx);
   *             Log.info("Order log: " + this.getOrderLog());
   *         }
   *     }
   *
   * }
   *
   * final Order myNewOrder = new Order(session.createContext());
   * myNewOrder.commit();
   * </pre>
   */
  @Override
  public IContext createContext() {
    // System sessions never get a non-sudo context, even when a normal one is asked for.
    if (isSystemSession()) {
      return createSudoContext();
    }
    else
    {
      return new ContextImpl(this);
    }
  }

  @Override
  public abstract Language getLanguage();

  @Override
  public void keepAlive() throws CoreException {
    this.lastActive = new Date();
  }
  
  /**
   * @deprecated use createSudoContext(); It is clearer. Its use makes it easier to find bad code.
   */
  @Deprecated
  public Context getSudoContext() {
    return createSudoContext();
  }

  public Context createSudoContext() {
    // Each call builds a new context with sudo enabled; contexts are not cached on the session.
    Context ctx = new ContextImpl(this);
    ctx.setSudo(true);
    return ctx;
  }

  public void setTimeZone(IDravivoObject timeZoneConfiguration) {
    // Reads the configuration object's "Code" attribute with a sudo context and casts it to String
    // to look up a zone by ID.
    timeZone = TimeZone.getTimeZone((String) timeZoneConfiguration.getValue(createSudoContext(), "Code"));
  }

  @Override
  public TimeZone getTimeZone() {
    return timeZone;
  }

  @Override
  public void setTimeZone(Integer offsetMinutes) {
    timeZone = calculateTimeZone(offsetMinutes);

  }

  private static TimeZone calculateTimeZone(Integer offsetMinutes) {
    TimeZone calculatedTimeZone = TimeZoneUtil.getUTCTimeZone();
    // Positive offsets give negative raw offsets: for offsetMinutes = -120 this is -120 * -1 * 60
    // * 1000 = 7,200,000 ms; for 300 it is -18,000,000 ms. A null offsetMinutes fails with
    // NullPointerException on unboxing.
    int gmtOffset = (int) (offsetMinutes * -1 * 60 * 1000);
    calculatedTimeZone.setRawOffset(gmtOffset);

    // Float division keeps fractions: 330 gives 5.5, which the next step rounds to 6 for the ID
    // while the raw offset keeps the exact minutes.
    float hours = (float) offsetMinutes / 60;
    // For the same -120 input, -(-2.0) rounds to 2, which is negated to -2, giving the ID "Etc/GMT-2"
    // (Etc/GMT IDs carry the inverted sign, so this names UTC+2).
    int roundedHoursOffset = -(int) Math.round(hours * -1);

    // Non-negative results get an explicit "+", so 300 gives "Etc/GMT+5"; negative results already
    // carry their minus sign.
    String id = "Etc/GMT" + ((roundedHoursOffset < 0) ? roundedHoursOffset : "+" + roundedHoursOffset);
    calculatedTimeZone.setID(id);

    return calculatedTimeZone;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // Hashes on the id alone, matching equals, so two Session instances with the same id collide
    // and compare equal whatever their other state.
    result = prime * result + ((getId() == null) ? 0 : getId().hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    // instanceof admits any subclass, so sessions of different concrete types are equal when their
    // ids match.
    if (!(obj instanceof Session))
      return false;
    Session other = (Session) obj;
    if (getId() == null) {
      if (other.getId() != null)
        return false;
    } else if (!getId().equals(other.getId()))
      return false;
    return true;
  }

  @Override
  public String toString() {
    return "Session [" + sessionId + "]";
  }

  public Date getLastActive() {
    return lastActive;
  }

  @Override
  public void setUserAgent(String agent) {
    userAgent = agent;
  }

  @Override
  public String getUserAgent() {
    return userAgent;
  }

  @Override
  public void addToClientRoots(IDravivoIdentifier id) {
    // Set semantics make repeated adds harmless; the outcome only changes the trace message.
    boolean added = clientRoots.add(id);
    if (logger.isTraceEnabled()) {
      if (added) {
        logger.trace("Successfully added id " + id + " to client rootset." );
      }
      else {
        logger.trace("Attempted to add id " + id + " to client rootset but it was already present." );
      }
    }
  }

  @Override
  public void removeFromClientRoots(IDravivoIdentifier id) {
    boolean destroyed = clientRoots.remove(id);
    if (logger.isTraceEnabled()) {
      if (destroyed) {
        logger.trace("Successfully removed id " + id + " from client rootset." );
      }
      else {
        logger.trace("Attempted to remove id " + id + " from client rootset but it was not present." );
      }
    }
  }

  @Override
  public Set<IDravivoIdentifier> getClientRoots() {
    return clientRoots;
  }

  @Override
  public synchronized Set<IDravivoIdentifier> getJavaActionRoots() {
    // Returns a copy of the current keys, taken under the lock.
    return Sets.newHashSet(javaActionRoots.keySet());
  }

  @Override
  public synchronized void retain(IDravivoObject mxObject) {
    if (mxObject == null) {
      throw new IllegalArgumentException("mxObject should not be null.");
    }

    //store the object in the cache
    MxObjectCache mxObjectCache = component.mxObjectCache();
    IDravivoIdentifier id = mxObject.getId();
    // Only stores the object when this session's cache has no entry for the id, so an already
    // cached instance is kept, not replaced.
    IDravivoObject mxObjectFromCache = mxObjectCache.fetch(getId(), id);
    if (mxObjectFromCache == null) {
      mxObjectCache.store(getId(), mxObject);
    }

    //increase the reference counter
    Integer currentValue = javaActionRoots.get(mxObject.getId());
    // First retain gives 1; each further retain of the same id adds one, so two retains need two
    // releases.
    Integer newValue = currentValue == null ? 1 : currentValue + 1;
    javaActionRoots.put(mxObject.getId(), newValue);

    if (logger.isTraceEnabled()) {
      logger.trace("Increased reference counter for id " + id + " in java action rootset, reference counter at " + newValue );
    }
  }

  @Override
  public synchronized void release(IDravivoIdentifier id)
  {
    if (id == null) {
      throw new IllegalArgumentException("Id should not be null.");
    }
    // Releasing an id that was never retained, or was already released to zero, changes nothing
    // and is only traced.
    Integer currentValue = javaActionRoots.get(id);
    boolean destroyed = false;
    Integer newValue = null;
    if (currentValue != null) {
      destroyed = true;
      newValue = currentValue - 1;
      if (newValue == 0) {
        javaActionRoots.remove(id);
      }
      else {
        javaActionRoots.put(id, newValue);
      }
    }

    if (logger.isTraceEnabled()) {
      if (destroyed) {
        logger.trace("Successfully decreased reference counter for id " + id + " from java action rootset, count is now " + newValue );
      }
      else {
        logger.trace("Attempted to decrease reference counter for id " + id + " from java action rootset but it was not present." );
      }
    }
  }

  @Override
  public Map<String, Object> getData() {
    return data;
  }

  protected abstract String sessionName();

  public void setInteractive(boolean isInteractive) {
	this.isInteractive = isInteractive;
  }
	  
  @Override
  public boolean isInteractive(){
    return this.isInteractive;
  }
  
  @Override
  public void destroy() {
	  // Destroys with no initial removal delay.
	  destroy(0);
  }
  
  public void destroy(final int initialRemovalDelay) {
    getSessionDestroyer().destroy(initialRemovalDelay);
  }

  @Override
  public SessionDestroyer getSessionDestroyer() {
    return this.sessionDestroyer;
  }
}
