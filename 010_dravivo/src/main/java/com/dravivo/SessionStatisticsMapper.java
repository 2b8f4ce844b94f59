/*
 * Scala one-argument function applied to (session ID, cache statistics) pairs. It parses the ID as
 * a UUID and looks up the session. It derives the user name through SessionToUser and UserToName,
 * with DefaultUserName as the fallback. When the statistics count anything, it appends a JSON
 * entry to the results array given at construction. That array is shared with the caller and grows
 * with each call.
 */
package com.dravivo;

import com.dravivo.core.cache.CacheSessionStatistics;
import com.dravivo.core.session.Session;
import com.dravivo.core.session.SessionManager;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import scala.MatchError;
import scala.Option$;
import scala.Serializable;
import scala.Tuple2;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

/**
 * Adds an entry with the user name and cache statistics of a session to the results.
 */
public final class SessionStatisticsMapper extends AbstractFunction1<Tuple2<String, CacheSessionStatistics>, Object> implements Serializable {
  public static final long serialVersionUID = 0l;
  private final ComponentMonitoringAction monitoringAction;
  private final JSONArray results;
  private final SessionManager sessions;

  public final Object mapEntry(final Tuple2<String, CacheSessionStatistics> tuple) {
    try {
      if (tuple != null) {
        final String id = tuple._1();
        final CacheSessionStatistics stats = tuple._2();
        // UUID.fromString throws IllegalArgumentException for a malformed ID, and the catch below
        // rethrows it unchanged.
        final Session session = this.sessions.getSessionById(UUID.fromString(id));
        // Option.apply turns a null session into None, so getOrElse yields "unknown". Only a
        // missing session takes this fallback.
        final String userName = (String) Option$.MODULE$.apply(session).map(new SessionToUser(this)).map(new UserToName(this)).getOrElse(new DefaultUserName(this));

        final Object result;
        // A session with a total count of 0 adds no entry, and the function then returns
        // BoxedUnit.UNIT instead of the array.
        if (stats.totalCount() > 0L) {
          final JSONObject entry = new JSONObject();
          entry.put("user_name", userName);
          entry.put("total_count", stats.totalCount());
          entry.put("amounts_per_type", this.monitoringAction.amountsPerType(stats.identifiers()));
          result = this.results.put(entry);
        } else {
          result = BoxedUnit.UNIT;
        }
        return result;
      }
      // Only a null tuple reaches this line; it raises MatchError, as a failed Scala pattern match
      // would.
      throw new MatchError(tuple);
    } catch (Throwable t) {
      // Every Throwable, checked ones included, is rethrown as-is rather than wrapped.
      throw rethrow(t);
    }
  }

  @Override
  public final Object apply(final Object v1) {
    return mapEntry((Tuple2<String, CacheSessionStatistics>) v1);
  }

  public SessionStatisticsMapper(final ComponentMonitoringAction monitoringAction, final JSONArray results, final SessionManager sessions) {
    // Only monitoringAction is null-checked here; results and sessions are stored as given.
    if (monitoringAction == null) {
      throw new NullPointerException();
    }
    this.monitoringAction = monitoringAction;
    this.results = results;
    this.sessions = sessions;
  }

  // Rethrows checked exceptions without declaring them
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
    // The cast to T is erased at runtime, so the original throwable itself is thrown. The
    // RuntimeException return type exists only so callers can write throw.
    throw (T) thrown;
  }
}
