/*
 * Function used by validateObject. Given one data validation rule, it returns the name of the
 * rule's own member when the rule depends on one of the changed member names, and an empty
 * sequence otherwise. validateObject flattens these results into its set of member names to check.
 * Rules other than equals and range rules never add a name.
 */
package com.dravivo.core.action.user;

import com.dravivo.EqualsToValidationRule;
import com.dravivo.RangeValidationRule;
import com.dravivo.systemwideinterfaces.core.meta.IDataValidation;
import com.dravivo.util.paths.Paths;

import scala.Predef$;
import scala.Serializable;
import scala.collection.Seq;
import scala.collection.Seq$;
import scala.collection.SetLike;
import scala.collection.immutable.Nil$;
import scala.collection.immutable.Set;
import scala.collection.immutable.Set$;
import scala.runtime.AbstractFunction1;

public final class Changer$$anonfun$2 extends AbstractFunction1<IDataValidation, Seq<String>> implements Serializable {
    public static final long serialVersionUID = 0L;
    /**
     * The set of changed member names that each rule is tested against.
     */
    private final Set changedMemberNames$1;

    @Override
    public final Seq<String> apply(IDataValidation meta) {
        Seq seq;
        if (meta instanceof EqualsToValidationRule) {
            EqualsToValidationRule equalsRule = (EqualsToValidationRule) meta;
            // An equals rule depends on the attribute that Paths.getAttributeName takes from its
            // value. For example, with changed names {"b"} and that attribute being "b", the
            // result is a one-element Seq holding the rule primitive's name.
            if (this.changedMemberNames$1.contains(Paths.getAttributeName(equalsRule.getValue()))) {
                seq = (Seq) Seq$.MODULE$.apply(Predef$.MODULE$.wrapRefArray(new String[]{equalsRule.getPrimitive().getName()}));
            } else {
                seq = (Seq) Seq$.MODULE$.apply(Nil$.MODULE$);
            }
        } else if (meta instanceof RangeValidationRule) {
            RangeValidationRule rangeRule = (RangeValidationRule) meta;
            // A range rule builds a set of its maximum and maximum attribute and maps each through
            // ChangerAnonfunAnonfunClosure2x3. It matches when any result is among the changed
            // names.
            if (((SetLike) this.changedMemberNames$1.intersect((Set) ((SetLike) Predef$.MODULE$.Set().apply(Predef$.MODULE$.wrapRefArray(new String[]{rangeRule.getMaximum(), rangeRule.getMaximumAttribute()}))).map(new ChangerAnonfunAnonfunClosure2x3(this), Set$.MODULE$.canBuildFrom()))).nonEmpty()) {
                seq = (Seq) Seq$.MODULE$.apply(Predef$.MODULE$.wrapRefArray(new String[]{rangeRule.getPrimitive().getName()}));
            } else {
                seq = (Seq) Seq$.MODULE$.apply(Nil$.MODULE$);
            }
        } else {
            seq = (Seq) Seq$.MODULE$.apply(Nil$.MODULE$);
        }
        return seq;
    }

    public Changer$$anonfun$2(Changer $outer, Set changedMemberNames$1) {
        this.changedMemberNames$1 = changedMemberNames$1;
    }
}
