/*
 * Static methods, each taking the Changer instance as $this, that change and validate object
 * members. changeMember parses a string into one member of an object, turns number parse failures
 * into validation error fields, and wraps security failures with a message naming the actor.
 * setSystemAttributes stamps who changed the object and when. validateObject re-validates each
 * changed member, plus the members whose rules depend on a changed member. Meta objects, the
 * logger, text mappings and translations are all reached through $this.getComponent().
 */
package com.dravivo.core.action.user;

import com.dravivo.ComponentNames;
import com.dravivo.core.objectmanagement.DataValidationInfo;
import com.dravivo.core.objectmanagement.DataValidationUtil;
import com.dravivo.core.objectmanagement.DravivoObject;
import com.dravivo.core.objectmanagement.DravivoObjectMember;
import com.dravivo.core.objectmanagement.SecurityRuntimeException;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;
import com.dravivo.systemwideinterfaces.core.DataValidationRuntimeException;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoObjectMember;
import com.dravivo.systemwideinterfaces.core.meta.IMetaObject;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive.PrimitiveType;

import java.util.Date;

import scala.Function1;
import scala.Predef$;
import scala.Serializable;
import scala.collection.JavaConversions$;
import scala.collection.JavaConverters$;
import scala.collection.MapLike;
import scala.collection.TraversableOnce;
import scala.collection.immutable.Set;
import scala.collection.immutable.StringOps;
import scala.collection.mutable.Buffer;
import scala.collection.mutable.Buffer$;
import scala.runtime.AbstractFunction0;
import scala.runtime.Nothing$;

public abstract class Changer$class {
    /**
     * Stores the CORE logger through the setter that Changer exposes. It must run before
     * setMemberValue can log a virtual-member error.
     */
    public static void $init$(Changer $this) {
        $this.com$dravivo$core$action$user$Changer$_setter_$logger_$eq($this.getComponent().core().getLogger(ComponentNames.CORE));
    }

    public static void changeMember(Changer $this, IContext c, DravivoObject object, String attribute, String value, DataValidationInfo validationInfo) {
        IMetaObject objectMeta = $this.getComponent().core().getMetaObject(object.getType());
        // Precondition: the object's type must have a meta object. Otherwise require throws
        // IllegalArgumentException with the message from that closure.
        Predef$.MODULE$.require(objectMeta != null, new ChangerAnonfunChangeMemberClosure($this));

        try {
            setMemberValue($this, c, objectMeta, object, attribute, value, validationInfo);
        } catch (NumberFormatException e) {
            IMetaPrimitive memberMeta = objectMeta.getMetaPrimitive(attribute);
            // Without a primitive meta there is no type to choose a message from, so the original
            // exception propagates.
            if (memberMeta == null) {
                throw e;
            }

            // The raw input string is passed as key, so the Integer case can tell an out-of-range
            // number from a malformed one.
            validationInfo.addErrorField(attribute, getValidationMessage($this, c, value, memberMeta.getType()));
        } catch (SecurityRuntimeException e) {
            // The actor is named in the message either as the text "system session" or as "user"
            // followed by the session user's name.
            String userName = c.getSession().isSystemSession() ? "system session" : new StringBuilder().append("user ").append(c.getSession().getUser().getName()).toString();
            String message = (new StringOps(Predef$.MODULE$.augmentString("Changing member \'%s\' of \'%s\' by %s failed for security reasons: %s"))).format(Predef$.MODULE$.genericWrapArray(new Object[]{attribute, objectMeta.getName(), userName, e.getMessage()}));
            // The security exception is kept as the cause.
            throw new DravivoRuntimeException(message, (Throwable) e);
        }

    }

    private static void setMemberValue(Changer $this, IContext c, IMetaObject objectMeta, DravivoObject object, String attribute, String value, DataValidationInfo validationInfo) {
        DravivoObjectMember member = object.getMember(c, attribute);
        // A virtual member is not written. The attempt is only logged as an error, and
        // changeMember returns normally.
        if (member.isVirtual()) {
            String message = (new StringOps(Predef$.MODULE$.augmentString("Value can not be set for attribute \'%s\' of object \'%s\' as it is virtual"))).format(Predef$.MODULE$.genericWrapArray(new Object[]{attribute, objectMeta.getName()}));
            $this.logger().error(message);
        } else if (isDifferentValue($this, c, member, member.getValueFromString(value)) || object.isNew()) {
            member.parseValueFromString(c, value, false);
        }

    }

    private static boolean isDifferentValue(Changer $this, IContext c, IDravivoObjectMember member, Object newValue) {
        // Null-safe inequality. A null new value differs only from a non-null current value;
        // otherwise equals decides, so a new 5 against a current 5 is not different. The current
        // value is read through the sudo context.
        return newValue == null ? member.getValue(c.getSudoContext()) != null : !newValue.equals(member.getValue(c.getSudoContext()));
    }

    private static String getValidationMessage(Changer $this, IContext c, String key, PrimitiveType type) {
        String messageKey;
        // Chooses an i18n message key by primitive type. Long shares the plain integer key, and
        // Integer gets keys specific to the range.
        if (PrimitiveType.Currency.equals(type)) {
            messageKey = "dravivo.platform.invalid_currency";
        } else if (PrimitiveType.DateTime.equals(type)) {
            messageKey = "dravivo.platform.invalid_date";
        } else if (PrimitiveType.Float.equals(type)) {
            messageKey = "dravivo.platform.invalid_float";
        } else if (PrimitiveType.Integer.equals(type)) {
            messageKey = messageKeyForInteger($this, key);
        } else if (PrimitiveType.Long.equals(type)) {
            messageKey = "dravivo.platform.invalid_integer";
        } else {
            messageKey = "";
        }

        // Fails the lookup when the key is missing from the system text library
        final class MissingMessageKey extends AbstractFunction0<Nothing$> implements Serializable {
            public static final long serialVersionUID = 0L;
            private final String messageKey;

            /**
             * The Nothing$ return type is only a type here; the method always throws, so apply
             * never returns normally.
             */
            public final Nothing$ throwMissingKey() {
                throw new DravivoRuntimeException((new StringOps(Predef$.MODULE$.augmentString("Could not find 18n key \'%s\' in system text library"))).format(Predef$.MODULE$.genericWrapArray(new Object[]{this.messageKey})));
            }

            @Override
            public final Object apply() {
                return throwMissingKey();
            }

            public MissingMessageKey(Changer $outer, String messageKey) {
                this.messageKey = messageKey;
            }
        }

        // Wraps the model project store's Java map as a Scala map so that getOrElse can take the
        // fallback function.
        MapLike systemTextKeyMapping = (MapLike) JavaConverters$.MODULE$.mapAsScalaMapConverter($this.getComponent().runtime().getModelProjectStore().getSystemTextKeyMapping()).asScala();
        // If the key is missing from the mapping, MissingMessageKey is called and throws
        // DravivoRuntimeException.
        String resolvedKey = (String) systemTextKeyMapping.getOrElse(messageKey, new MissingMessageKey($this, messageKey));
        // The key resolved through the mapping, not the internal key, is translated for the
        // caller's context.
        return $this.getComponent().core().getInternationalizedString(c, resolvedKey);
    }

    private static String messageKeyForInteger(Changer $this, String key) {
        try {
            // Example: "3000000000" parses to a value above 2147483647, giving integer_above_max,
            // and "-3000000000" gives integer_below_min. A value inside the int range also gets
            // invalid_integer. "12a", or a number beyond the long range, throws and falls through
            // to invalid_integer.
            long number = (new StringOps(Predef$.MODULE$.augmentString(key))).toLong();
            return number > 2147483647L ? "dravivo.platform.integer_above_max" : (number < -2147483648L ? "dravivo.platform.integer_below_min" : "dravivo.platform.invalid_integer");
        } catch (NumberFormatException e) {
            return "dravivo.platform.invalid_integer";
        }
    }

    public static void setSystemAttributes(Changer $this, IContext c, DravivoObject object) {
        try {
            // changedBy is set to the id of the session user's own object. The step is skipped for
            // system sessions.
            if (object.hasChangedByAttribute() && !c.getSession().isSystemSession()) {
                object.setChangedBy(c.getSudoContext(), c.getSession().getUser().getDravivoObject().getId());
            }

            if (object.hasChangedDateAttribute()) {
                // changedDate takes the current wall-clock time. Both writes go through the sudo
                // context.
                object.setChangedDate(c.getSudoContext(), new Date());
            }
        } catch (Throwable e) {
            // Any throwable, checked or not, leaves this method unchanged and undeclared through
            // rethrow.
            throw rethrow(e);
        }

    }

    public static void validateObject(Changer $this, IContext c, Set changedMemberNames, DravivoObject object, DataValidationInfo validationInfo) {
        IContext sudoContext = c.getSudoContext();
        // Takes the data validations of the object's meta, maps each rule through
        // Changer$$anonfun$2 to the member names it affects, flattens the per-rule sequences into
        // a set, and adds changedMemberNames. Example: changed {b} plus a rule on a whose value
        // points at b gives {a, b}. Duplicates collapse in the set.
        Set validationNamesToCheck = (Set) ((TraversableOnce) ((Buffer) JavaConversions$.MODULE$.asScalaBuffer($this.getComponent().core().getMetaObject(object.getType()).getDataValidations()).map(new Changer$$anonfun$2($this, changedMemberNames), Buffer$.MODULE$.canBuildFrom())).flatten((Function1) Predef$.MODULE$.conforms())).toSet().$plus$plus(changedMemberNames);
        // Each name is passed to ChangerAnonfunValidateObjectClosure together with the sudo
        // context, the object and validationInfo.
        validationNamesToCheck.foreach(new ChangerAnonfunValidateObjectClosure($this, sudoContext, object, validationInfo));
    }

    /**
     * Validates the member's current value as read through c. Only DataValidationRuntimeException
     * becomes an error field under the member's name; any other exception propagates.
     */
    public static final void validateMember$1(Changer $this, DravivoObjectMember memberToCheck, IContext c, DravivoObject object, DataValidationInfo validationInfo) {
        try {
            (new DataValidationUtil($this.getComponent())).validateObjectMember(c, object, memberToCheck, memberToCheck.getValue(c));
        } catch (DataValidationRuntimeException e) {
            validationInfo.addErrorField(memberToCheck.getName(), e.getMessage());
        }

    }

    // Rethrows any throwable without having to declare checked exceptions
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable is thrown as it is. The
        // RuntimeException return type lets callers write throw rethrow(e).
        throw (T) thrown;
    }
}
