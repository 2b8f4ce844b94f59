/*
 * Holds the per-session state that every session kind shares: the id, last activity time, time
 * zone, user agent, a free-form data map and two root sets that keep objects alive. Each object
 * passed to retain is stored in the component's session cache and counted in javaActionRoots until
 * it has been released the same number of times. Client roots are tracked separately in a
 * concurrent set. Both root sets are handed to a SessionDestroyer at construction, and destroy
 * delegates to it, so the destroyer sees later changes to them.
 */
package com.dravivo.core.session;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.dravivo.ActionContext;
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

public abstract class Session implements ISession{
    protected final UUID sessionId;
    protected Date lastActive;
    /**
     * The default time zone of this session.
     */
    private TimeZone timeZone = null;
    private String userAgent;
    protected final ILogNode logger;
    /**
     * Maps each retained id to the number of retain calls not yet released; only the synchronized
     * retain, release and getJavaActionRoots touch it here.
     */
    private final Map<IDravivoIdentifier, Integer> javaActionRoots = new HashMap<>();
    /**
     * Concurrent set, so client roots can be added and removed without locking; the same instance
     * is shared with the destroyer.
     */
    private final Set<IDravivoIdentifier> clientRoots = Sets.newSetFromMap(new ConcurrentHashMap<IDravivoIdentifier, Boolean>());

    protected final ICore core;
    protected final LocalComponent component;
    /**
     * Concurrent map that getData returns as-is, so callers read and write it directly.
     */
    protected final Map<String, Object> data = Maps.newConcurrentMap();

    /**
     * The dependencies this session has with other objects.
     * Note that it should only be these for quick destruction of sessions and
     * should not have any real logic in it.
     */
    protected SessionDestroyer sessionDestroyer;

    public static final String CSRF_TOKEN_KEY = "CSRFToken";

    private boolean isInteractive = true;

    protected Session(LocalComponent component, UUID sessionId, boolean isSystemSession) {
        // lastActive starts at construction time and is refreshed only by keepAlive.
        this.lastActive = new Date();
        this.component = component;
        this.core = this.component.core();
        this.sessionId = sessionId;
        this.logger = core.getLogger("Core");

        // The destroyer receives clientRoots itself and a live key-set view of javaActionRoots,
        // not copies, so it reflects roots added or released after construction.
        this.sessionDestroyer = new SessionDestroyer(component, sessionId, isSystemSession, clientRoots, javaActionRoots.keySet());
    }

    @Override
    public LocalComponent getComponent() {
        return component;
    }

    @Override
    public UUID getId(){
        return sessionId;
    }

    /** @deprecated new method {@link #createContext()} is available */
    @Override
    @Deprecated
    public IContext getContext() {
        return createContext();
    }

    @Override
    public com.dravivo.systemwideinterfaces.core.IContext createContext() {
        // System sessions get a sudo context even from this non-sudo entry point.
        if (isSystemSession()) {
            return createSudoContext();
        }

        return new SessionContext(this);
    }

    @Override
    public abstract Language getLanguage();

    @Override
    public void keepAlive() throws CoreException{
        lastActive = new Date();
    }

    /** @deprecated new method {@link #createSudoContext()} is available */
    @Deprecated
    public ActionContext getSudoContext() {
        return createSudoContext();
    }

    public ActionContext createSudoContext() {
        ActionContext c = new SessionContext(this);
        c.setSudo(true);
        return c;
    }

    public void setTimeZone(IDravivoObject tz){
        // Reads the "Code" attribute with a sudo context; TimeZone.getTimeZone falls back to GMT
        // for an ID it does not recognise.
        String timezoneName = (String)tz.getValue(createSudoContext(), "Code");
        timeZone = TimeZone.getTimeZone(timezoneName);
    }

    @Override
    public TimeZone getTimeZone() {
        return timeZone;
    }


    @Override
    public void setTimeZone(Integer offsetInMinutes){
        // The offset is in minutes west of GMT, the reverse sign of the zone's own offset; a null
        // value throws NullPointerException when it is unboxed in calculateTimeZone.
        timeZone = calculateTimeZone(offsetInMinutes);
    }

    private static TimeZone calculateTimeZone(Integer minutesWestOfGMT) {
        // Getting a TimeZone that represents just the offset from GMT.
        TimeZone result = TimeZoneUtil.getUTCTimeZone();
        // Converts minutes west into milliseconds east: for -120, which is two hours ahead of GMT,
        // this gives -120 * -1 * 60 * 1000 = 7,200,000.
        int rawOffsetInMillis = minutesWestOfGMT * -1 * 60 * 1000;
        result.setRawOffset(rawOffsetInMillis);

        // The ID is 'Etc/GMT' followed by the offset rounded to whole hours, with the sign inverted.
        int offsetInHours = -Math.round(minutesWestOfGMT / 60f * -1f);
        String timeZoneId = "Etc/GMT";
        timeZoneId += (offsetInHours < 0 ? offsetInHours : ("+" + offsetInHours));

        result.setID(timeZoneId);

        return result;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Equality and hashing depend only on the session id, so any two Session instances with
        // the same id are equal whatever their subclass.
        result = prime * result + ((getId() == null) ? 0 : getId().hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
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
    public String toString(){
        return "Session [" + sessionId + "]";
    }

    public Date getLastActive() {
        return lastActive;
    }

    @Override
    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    @Override
    public String getUserAgent() {
        return this.userAgent;
    }

    @Override
    public void addToClientRoots(IDravivoIdentifier entity) {
        // Set.add returns false for a duplicate, which only changes the trace message; the set
        // holds each id once however often it is added.
        boolean success = clientRoots.add(entity);
        if (logger.isTraceEnabled()) {
            if (success) {
                logger.trace("Successfully added id " + entity + " to client rootset.");
            } else {
                logger.trace("Attempted to add id " + entity + " to client rootset but it was already present.");
            }
        }
    }

    @Override
    public void removeFromClientRoots(IDravivoIdentifier entity) {
        boolean success = clientRoots.remove(entity);
        if (logger.isTraceEnabled()) {
            if (success) {
                logger.trace("Successfully removed id " + entity + " from client rootset.");
            } else {
                logger.trace("Attempted to remove id " + entity + " from client rootset but it was not present.");
            }
        }
    }

    @Override
    public Set<IDravivoIdentifier> getClientRoots() {
        // Returns the live concurrent set, not a copy, unlike getJavaActionRoots.
        return clientRoots;
    }

    @Override
    public synchronized Set<IDravivoIdentifier> getJavaActionRoots() {
        // Returns a copy of the keys, taken under the lock.
        return Sets.newHashSet(javaActionRoots.keySet());
    }

    @Override
    public synchronized void retain(IDravivoObject mxObject) {
        if (mxObject == null) {
            throw new IllegalArgumentException("mxObject should not be null.");
        }
        // Make sure the object is present in the session cache
        MxObjectCache cache = component.mxObjectCache();
        IDravivoIdentifier mxId = mxObject.getId();
        // Stores the object only when the cache has no entry for this session and id, so an
        // instance already cached is not replaced.
        if (cache.fetch(this.getId(), mxId) == null) {
            cache.store(this.getId(), mxObject);
        }

        // Counts per id: retaining the same object twice leaves 2, and two matching release calls
        // are then needed before the id leaves the root set.
        Integer rootCount = javaActionRoots.get(mxObject.getId());
        int newCount;
        if (rootCount == null) {
            newCount = 1;
        } else {
            newCount = rootCount + 1;
        }
        javaActionRoots.put(mxObject.getId(), newCount);
        if (logger.isTraceEnabled()) {
            logger.trace("Increased reference counter for id " + mxId + " in java action rootset, reference counter at " + newCount);
        }
    }

    @Override
    public synchronized void release(IDravivoIdentifier mxId) {
        if (mxId == null) {
            throw new IllegalArgumentException("Id should not be null.");
        }
        boolean contained = false;
        Integer rootCount = javaActionRoots.get(mxId);
        if (rootCount != null) {
            contained = true;
            // Removing the entry at zero keeps zero counts out of the map, so its key set, shared
            // with the destroyer, lists just the ids still retained; releasing an absent id
            // changes nothing and only traces.
            rootCount--;
            if (rootCount == 0) {
                javaActionRoots.remove(mxId);
            } else {
                javaActionRoots.put(mxId, rootCount);
            }
        }
        if (logger.isTraceEnabled()) {
            if (contained) {
                logger.trace("Successfully decreased reference counter for id " + mxId + " from java action rootset, count is now " + rootCount);
            } else {
                logger.trace("Attempted to decrease reference counter for id " + mxId + " from java action rootset but it was not present.");
            }
        }
    }

    @Override
    public Map<String, Object> getData() {
        return data;
    }

    public void setInteractive(boolean interactive) {
        this.isInteractive = interactive;
    }

    @Override
    public boolean isInteractive() {
        return isInteractive;
    }

    @Override
    public void destroy() {
        // may be overriden
        this.destroy(0);
    }

    public void destroy(int inactivityInSeconds) {
        // Destruction is handed entirely to the shared destroyer, which turns every call after the
        // first successful one into a no-op.
        getSessionDestroyer().destroy(inactivityInSeconds);
    }

    @Override
    public SessionDestroyer getSessionDestroyer(){
        return sessionDestroyer;
    }

    protected abstract String sessionName();
}
