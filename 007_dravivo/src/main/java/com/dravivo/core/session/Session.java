/*
 * Abstract base for a session: it holds the session id, last activity time, language, time zone,
 * user agent and a shared data map, and tracks two root sets of object ids. Client roots are a
 * concurrent set; Java action roots are reference counts guarded by this object's monitor through
 * retain and release. Both sets are handed live to the SessionDestroyer built in the constructor,
 * which clears the session's cache and dispatcher when destroy is called. Subclasses supply the
 * language and the session name.
 */
package com.dravivo.core.session;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.dravivo.ExtendedContext;
import com.dravivo.SessionContext;
import com.dravivo.core.CoreException;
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

public abstract class Session
  implements ISession
{
  protected final UUID sessionId;
  protected Date lastActive = new Date();
  protected Language language;
  private TimeZone timeZone = null;
  private String userAgent;

  protected final ILogNode logger;

  /**
   * Maps an id to how many times it has been retained; an id is present only while its count is
   * above zero.
   */
  private final Map<IDravivoIdentifier,Integer> javaActionRoots = new HashMap();
  private final Set<IDravivoIdentifier> clientRoots = Sets.newSetFromMap(new ConcurrentHashMap());
  protected final ICore core;
  protected final LocalComponent component;
  protected final Map<String, Object> data = Maps.newConcurrentMap();

  public static final String CSRF_TOKEN_KEY = "CSRFToken";

  private boolean isInteractive = true;

  private SessionDestroyer sessionDestroyer;

  protected Session(LocalComponent component, UUID sessionId, boolean isSystemSession) {
    this.component = component;
    this.core = component.core();
    this.sessionId = sessionId;
    this.logger = this.core.getLogger("Core");
    // The destroyer gets the client set itself and the live key view of the action map, so it sees
    // later additions and removals; the user and session objects are passed as null here.
    this.sessionDestroyer = new SessionDestroyer(component, sessionId, null, null, isSystemSession, clientRoots, this.javaActionRoots.keySet());
  }

  public LocalComponent getComponent() {
    return this.component;
  }

  public UUID getId() {
    return this.sessionId;
  }

  /** @deprecated */
  public IContext getContext()
  {
    return createContext();
  }

  public IContext createContext() {
    // System sessions always get a sudo context; other sessions get a normal one.
    return isSystemSession() ? createSudoContext() : new SessionContext(this);
  }

  public Language getLanguage() {
    // The language is set lazily by the subclass on first request.
    if (this.language == null) {
      initLanguage();
    }
    return this.language;
  }

  protected abstract void initLanguage();

  public void keepAlive()
    throws CoreException
  {
    this.lastActive = new Date();
  }

  /** @deprecated */
  public ExtendedContext getSudoContext()
  {
    return createSudoContext();
  }

  public ExtendedContext createSudoContext() {
    ExtendedContext sc = new SessionContext(this);
    sc.setSudo(true);
    return sc;
  }

  public void setTimeZone(IDravivoObject utcOffsetObject) {
    // The zone id is the object's Code attribute, read with a sudo context; TimeZone.getTimeZone
    // falls back to GMT for an id it does not recognise.
    this.timeZone = TimeZone.getTimeZone((String) utcOffsetObject.getValue(this.createSudoContext(), "Code"));
  }

  public TimeZone getTimeZone() {
    return this.timeZone;
  }

  public void setTimeZone(Integer utcOffsetMinutes) {
    this.timeZone = calculateTimeZone(utcOffsetMinutes);
  }

  private static TimeZone calculateTimeZone(Integer utcOffsetMinutes)
  {
    TimeZone newTimeZone = TimeZoneUtil.getUTCTimeZone();
    // The offset is negated: 330 minutes becomes a raw offset of -19800000 ms, and the id uses the
    // rounded hour, Math.round(-5.5) = -5, giving Etc/GMT-5. A value of -120 gives +7200000 ms and
    // Etc/GMT+2.
    newTimeZone.setRawOffset(utcOffsetMinutes.intValue() * -1 * 60 * 1000);
    int hoursCorrectedForLocal = Math.round(utcOffsetMinutes.intValue() / 60.0F * -1.0F);

    // Negative hours already print their minus sign, while zero and positive hours get an explicit
    // plus, so zero yields Etc/GMT+0.
    newTimeZone.setID("Etc/GMT" + (hoursCorrectedForLocal < 0 ? Integer.valueOf(hoursCorrectedForLocal) : new StringBuilder().append("+").append(hoursCorrectedForLocal).toString()));

    return newTimeZone;
  }

  /**
   * Equality and hash depend only on the session id, so two instances with the same id are
   * interchangeable as set members and map keys.
   */
  public int hashCode()
  {
    int result = 1;
    result = 31 * result + (getId() == null ? 0 : getId().hashCode());
    return result;
  }

  public boolean equals(Object obj)
  {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (!(obj instanceof Session))
      return false;
    Session other = (Session)obj;
    if (getId() == null) {
      if (other.getId() != null)
        return false;
    }
    else if (!getId().equals(other.getId()))
      return false;
    return true;
  }

  public String toString() {
    return "Session [" + this.sessionId + "]";
  }

  public Date getLastActive() {
    return this.lastActive;
  }

  public void setUserAgent(String userAgent) {
    this.userAgent = userAgent;
  }

  public String getUserAgent() {
    return this.userAgent;
  }

  public void addToClientRoots(IDravivoIdentifier id) {
    boolean success = this.clientRoots.add(id);
    if (this.logger.isTraceEnabled())
      if (success) this.logger.trace("Successfully added id " + id + " to client rootset.");
      else this.logger.trace("Attempted to add id " + id + " to client rootset but it was already present.");
  }

  public void removeFromClientRoots(IDravivoIdentifier id)
  {
    boolean success = this.clientRoots.remove(id);
    if (this.logger.isTraceEnabled())
      if (success) this.logger.trace("Successfully removed id " + id + " from client rootset.");
      else this.logger.trace("Attempted to remove id " + id + " from client rootset but it was not present.");
  }

  public Set<IDravivoIdentifier> getClientRoots()
  {
    // Returns the live concurrent set, not a copy.
    return this.clientRoots;
  }

  /**
   * Returns a copy of the current keys, taken under the lock.
   */
  public synchronized Set<IDravivoIdentifier> getJavaActionRoots()
  {
    return Sets.newHashSet(this.javaActionRoots.keySet());
  }

  public synchronized void retain(final IDravivoObject mxObject)
  {
    if (mxObject == null) {
      throw new IllegalArgumentException("mxObject should not be null.");
    }

    MxObjectCache objectCache = this.component.mxObjectCache();
    IDravivoIdentifier id = mxObject.getId();
    // The object is stored in the session's cache only when absent, so an instance already cached
    // is not replaced.
    IDravivoObject cached = objectCache.fetch(getId(), id);
    if (cached == null) {
      objectCache.store(getId(), mxObject);
    }
    Integer referenceCount = (Integer)this.javaActionRoots.get(mxObject.getId());
    // Counts accumulate per retain: retaining one id twice leaves 2, and two releases are needed
    // before the id leaves the root set.
    Integer newCount = Integer.valueOf(referenceCount == null ? 1 : referenceCount.intValue() + 1);
    this.javaActionRoots.put(mxObject.getId(), newCount);
    if (this.logger.isTraceEnabled()) {
      this.logger.trace("Increased reference counter for id " + id + " in java action rootset, reference counter at " + newCount);
    }
  }

  public synchronized void release(final IDravivoIdentifier id)
  {
    if (id == null) {
      throw new IllegalArgumentException("Id should not be null.");
    }
    // Releasing an id that was never retained changes nothing and is only traced.
    Integer referenceCount = (Integer)this.javaActionRoots.get(id);
    boolean success = false;
    if (referenceCount != null)
    {
      success = true;
      referenceCount = Integer.valueOf(referenceCount.intValue() - 1);
      if (referenceCount.intValue() == 0)
        this.javaActionRoots.remove(id);
      else {
        this.javaActionRoots.put(id, referenceCount);
      }
    }
    if (this.logger.isTraceEnabled())
      if (success) this.logger.trace("Successfully decreased reference counter for id " + id + " from java action rootset, count is now " + referenceCount);
      else this.logger.trace("Attempted to decrease reference counter for id " + id + " from java action rootset but it was not present.");
  }

  public Map<String, Object> getData()
  {
    return this.data;
  }

  public void setInteractive(boolean isInteractive) {
    this.isInteractive = isInteractive;
  }

  public boolean isInteractive() {
    return this.isInteractive;
  }

  public void destroy()
  {
    // Option 0 is the default passed to the destroyer.
    destroy(0);
  }

  public void destroy(int option) {
    getSessionDestroyer().destroy(option);
  }

  public SessionDestroyer getSessionDestroyer() {
    return this.sessionDestroyer;
  }

  protected abstract String sessionName();
}
