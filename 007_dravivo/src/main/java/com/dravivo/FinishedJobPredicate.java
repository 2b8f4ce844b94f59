/*
 * Filter used by FinishedJobsCleanup. A job counts as finished only when its future is done and
 * its asyncId equals BackgroundJob.NON_CLIENT_BACKGROUND_JOB_ID; completed jobs with any other id
 * are kept.
 */
package com.dravivo;

import com.dravivo.systemwideinterfaces.core.BackgroundJob;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

public final class FinishedJobPredicate extends AbstractFunction1<BackgroundJob, Object> implements Serializable {
    public static final long serialVersionUID = 0L;

    public final boolean isFinished(final BackgroundJob job) {
        return job.future.isDone() && job.asyncId == BackgroundJob.NON_CLIENT_BACKGROUND_JOB_ID;
    }

    @Override
    public final Object apply(final BackgroundJob value) {
        // Boxed because the function's result type is Object.
        return BoxesRunTime.boxToBoolean(this.isFinished(value));
    }

    public FinishedJobPredicate(final FinishedJobsCleanup owner) {
    }
}
