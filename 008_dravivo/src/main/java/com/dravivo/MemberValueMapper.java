/*
 * Scala function that pairs each changed member's effective name with the object's current value
 * of that member, read through the given context. commitObject builds these pairs with the sudo
 * context before any change is applied, so they hold the values ValueSetter restores when
 * validation fails.
 */
package com.dravivo;

import com.dravivo.core.objectmanagement.DravivoObject;
import com.dravivo.systemwideinterfaces.core.IContext;

import scala.Serializable;
import scala.Tuple2;
import scala.runtime.AbstractFunction1;

/*
 * Maps a member change to the member name and the object's current value of that member.
 */
public final class MemberValueMapper extends AbstractFunction1<MemberChange, Tuple2<String, Object>> implements Serializable {

    private final IContext context;
    private final DravivoObject object;


    public MemberValueMapper(MemberChangeHandler handler, IContext context, DravivoObject object) {
        this.context = context;
        this.object = object;
    }

    @Override
    public final Tuple2<String, Object> apply(MemberChange change) {
        return MemberValueMapper.this.toNameValuePair(change);
    }

    public final Tuple2<String, Object> toNameValuePair(MemberChange change) {
        return new Tuple2<>(change.getEffectiveName(), object.getValue(context, change.getEffectiveName()));
    }

}
