/*
 * Applies a list of member changes to one object, validates them, and either rolls them back or
 * commits the object. commitObject first snapshots the current value of every changed member,
 * applies each item through ChangeMemberFunction into a shared DataValidationInfo, then validates
 * the changed members. On errors it writes the snapshot back and throws UserException; otherwise
 * it updates system attributes, commits as commitMode asks and may send a refresh event.
 * applyMemberChange evaluates one item and hands committer.changeMember an optional string. For
 * SET that string comes from convertValue; for ADD and REMOVE it comes from the edited current
 * identifier list.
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
import scala.runtime.BoxedUnit;
import scala.runtime.BoxesRunTime;

public abstract class MemberChangeHelper
{
  /**
   * commitMode YES commits with events, YESWITHOUTEVENTS commits without them, and NO skips the
   * commit. signalUiToRefresh only matters when validation passed, because the error path throws
   * before the event is sent.
   */
  public static void commitObject(ObjectCommitter committer, LocalComponent component, Microflow microflow, DravivoObject object, java.util.List<ChangeItem> changeSet, ModelCommitEnum commitMode, boolean signalUiToRefresh)
  {
    try
    {
      final IContext context = microflow.getContext();
      // Old values are read and restored through this sudo context, while the changes and
      // validation use the microflow's own context.
      final IContext sudoContext = context.getSudoContext();
      final Scope scope = microflow.getScope();
      final ICore core = component.core();

      // The object is put into the cache under the session id before any member is touched.
      component.mxObjectCache().store(context.getSession().getId(), object);

      // Remember the current values of the changed members so they can be restored if validation fails.
      final scala.collection.Iterable previousValues = (scala.collection.Iterable) JavaConversions$.MODULE$.asScalaBuffer(changeSet).map(new MemberValueReader(committer, sudoContext, object),
              Buffer$.MODULE$.canBuildFrom());

      // Collects the validation errors of the object.
      final DataValidationInfo info = new DataValidationInfo(object.getId().toLong());

      // Apply each change and accumulate any errors that are reported back for each of the attributes.
      JavaConversions$.MODULE$.asScalaBuffer(changeSet).foreach(new ChangeMemberFunction(committer, context, scope, info, object));

      // Validate the changed members.
      final scala.collection.immutable.Set changedMemberNames = ((TraversableOnce) JavaConversions$.MODULE$.asScalaBuffer(changeSet).map(new MemberNameExtractor(committer), Buffer$.MODULE$.canBuildFrom())).toSet();

      // The names were collected into a Set, so a member changed twice in the change set is
      // validated once. Validation adds its errors to the same info that the changes reported
      // into.
      committer.validateObject(context, changedMemberNames, object, info);

      // If we were unable to set the members then restore the pre-update values and throw the errors.
      if (info.errorFields().size() > 0)
      {
          // previousValues was built with a strict buffer map before any change was applied. So
          // every pair holds the value from before this call, even for a member listed twice. Null
          // pairs are skipped by NonNullTupleFilter, and each remaining pair is written back
          // before the exception leaves.
          previousValues.withFilter(new NonNullTupleFilter(committer)).foreach(new MemberValueSetter(committer, sudoContext, object));
          // The exception carries the whole info, so the caller sees every field error at once,
          // not just the first.
          throw new UserException(info);
      }
      else
      {
        // If we changed anything then update the system attributes of the object.
        if (changeSet.size() > 0)
          committer.setSystemAttributes(context, object);

        // Commit the object as the commit mode asks.
        final Object committed;
        // A null commitMode matches none of these equals checks and ends in the MatchError below.
        // By then the changes and system attributes have already been applied to the object.
        if (ModelCommitEnum.YES.equals(commitMode)) {
          committed = core.commit(context, object);
        } else if (ModelCommitEnum.YESWITHOUTEVENTS.equals(commitMode)) {
          committed = core.commitWithoutEvents(context, object);
        } else if (ModelCommitEnum.NO.equals(commitMode)) {
          // With NO the object stays changed in memory only; nothing is committed here.
          committed = BoxedUnit.UNIT;
        } else {
          throw new MatchError(commitMode);
        }

        if (signalUiToRefresh) {
          // The refresh event carries a two-entry map: the context under EventConstants Context,
          // and the object's id as a boxed long under Guid. OSGi EventAdmin.sendEvent delivers it
          // synchronously, so handlers run before commitObject returns.
          committer.getComponent().runtime().getEventAdmin().sendEvent(new Event(EventConstants$.MODULE$.RefreshObjectTopic(),
                  JavaConversions$.MODULE$.mapAsJavaMap((Map) Predef$.MODULE$.Map().apply((Seq) Predef$.MODULE$.wrapRefArray((Object[]) new Tuple2[] {
                          Predef.ArrowAssoc$.MODULE$.$minus$greater$extension(Predef$.MODULE$.any2ArrowAssoc(EventConstants$.MODULE$.Context()), context),
                          Predef.ArrowAssoc$.MODULE$.$minus$greater$extension(Predef$.MODULE$.any2ArrowAssoc(EventConstants$.MODULE$.Guid()), BoxesRunTime.boxToLong(object.getId().toLong())) })))));
        }
      }
    }
    catch (Throwable thrown)
    {
      // Every Throwable, including the UserException above and checked exceptions from commit,
      // leaves unchanged and unwrapped through rethrow.
      throw rethrow(thrown);
    }
  }

  /**
   * Evaluates the item's expression against the scope's variables and turns the result into an
   * optional string. That string goes to committer.changeMember, which reports into the info
   * passed in, so errors accumulate instead of stopping the remaining changes.
   */
  public static void applyMemberChange(final ObjectCommitter committer, IContext executionContext, Scope variableScope, DravivoObject target, ChangeItem item, DataValidationInfo info)
  {
      // The expression is evaluated before the change type is checked, so even an unknown type
      // evaluates it once.
      final Object value = item.getValue().evaluate(executionContext, variableScope.getVariables());
      final String name = item.getMemberName();
      final ChangeItem.ChangeType changeType = item.getType();

      final Option inputValue;
      if (ChangeItem.ChangeType.SET.equals(changeType)) {
            // Option.apply turns a null expression result into None; convertValue then decides the
            // string form by member class.
            inputValue = convertValue(committer, executionContext, target, name, Option$.MODULE$.apply(value));
      }
      else if (ChangeItem.ChangeType.ADD.equals(changeType)) {
              // Appends the identifiers from committer.toIdentifierList(value) after the current
              // ones. ++ keeps duplicates and order: current [1,2] plus operand [2,3] gives
              // [1,2,2,3].
              final class AppendListFunction extends AbstractFunction1<scala.collection.immutable.List<IDravivoIdentifier>, scala.collection.immutable.List<IDravivoIdentifier>> implements Serializable
              {
                /**
                 * The evaluated value is copied into a field so the local class can use it when
                 * the Option map calls apply.
                 */
                private final Object operand = value;

                public final scala.collection.immutable.List<IDravivoIdentifier> appendTo(scala.collection.immutable.List<IDravivoIdentifier> identifiers)
                {
                  return (scala.collection.immutable.List<IDravivoIdentifier>) identifiers.$plus$plus(JavaConversions$.MODULE$.asScalaBuffer(committer.toIdentifierList(operand)), List$.MODULE$.canBuildFrom());
                }

                @Override
                public final scala.collection.immutable.List<IDravivoIdentifier> apply(scala.collection.immutable.List<IDravivoIdentifier> identifiers)
                {
                  return appendTo(identifiers);
                }
              }

              // If the member currently holds null, getListValue gives None and the append never
              // runs. inputValue is then None and becomes "" in the changeMember call below.
              final Option<scala.collection.immutable.List<IDravivoIdentifier>> listValue = getListValue(committer, executionContext, target, name);
              inputValue = committer.mapIdentifiers(listValue.map(new AppendListFunction()));
      }
      else if (ChangeItem.ChangeType.REMOVE.equals(changeType)) {
              // Keeps only identifiers not contained in the operand list, using Java List.contains
              // and thus equals. Every occurrence is removed and the rest keep their order:
              // [1,2,2,3] minus [2] gives [1,3].
              final class RemoveListFunction extends AbstractFunction1<scala.collection.immutable.List<IDravivoIdentifier>, scala.collection.immutable.List<IDravivoIdentifier>> implements Serializable
              {
                private final Object operand = value;

                public final scala.collection.immutable.List<IDravivoIdentifier> removeFrom(scala.collection.immutable.List<IDravivoIdentifier> identifiers)
                {
                  // The operand is converted inside removeFrom; the Option map calls it at most
                  // once per change.
                  final List filter = committer.toIdentifierList(operand);

                  final class ContainsFilter extends AbstractFunction1<Object, Object> implements Serializable
                  {
                    private final List items = filter;

                    public final boolean accept(Object value)
                    {
                      return items.contains(value);
                    }

                    @Override
                    public final Object apply(Object value)
                    {
                      return BoxesRunTime.boxToBoolean(accept(value));
                    }
                  }

                  return (scala.collection.immutable.List<IDravivoIdentifier>) identifiers.filterNot(new ContainsFilter());
                }

                @Override
                public final scala.collection.immutable.List<IDravivoIdentifier> apply(scala.collection.immutable.List<IDravivoIdentifier> identifiers)
                {
                  return removeFrom(identifiers);
                }
              }

              // As with ADD, a null current list yields None and the REMOVE ends up sending "".
              final Option<scala.collection.immutable.List<IDravivoIdentifier>> listValues = getListValue(committer, executionContext, target, name);
              inputValue = committer.mapIdentifiers(listValues.map(new RemoveListFunction()));
      }
      else {
            // A null change type matches none of the equals checks and also reaches this
            // MatchError.
            throw new MatchError(changeType);
      }

      // Only a SET on a string member turns a missing value into null via orNull, so a string can
      // be cleared to null. Every other case, including ADD and REMOVE, sends "" when inputValue
      // is None. The member is looked up again here, so getMember runs twice for a SET.
      committer.changeMember(
              executionContext, target, name,
              (ChangeItem.ChangeType.SET.equals(item.getType()) && target.getMember(executionContext, name) instanceof DravivoString) ?
                      (String) inputValue.orNull(Predef$.MODULE$.conforms()) :
                      // Other members fall back to the empty string when no value is present.
                      (String) inputValue.getOrElse(new AbstractFunction0<String>() {
                        public final String apply() { return ""; }
                      }),
              info
      );
  }

  /**
   * Picks the string form from the class of the named member. Integer 42 gives "42", a Date of
   * 1000 ms gives "1000", an enum gives its identifier, and a reference gives its id as a long.
   * For the map-based branches a None input stays None, because map on None never calls the
   * function.
   */
  private static Option convertValue(ObjectCommitter committer, IContext executionContext, DravivoObject target, String name, Option value)
  {
      final DravivoObjectMember member = target.getMember(executionContext, name);

      if (member instanceof DravivoInteger)
      {
          final class IntegerToString extends AbstractFunction1<Object, String> implements Serializable
          {
              public final String convert(Object number)
              {
                return number.toString();
              }

              @Override
              public final String apply(Object number)
              {
                return convert(number);
              }
          }

          return value.map(new IntegerToString());
      }
      else if (member instanceof DravivoDateTime)
      {
          final class DateToString extends AbstractFunction1<Object, String> implements Serializable
          {
              public final String convert(Object number)
              {
                  // The value is cast to java.util.Date; getTime gives milliseconds since the
                  // epoch, stored as its decimal string.
                  return BoxesRunTime.boxToLong(((Date) number).getTime()).toString();
              }

              @Override
              public final String apply(Object number)
              {
                return convert(number);
              }
          }

          return value.map(new DateToString());
      }
      else if (member instanceof DravivoObjectReference)
      {
          final class IdentifierToString extends AbstractFunction1<IDravivoIdentifier, String> implements Serializable
          {
            public final String convert(IDravivoIdentifier identifier)
            {
              return BoxesRunTime.boxToLong(identifier.toLong()).toString();
            }

            @Override
            public final String apply(IDravivoIdentifier identifier)
            {
              return convert(identifier);
            }
          }

          // The Option is unwrapped to null-or-value before toIdentifier, and the result is
          // rewrapped with Option.apply. A null identifier therefore becomes None rather than
          // failing in IdentifierToString.
          return Option$.MODULE$.apply(committer.toIdentifier(value.orNull(Predef$.MODULE$.conforms()))).map(new IdentifierToString());
      }
      else if (member instanceof DravivoObjectReferenceSet)
      {
          // The value is unwrapped the same way before toIdentifierList. toList never returns
          // null, so referenceSet is always Some here, even when the expression gave None; the
          // string form then comes from committer.mapIdentifiers.
          final Option referenceSet = Option$.MODULE$.apply(JavaConversions$.MODULE$.asScalaBuffer(committer.toIdentifierList(value.orNull(Predef$.MODULE$.conforms()))).toList());
          return committer.mapIdentifiers(referenceSet);
      }
      else if (member instanceof DravivoEnum)
      {
          final class EnumToString extends AbstractFunction1<Object, String> implements Serializable
          {
            public final String convert(Object enumValue)
            {
              // The value is cast to IMetaEnumValue, so any other type fails with
              // ClassCastException.
              return ((IMetaEnumValue) enumValue).getIdentifier();
            }

            @Override
            public final String apply(Object enumValue)
            {
              return convert(enumValue);
            }
          }

          return value.map(new EnumToString());
      }
      else if (member instanceof DravivoString)
      {
          final class StringIdentity extends AbstractFunction1<Object, String> implements Serializable
          {
            public final String convert(Object rawValue)
            {
              return rawValue.toString();
            }

            @Override
            public final String apply(Object rawValue)
            {
              return convert(rawValue);
            }
          }

          return value.map(new StringIdentity());
      }
      else {
        // Any member class not matched above falls back to toString on the value.
        final class DefaultToString extends AbstractFunction1<Object, String> implements Serializable
        {
          public final String convert(Object number)
          {
            return number.toString();
          }

          @Override
          public final String apply(Object number)
          {
            return convert(number);
          }
        }

        return value.map(new DefaultToString());
      }
  }

  /**
   * Reads the member's raw value and casts it to a Java list of identifiers. A null value gives
   * None; otherwise toList makes an immutable Scala copy, so the ADD and REMOVE edits work on that
   * copy, not on the object's own list.
   */
  private static Option<scala.collection.immutable.List<IDravivoIdentifier>> getListValue(ObjectCommitter committer, IContext context, DravivoObject target, String name)
  {
      final List<IDravivoIdentifier> value = (List<IDravivoIdentifier>) target.getValue(context, name);

      final class ListToScalaList extends AbstractFunction1<List<IDravivoIdentifier>, scala.collection.immutable.List<IDravivoIdentifier>> implements Serializable
      {
          public final scala.collection.immutable.List<IDravivoIdentifier> convert(List<IDravivoIdentifier> identifiers)
          {
            return JavaConversions$.MODULE$.asScalaBuffer(identifiers).toList();
          }

          @Override
          public final scala.collection.immutable.List<IDravivoIdentifier> apply(List<IDravivoIdentifier> identifiers)
          {
            return convert(identifiers);
          }
      }

      return Option$.MODULE$.apply(value).map(new ListToScalaList());
  }

  /**
   * None stays None; Some(list) becomes Some of the comma-joined long ids, for example
   * Some("5,9").
   */
  public static Option<String> mapIdentifiers(ObjectCommitter committer, Option<scala.collection.immutable.List<IDravivoIdentifier>> value)
  {
      return value.map(new IdentifierListJoiner(committer));
  }

  public static void init(ObjectCommitter committer)
  {
  }

  // Throws checked exceptions on without declaring them.
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
  {
      // The type parameter is inferred as RuntimeException at the call site and the cast is
      // erased, so the original throwable is thrown as is. The declared return type only lets
      // callers write throw rethrow(...).
      throw (T) thrown;
  }
}
