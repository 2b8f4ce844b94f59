/*
 * Scala function that maps one data validation to the attribute names that must be validated again
 * because a changed member feeds that validation. ChangerImpl.validateObject maps every validation
 * of the object's meta object through it and flattens the results. Only the set of changed names
 * is kept; the changer passed to the constructor is not stored.
 */
package com.dravivo.core.action.user;

import com.dravivo.SingleAttributeValidation;
import com.dravivo.TwoAttributeValidation;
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

	public final class ChangedMemberValidationMapper extends AbstractFunction1<IDataValidation, Seq<String>>
			implements Serializable {
    public static final long serialVersionUID = 0L;
    final private Set changedMemberNames;

    public ChangedMemberValidationMapper(Changer changer, Set changedMemberNames) {
			this.changedMemberNames = changedMemberNames;
		}

		@Override
		public final Seq<String> apply(IDataValidation validation) {
			Object result;
			if (validation instanceof SingleAttributeValidation) {
				SingleAttributeValidation singleValidation = (SingleAttributeValidation) validation;
				// The referenced path is reduced to a plain attribute name before the lookup,
				// since the set holds names. A match yields a one-element sequence holding the
				// validated attribute's name.
				result = this.changedMemberNames.contains(Paths.getAttributeName(singleValidation.getReferencedAttribute()))
						? (Seq) Seq$.MODULE$.apply(Predef$.MODULE$.wrapRefArray(new String[] { singleValidation.getAttribute().getName() }))
						: (Seq) Seq$.MODULE$.apply(Nil$.MODULE$);
			} else if (validation instanceof TwoAttributeValidation) {
				TwoAttributeValidation twoValidation = (TwoAttributeValidation) validation;
				// Both referenced paths are put in a set and mapped through AttributeNameMapper.
				// If both resolve to the same name, the set has one element.
				Set referencedNames = (Set) ((SetLike) Predef$.MODULE$.Set()
						.apply(Predef$.MODULE$.wrapRefArray(new String[] { twoValidation.getFirstReferencedAttribute(), twoValidation.getSecondReferencedAttribute() })))
								.map(new AttributeNameMapper(), Set$.MODULE$.canBuildFrom());
				// Overlap in even one name selects the validated attribute. No overlap yields an
				// empty sequence.
				result = ((SetLike) this.changedMemberNames.intersect(referencedNames)).isEmpty()
						? (Seq) Seq$.MODULE$.apply(Nil$.MODULE$)
						: (Seq) Seq$.MODULE$
								.apply(Predef$.MODULE$.wrapRefArray(new String[] { twoValidation.getAttribute().getName() }));
			} else {
				// Other kinds of validation never add names.
				result = (Seq) Seq$.MODULE$.apply(Nil$.MODULE$);
			}

			return (Seq) result;
		}
	}
