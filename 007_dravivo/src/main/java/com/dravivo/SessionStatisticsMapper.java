/*
 * Turns one (session id, cache statistics) pair into a JSON entry for
 * ConnectionBusMonitoringAction. It resolves the session and derives a user name through
 * UserMapper and UserNameMapper, with DefaultUserName as the fallback. It then appends an object
 * with the name, total count and per-type amounts to the shared results array. Pairs whose total
 * count is zero add no entry.
 */
package com.dravivo;

import com.dravivo.core.cache.CacheSessionStatistics;
import com.dravivo.core.session.SessionManager;
import com.dravivo.core.session.UserSession;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import scala.MatchError;
import scala.Option$;
import scala.Serializable;
import scala.Tuple2;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

public final class SessionStatisticsMapper extends AbstractFunction1<Tuple2<String, CacheSessionStatistics>, Object> implements Serializable {
    public static final long serialVersionUID = 0L;
    private final ConnectionBusMonitoringAction owner;
    /**
     * Shared output: each application appends to it, so entries appear in the order the pairs are
     * processed.
     */
    private final JSONArray results;
    private final SessionManager sessionManager;

    public final Object writeStatistics(Tuple2<String, CacheSessionStatistics> sessionAndStatistics) {
        try {
            if (sessionAndStatistics != null) {
                String sessionIdString = (String)sessionAndStatistics._1();
                CacheSessionStatistics stats = (CacheSessionStatistics)sessionAndStatistics._2();
                // The key must be a UUID string; otherwise UUID.fromString throws
                // IllegalArgumentException, which propagates unchanged.
                UserSession userSession = this.sessionManager.getSessionById(UUID.fromString(sessionIdString));
                // Option.apply(null) is empty, so a null session from the lookup resolves to
                // "unknown".
                String name = (String)Option$.MODULE$.apply(userSession).map(new UserMapper(this)).map(new UserNameMapper(this)).getOrElse(new DefaultUserName(this));
                Object result;
                // A total of zero skips the session; the return value is then Unit instead of the
                // array that put returns.
                if (stats.totalCount() > 0L) {
                    JSONObject sessionObject = new JSONObject();
                    sessionObject.put("user_name", name);
                    sessionObject.put("total_count", stats.totalCount());
                    sessionObject.put("amounts_per_type", this.owner.amountsPerType(stats.identifiers()));
                    result = this.results.put(sessionObject);
                } else {
                    result = BoxedUnit.UNIT;
                }

                return result;
            } else {
                throw new MatchError(sessionAndStatistics);
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    @Override
    public final Object apply(final Object value) {
        return this.writeStatistics((Tuple2)value);
    }

    public SessionStatisticsMapper(final ConnectionBusMonitoringAction owner, final JSONArray results, final SessionManager sessionManager) {
        super();
        if (owner == null) {
            throw new NullPointerException();
        } else {
            this.owner = owner;
            this.results = results;
            this.sessionManager = sessionManager;
        }
    }

    // Rethrows any throwable, checked or not, without wrapping it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
