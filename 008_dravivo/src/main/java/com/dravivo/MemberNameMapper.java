package com.dravivo;

import scala.Serializable;
import scala.runtime.AbstractFunction1;

/*
 * Maps a member change to the name of the member it changes.
 */
public final class MemberNameMapper extends AbstractFunction1<MemberChange,String> implements Serializable {

    public MemberNameMapper(MemberChangeHandler handler) {
    }

    @Override
    public final String apply(final MemberChange change) {
        return toName(change);
    }

    public final String toName(MemberChange change) {
        // Uses the effective name so validation covers the same member that the change wrote.
        return change.getEffectiveName();
    }
}
