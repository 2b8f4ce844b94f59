/*
 * Cleans one session's background jobs. Applied to a (session id, job list) pair, it selects the
 * finished jobs with FinishedJobPredicate, logs their count at trace level, and hands each to a
 * BackgroundJobRemover bound to that session id. The remover reaches the action manager and
 * component through getOwner().
 */
package com.dravivo;

import com.dravivo.systemwideinterfaces.core.BackgroundJob;

import java.util.List;
import java.util.UUID;

import scala.MatchError;
import scala.Predef$;
import scala.Serializable;
import scala.Tuple2;
import scala.collection.JavaConversions$;
import scala.collection.Seq;
import scala.collection.immutable.StringOps;
import scala.collection.mutable.Buffer;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;
import scala.runtime.BoxesRunTime;

public final class FinishedJobsCleanup extends AbstractFunction1<Tuple2<UUID, List<BackgroundJob>>, BoxedUnit> implements Serializable {
    public static final long serialVersionUID = 0L;
    private final BackgroundJobCleaner owner;

    public final void removeFinishedJobs(final Tuple2<UUID, List<BackgroundJob>> sessionAndJobs) {
        if (sessionAndJobs == null) {
            // A null pair matches nothing and fails with MatchError.
            throw new MatchError(sessionAndJobs);
        } else {
            UUID sessionId = (UUID)sessionAndJobs._1();
            List jobs = (List)sessionAndJobs._2();
            // filter builds a new buffer, so the removals below iterate this selection rather than
            // the session's own job list.
            Buffer finishedJobs = (Buffer)JavaConversions$.MODULE$.asScalaBuffer(jobs).filter(new FinishedJobPredicate(this));
            if (this.owner.logger().isTraceEnabled()) {
                // Guarded so the message is formatted only when tracing is on; with 3 finished
                // jobs it logs "Removing 3 finished background jobs".
                this.owner.logger().trace((new StringOps(Predef$.MODULE$.augmentString("Removing %s finished background jobs"))).format((Seq)Predef$.MODULE$.genericWrapArray(new Object[]{BoxesRunTime.boxToInteger(finishedJobs.size())})));
            }

            finishedJobs.foreach(new BackgroundJobRemover(this, sessionId));
        }
    }

    public BackgroundJobCleaner getOwner() {
        return this.owner;
    }

    @Override
    public final Object apply(final Object value) {
        this.removeFinishedJobs((Tuple2)value);
        return BoxedUnit.UNIT;
    }

    public FinishedJobsCleanup(final BackgroundJobCleaner owner) {
        super();
        if (owner == null) {
            throw new NullPointerException();
        } else {
            this.owner = owner;
        }
    }
}
