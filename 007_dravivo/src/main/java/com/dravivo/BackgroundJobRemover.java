/*
 * Removes one finished background job. It is applied to each job that FinishedJobsCleanup selects,
 * takes the job out of the action manager under the session key it was built with, and then asks
 * action dispatching to collect garbage for the job's own session.
 */
package com.dravivo;

import com.dravivo.systemwideinterfaces.core.BackgroundJob;

import java.util.UUID;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

public final class BackgroundJobRemover extends AbstractFunction1<BackgroundJob, BoxedUnit> implements Serializable {
    public static final long serialVersionUID = 0L;
    /**
     * Gives access to the action manager and component through getOwner(); the constructor rejects
     * null here.
     */
    private final FinishedJobsCleanup owner;
    private final UUID sessionId;

    public final void removeJob(final BackgroundJob job) {
        this.owner.getOwner().actionManager().removeBackgroundJob(this.sessionId, job);
        // Runs after the removal above; the id comes from the job context's session, not from the
        // sessionId field.
        this.owner.getOwner().component.runtime().getActionDispatching().collectGarbage(job.jobContext.getSession().getId());
    }

    @Override
    public final BoxedUnit apply(final BackgroundJob value) {
        this.removeJob(value);
        return BoxedUnit.UNIT;
    }

    public BackgroundJobRemover(final FinishedJobsCleanup owner, final UUID sessionId) {
        super();
        if (owner == null) {
            throw new NullPointerException();
        } else {
            this.owner = owner;
            this.sessionId = sessionId;
        }
    }
}
