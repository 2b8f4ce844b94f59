/*
 * Applies a microflow's member changes to an object, validates the result and then commits it.
 * commitObject snapshots the current values of the changed members, applies each change through
 * ValidationApplier, which calls applyMemberChange, and then asks the handler to validate the
 * changed member names. Any error field restores the snapshot and throws UserException before the
 * commit; otherwise the commit mode decides how the object is committed, and a refresh event may
 * follow. applyMemberChange turns an evaluated expression into the string form
 * handler.changeMember takes, using toMemberString for SET and the immutable-list helpers for ADD
 * and REMOVE.
 */
package com.dravivo;

import com.dravivo.core.component.ICore;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.core.event.EventConstants$;
import com.dravivo.core.objectmanagement.DataValidationInfo;
import com.dravivo.core.objectmanagement.DravivoObject;
import com.dravivo.core.objectmanagement.DravivoObjectMember;
import com.dravivo.core.objectmanagement.member.DravivoDateTime;
import com.dravivo.core.objectmanagement.member.DravivoEnum;
import com.dravivo.core.objectmanagement.member.DravivoInteger;
import com.dravivo.core.objectmanagement.member.DravivoObjectReference;
import com.dravivo.core.objectmanagement.member.DravivoObjectReferenceSet;
import com.dravivo.core.objectmanagement.member.DravivoString;
import com.dravivo.model.microflows.ModelCommitEnum;
import com.dravivo.modules.microflowengine.microflow.Microflow;
import com.dravivo.modules.microflowengine.microflow.Scope;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;
import com.dravivo.systemwideinterfaces.core.UserException;
import com.dravivo.systemwideinterfaces.core.meta.IMetaEnumValue;

import java.util.Date;
import java.util.List;

import org.osgi.service.event.Event;

import scala.MatchError;
import scala.Option;
import scala.Option$;
import scala.Predef;
import scala.Predef$;
import scala.Serializable;
import scala.Tuple2;
import scala.collection.JavaConversions$;
import scala.collection.Map;
import scala.collection.Seq;
import scala.collection.TraversableOnce;
import scala.collection.immutable.List$;
import scala.collection.mutable.Buffer$;
import scala.runtime.AbstractFunction0;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

/**
 * Holds only static helpers; being abstract, it cannot be instantiated.
 */
public abstract class ObjectCommitter {

    /**
     * commitMode YES commits with events, YESWITHOUTEVENTS commits without them, NO skips the
     * commit, and any other value, null included, throws MatchError after the changes were already
     * applied and validated. When isRefreshInClient is set, a refresh event follows the commit
     * step.
     */
    public static void commitObject(MemberChangeHandler handler, LocalComponent component, Microflow flow, DravivoObject object, java.util.List<MemberChange> changeItems, ModelCommitEnum commitMode, boolean isRefreshInClient) {
        try {
            IContext flowContext = flow.getContext();
            // Old values are read and restored through the sudo context, while changes, validation
            // and the commit use the flow context.
            IContext adminContext = flowContext.getSudoContext();
            Scope scope = flow.getScope();
            ICore core = component.core();
            // The object is cached under the session id before any change is applied.
            component.mxObjectCache().store(flowContext.getSession().getId(), object);
            // The snapshot must come first: map over a Buffer is strict, so each current value is
            // read now, before ValidationApplier overwrites it; built later, the restore would
            // write back the new values.
            scala.collection.Iterable<Tuple2<String, Object>> changeList = (scala.collection.Iterable<Tuple2<String, Object>>) JavaConversions$.MODULE$.asScalaBuffer(changeItems).map(
                new MemberValueMapper(handler, adminContext, object), Buffer$.MODULE$.canBuildFrom());


            // Shared by every applyMemberChange call and by validateObject; its errorFields decide
            // whether to restore and throw.
            DataValidationInfo info = new DataValidationInfo(object.getId().toLong());

            // apply the member changes to the object to perform attribute and association validation
            JavaConversions$.MODULE$.asScalaBuffer(changeItems).foreach(new ValidationApplier(handler, flowContext, scope, info, object));

            // toSet drops duplicates, so a member changed twice, e.g. by SET and then ADD, is
            // passed only once.
            handler.validateObject(flowContext, ((TraversableOnce) JavaConversions$.MODULE$.asScalaBuffer(changeItems).map(new MemberNameMapper(handler), Buffer$.MODULE$.canBuildFrom())).toSet(), object, info);

            // With errors, the snapshot is written back and UserException carries info, so the
            // commit below is skipped. Without errors, system attributes are set only if there was
            // at least one change; an empty change list still reaches the commit.
            if (info.errorFields().size() > 0) {

                /*
                 * if validation errors occur, revert to original state.
                 */

                changeList.withFilter(new NonNullFilter(handler)).foreach(new ValueSetter(handler, adminContext, object));

                throw new UserException(info);
            } else if (changeItems.size() > 0) {
                handler.setSystemAttributes(flowContext, object);
            }

            if (ModelCommitEnum.YES.equals(commitMode)) {
                core.commit(flowContext, object);
            } else if (ModelCommitEnum.YESWITHOUTEVENTS.equals(commitMode)) {
                core.commitWithoutEvents(flowContext, object);
            } else if (!ModelCommitEnum.NO.equals(commitMode)) {
                throw new MatchError(commitMode);
            }

            // The event map holds two entries: the flow context under the Context key and the
            // object's id as a boxed long under the Guid key. EventAdmin.sendEvent delivers it
            // synchronously, before this method returns.
            if (isRefreshInClient) {
                handler.getComponent().runtime()
                        .getEventAdmin()
                        .sendEvent(
                            new Event(EventConstants$.MODULE$.RefreshObjectTopic(),
                                    JavaConversions$.MODULE$.mapAsJavaMap((Map) Predef$.MODULE$.Map().apply(
                                        (Seq) Predef$.MODULE$.wrapRefArray((Object[]) new Tuple2[] {
                                            Predef.ArrowAssoc$.MODULE$.$minus$greater$extension(Predef$.MODULE$.ArrowAssoc(EventConstants$.MODULE$.Context()), flowContext),
                                            Predef.ArrowAssoc$.MODULE$.$minus$greater$extension(Predef$.MODULE$.ArrowAssoc(EventConstants$.MODULE$.Guid()), BoxesRunTime.boxToLong(object.getId().toLong()))
                                        })
                                    ))));
            }
        } catch (Throwable thrown) {
            // Every throwable, including UserException, leaves unwrapped; rethrow never returns
            // normally.
            throw rethrow(thrown);
        }

    };
    
    /**
     * Evaluates the change's expression against the scope variables, turns the value into the
     * member's string form, and hands it to handler.changeMember together with info. A null
     * expression throws NullPointerException at the first line.
     */
    public static void applyMemberChange(MemberChangeHandler handler, IContext context, Scope scope, DravivoObject object, MemberChange change, DataValidationInfo info) {
        Object value = change.getExpression().evaluate(context, scope.getVariables());
        String name = change.getEffectiveName();

        Option<String> resultOption;

        MemberChange.MemberChangeType modeValue = change.getType();
        // Comparing from the constant side means a null change type does not throw here but falls
        // through to MatchError(null).
        MemberChange.MemberChangeType mode = MemberChange.MemberChangeType.SET;

        if (mode.equals(modeValue)) {
            resultOption = toMemberString(handler, context, object, name, Option$.MODULE$.apply(value));
        }
        else if (MemberChange.MemberChangeType.ADD.equals(modeValue)) {
            // Appends the identifiers taken from the evaluated value to the current list, keeping
            // duplicates: current [1,2] plus [2,3] gives [1,2,2,3], then the string "1,2,2,3".
            class AddToListFunction extends AbstractFunction1<scala.collection.immutable.List<IDravivoIdentifier>, scala.collection.immutable.List<IDravivoIdentifier>> implements Serializable {
                private final Object values;

                public AddToListFunction(final Object values) {
                    this.values = values;
                }

                public final scala.collection.immutable.List<IDravivoIdentifier> apply(final scala.collection.immutable.List<IDravivoIdentifier> dest) {
                    return appendValues(dest);
                }

                public final scala.collection.immutable.List<IDravivoIdentifier> appendValues(final scala.collection.immutable.List<IDravivoIdentifier> dest) {
                    return (scala.collection.immutable.List<IDravivoIdentifier>) dest.$plus$plus(
                        JavaConversions$.MODULE$.asScalaBuffer(handler.toIdentifierList(this.values)), List$.MODULE$.canBuildFrom());
                }
            }

            // getMemberList returns None for a null current value, so map leaves None and the
            // member later receives the empty string.
            resultOption = handler.toIdentifierStrings(getMemberList(handler, context, object, name).map(new AddToListFunction(value)));
        }
        else if (MemberChange.MemberChangeType.REMOVE.equals(modeValue)) {
            class RemoveFromListFunction extends AbstractFunction1<scala.collection.immutable.List<IDravivoIdentifier>, scala.collection.immutable.List<IDravivoIdentifier>> implements Serializable {

                private final Object values;

                public RemoveFromListFunction(final Object values) {
                    this.values = values;
                }

                public final scala.collection.immutable.List<IDravivoIdentifier> apply(final scala.collection.immutable.List<IDravivoIdentifier> dest) {
                    return removeValues(dest);
                }

                /**
                 * Drops every element equal to any identifier from the evaluated value, so
                 * [1,2,2,3] minus [2] gives [1,3].
                 */
                public final scala.collection.immutable.List<IDravivoIdentifier> removeValues(final scala.collection.immutable.List<IDravivoIdentifier> dest) {

                    List<IDravivoIdentifier> toBeRemoved = handler.toIdentifierList(this.values);
                    class ExcludeFilter extends AbstractFunction1<Object, Object> implements Serializable {
                        private final List<IDravivoIdentifier> excluded;

                        public ExcludeFilter(final List<IDravivoIdentifier> excluded) {
                            this.excluded = excluded;
                        }

                        public final Object apply(final Object value) {
                            return BoxesRunTime.boxToBoolean(isExcluded(value));
                        }

                        public final boolean isExcluded(final Object value) {
                            // Membership uses java.util.List.contains, hence equals on the
                            // identifiers.
                            return this.excluded.contains(value);
                        }
                    }
                    return (scala.collection.immutable.List) ((scala.collection.immutable.List) dest).filterNot(new ExcludeFilter(toBeRemoved));
                }


            }
            resultOption = handler.toIdentifierStrings(getMemberList(handler, context, object, name).map(new RemoveFromListFunction(value)));
        } else {
            throw new MatchError(modeValue);
        }

        String finalValue;
        MemberChange.MemberChangeType changeType = change.getType();
        class EmptyStringSupplier extends AbstractFunction0<String> implements Serializable {

            public EmptyStringSupplier() {

            }

            public final String apply() {
                return value();
            }

            public final String value() {
                return "";
            }
        }
        // For ADD and REMOVE, a None becomes the empty string. For SET, a string member receives
        // null instead, while any other member kind receives the empty string.
        if (changeType != null ? !changeType.equals(MemberChange.MemberChangeType.SET) : MemberChange.MemberChangeType.SET != null) {
            finalValue = (String) resultOption.getOrElse(new EmptyStringSupplier());
        } else if (object.getMember(context, name) instanceof DravivoString) {
            finalValue = (String) resultOption.orNull(Predef$.MODULE$.$conforms());
        } else {
            finalValue = (String) resultOption.getOrElse(new EmptyStringSupplier());
        }

        handler.changeMember(context, object, name, finalValue, info);
    }

    /**
     * Picks the conversion by the member's kind; a None value stays None, except for references
     * and reference sets, which unwrap it to null and pass that to the handler.
     */
    private static Option<String> toMemberString(MemberChangeHandler handler, IContext flowContext, DravivoObject mObject, String memberName, Option<Object> memberValue) {
        Option<String> resultOption;

        DravivoObjectMember mom;
        mom = mObject.getMember(flowContext, memberName);

        if (mom instanceof DravivoInteger) {
            class IntegerToString extends AbstractFunction1<Object, String> implements Serializable {

                public IntegerToString() {

                }

                public final String apply(final Object value) {
                    return convert(value);
                }

                public final String convert(final Object value) {
                    return value.toString();
                }
            }

            resultOption = memberValue.map(new IntegerToString());
        } else if (mom instanceof DravivoDateTime) {
            class DateTimeToString extends AbstractFunction1<Object, String> implements Serializable {
                public DateTimeToString() {

                }

                public final String apply(final Object value) {
                    return convert(value);
                }

                public final String convert(Object value) {
                    // The value must be a java.util.Date, or the cast throws ClassCastException;
                    // its epoch milliseconds become the string, e.g. a Date at 1000 ms gives
                    // "1000".
                    long timestamp = ((Date) value).getTime();
                    return String.valueOf(timestamp);
                }
            }
            resultOption = memberValue.map(new DateTimeToString());
        } else if (mom instanceof DravivoObjectReference) {
            class ObjectReferenceToString extends AbstractFunction1<IDravivoIdentifier, String> implements Serializable {
                public ObjectReferenceToString() {

                }

                public final String apply(final IDravivoIdentifier identifier) {
                    return convert(identifier);
                }

                public final String convert(IDravivoIdentifier identifier) {

                    return String.valueOf(identifier.toLong());
                }
            }

            // The value is unwrapped to an object or null before handler.toIdentifier, and Option
            // turns a null result into None, so a reference without an identifier yields None.
            resultOption = Option$.MODULE$.apply(handler.toIdentifier(memberValue.orNull(Predef$.MODULE$.$conforms())))
                    .map(new ObjectReferenceToString());

        } else if (mom instanceof DravivoObjectReferenceSet) {
            // The raw value, possibly null, goes to handler.toIdentifierList; the resulting Java
            // list is copied into an immutable Scala list before the handler turns it into a
            // string.
            resultOption = handler.toIdentifierStrings(Option$.MODULE$.apply(
                        JavaConversions$.MODULE$.asScalaBuffer(handler.toIdentifierList((Object) memberValue.orNull(Predef$.MODULE$.$conforms()))).toList()));

        } else if (mom instanceof DravivoEnum) {
            class EnumToString extends AbstractFunction1<Object, String> implements Serializable {
                public EnumToString() {

                }

                public final String apply(final Object meta) {
                    return convert(meta);
                }

                public final String convert(final Object meta) {
                    // The value must be an IMetaEnumValue, or the cast throws ClassCastException.
                    return ((IMetaEnumValue) meta).getIdentifier();
                }
            }
            resultOption = memberValue.map(new EnumToString());
        } else if (mom instanceof DravivoString) {
            class StringToString extends AbstractFunction1<Object, String> implements Serializable {

                public StringToString() {

                }

                public final String apply(final Object value) {
                    return this.convert(value);
                }

                public final String convert(final Object value) {
                    return value.toString();
                }
            }

            resultOption = memberValue.map(new StringToString());
        } else {
            class ObjectToString extends AbstractFunction1<Object, String> implements Serializable {

                public ObjectToString() {

                }

                public final String apply(final Object member) {
                    return convert(member);
                }

                public final String convert(final Object member) {
                    return member.toString();
                }
            }

            // Members of any other kind use toString of the evaluated value, as string members do
            // above.
            resultOption = memberValue.map(new ObjectToString());
        }

        return resultOption;
    }

    /**
     * Reads the member's current value, which must be a java.util.List or the cast throws
     * ClassCastException. Null gives None, and a list gives Some of an immutable copy, so the ADD
     * and REMOVE functions never change the object's own list.
     */
    private static Option<scala.collection.immutable.List<IDravivoIdentifier>> getMemberList(MemberChangeHandler handler, IContext flowContext, DravivoObject mObject, String memberName) {
        List<IDravivoIdentifier> newMemberValue = (List<IDravivoIdentifier>) mObject.getValue(flowContext, memberName);
        Option<List<IDravivoIdentifier>> newMemberValueOption = Option$.MODULE$.apply(newMemberValue);


        class ListToImmutable extends AbstractFunction1<List<IDravivoIdentifier>, scala.collection.immutable.List<IDravivoIdentifier>> implements Serializable {
            public ListToImmutable() {

            }

            public final scala.collection.immutable.List<IDravivoIdentifier> apply(final List<IDravivoIdentifier> identifierList) {
                return JavaConversions$.MODULE$.asScalaBuffer(identifierList).toList();
            }
        }

        return newMemberValueOption.map(new ListToImmutable());
    }

    /**
     * None stays None; Some of identifiers 1 and 2 becomes Some("1,2").
     */
    public static Option<String> toIdentifierStrings(MemberChangeHandler handler, Option<scala.collection.immutable.List<IDravivoIdentifier>> value) {
        IdListToString mapToString = new IdListToString(handler);
        return value.map(mapToString);
    }

    public static void noOp(MemberChangeHandler memberChangeHandler) {
    }

    // Propagates checked exceptions from the commit path without declaring them.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is erased to Throwable, so this cast never fails and the original exception, checked
        // or not, is rethrown unchanged.
        throw (T) thrown;
    }
}
