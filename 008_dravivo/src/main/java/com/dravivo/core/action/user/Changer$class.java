/*
 * Supplies a Changer's behaviour as static methods that take the Changer as their first argument:
 * changing one member of an object from a string, stamping changed-by and changed-date attributes,
 * and running data validations for changed members. changeMember converts the string through the
 * object member and records conversion errors in the shared DataValidationInfo rather than
 * throwing, while security failures are rethrown with the member, object type and acting session
 * in the message. validateObject widens the changed member names to the members whose validations
 * reference a changed attribute, then validates each under the sudo context into the same
 * DataValidationInfo. $init$ sets the Changer's logger from the USER category.
 */
package com.dravivo.core.action.user;

import com.dravivo.LogCategories;
import com.dravivo.MemberDataValidation;
import com.dravivo.ReferenceDataValidation;
import com.dravivo.core.objectmanagement.DataValidationInfo;
import com.dravivo.core.objectmanagement.DataValidationUtil;
import com.dravivo.core.objectmanagement.DravivoObject;
import com.dravivo.core.objectmanagement.DravivoObjectMember;
import com.dravivo.core.objectmanagement.SecurityRuntimeException;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;
import com.dravivo.systemwideinterfaces.core.DataValidationRuntimeException;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoObjectMember;
import com.dravivo.systemwideinterfaces.core.meta.IDataValidation;
import com.dravivo.systemwideinterfaces.core.meta.IMetaObject;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;
import com.dravivo.util.paths.Paths;

import java.util.Date;

import scala.Function1;
import scala.Predef$;
import scala.Serializable;
import scala.collection.JavaConversions$;
import scala.collection.JavaConverters$;
import scala.collection.MapLike;
import scala.collection.Seq;
import scala.collection.Seq$;
import scala.collection.SetLike;
import scala.collection.TraversableOnce;
import scala.collection.immutable.Nil$;
import scala.collection.immutable.Set;
import scala.collection.immutable.Set$;
import scala.collection.immutable.StringOps;
import scala.collection.mutable.Buffer;
import scala.collection.mutable.Buffer$;
import scala.runtime.AbstractFunction0;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;
import scala.runtime.Nothing$;

public abstract class Changer$class
{
	/**
	 * Requires a meta object for the object's type; require throws IllegalArgumentException with
	 * the given message when it is missing.
	 */
	public static void changeMember(Changer changer, IContext context, DravivoObject obj, String member, String newValue, DataValidationInfo info)
	{
		IMetaObject metaObject = changer.getComponent().core().getMetaObject(obj.getType());
		Predef$.MODULE$.require(metaObject != null, new AbstractFunction0<String>() {
			public final String apply() {
				return "entity should not be null.";
			}
		});
			try
			{
				setMemberValue(changer, context, metaObject, obj, member, newValue, info);
			}
			catch (NumberFormatException ae)
			{
				IMetaPrimitive metaMember;
				metaMember = metaObject.getMetaPrimitive(member);
				if (metaMember == null) {
					throw ae;
				}
				info.addErrorField(member, getValidationMessage(changer, context, newValue, metaMember.getType()));
			}
			catch (SecurityRuntimeException se)
			{
				// System sessions have no user to name, so the message says "system session"
				// instead of reading the user.
				String userDescription = context.getSession().isSystemSession() ? "system session" : 
					new StringBuilder().append("user ").append(context.getSession().getUser().getName()).toString();

				throw new DravivoRuntimeException(new StringOps(Predef$.MODULE$.augmentString("Changing member '%s' of '%s' by %s failed for security reasons: %s")).format(Predef$.MODULE$.genericWrapArray(new Object[] { member, metaObject.getName(), userDescription, se.getMessage() })), se);
			}
	}

	/**
	 * Virtual members are only logged, not rejected, so changeMember returns normally without
	 * changing anything. getValueFromString may throw NumberFormatException, which changeMember
	 * turns into an error field.
	 */
	private static void setMemberValue(Changer changer, IContext context, IMetaObject metaObject, DravivoObject obj, String member, String newValue, DataValidationInfo info) {
		DravivoObjectMember objectMember = obj.getMember(context, member);
		if (objectMember.isVirtual()) {
			changer.logger().error(new StringOps(Predef$.MODULE$.augmentString("Value can not be set for attribute '%s' of object '%s' as it is virtual")).format(Predef$.MODULE$.genericWrapArray(new Object[] { member, metaObject.getName() })));
		} else {
			Object value = objectMember.getValueFromString(newValue);
			// An unchanged value on an existing object is not reparsed; new objects always get the
			// value set even if it equals the current one.
			if (isDifferentValue(changer, context, objectMember, value) || obj.isNew()) 
			{
				objectMember.parseValueFromString(context, newValue, false);
			}
		}
	}

	private static boolean isDifferentValue(Changer changer, IContext context, IDravivoObjectMember objectMember, Object value) {
		// Null-safe comparison: a null new value counts as different only when the current value
		// is non-null. The current value is read through the sudo context.
		return value == null ? objectMember.getValue(context.getSudoContext()) != null : !value.equals(objectMember.getValue(context.getSudoContext()));
	}

	/**
	 * Maps the member's primitive type to a message key, then resolves it through the system text
	 * key mapping and internationalizes it for the context. Types not listed fall to the last
	 * branch and are still looked up like any other key.
	 */
	private static String getValidationMessage(Changer changer, IContext context, String newValue, IMetaPrimitive.PrimitiveType primitiveType) {
		String messageKey;
		IMetaPrimitive.PrimitiveType _type = primitiveType;
		if (IMetaPrimitive.PrimitiveType.Currency.equals(_type))
			messageKey = "dravivo.platform.invalid_currency";
		else if (IMetaPrimitive.PrimitiveType.DateTime.equals(_type))
			messageKey = "dravivo.platform.invalid_date";
		else if (IMetaPrimitive.PrimitiveType.Float.equals(_type))
			messageKey = "dravivo.platform.invalid_float";
		else if (IMetaPrimitive.PrimitiveType.Integer.equals(_type))
			messageKey = messageKeyForInteger(changer, newValue);
		else if (IMetaPrimitive.PrimitiveType.Long.equals(_type))
			messageKey = "dravivo.platform.invalid_integer";
		else messageKey = "";

		// Passed as the default to getOrElse, so it runs only when the key is absent and then
		// throws DravivoRuntimeException naming the key.
		final class MissingMessageKey extends AbstractFunction0<Nothing$> implements Serializable {
			private final String messageKey;

			public final Nothing$ throwMissingKey() {
				throw new DravivoRuntimeException((new StringOps(Predef$.MODULE$.augmentString("Could not find 18n key '%s' in system text library"))).format(Predef$.MODULE$.genericWrapArray(new Object[] { messageKey })));
			} 

			@Override
			public final Nothing$ apply() {
				return throwMissingKey();
			}

			public MissingMessageKey(Changer owner, String messageKey) {
				this.messageKey = messageKey;
			}
		}

		String systemTextKey = (String) ((MapLike)JavaConverters$.MODULE$.mapAsScalaMapConverter(changer.getComponent().runtime().getModelProjectStore().getSystemTextKeyMapping()).asScala()).getOrElse(messageKey, new MissingMessageKey(changer, messageKey));

		return changer.getComponent().core().getInternationalizedString(context, systemTextKey);
	}

	/**
	 * Chooses a more specific key for integers by parsing as a long. Example: "3000000000" parses
	 * to a long above 2147483647, giving integer_above_max; "-3000000000" gives integer_below_min;
	 * "12a" or "1.5" fail toLong and give invalid_integer, as does any in-range long.
	 */
	private static String messageKeyForInteger(Changer changer, String newValue)
	{
		String messageKey;
		try
		{
			long longValue = new StringOps(Predef$.MODULE$.augmentString(newValue)).toLong();
			if (longValue > 2147483647L) messageKey = "dravivo.platform.integer_above_max"; else {
				messageKey = longValue < -2147483648L ? "dravivo.platform.integer_below_min" : "dravivo.platform.invalid_integer";
			}
		}
		catch (NumberFormatException e)
		{
			messageKey = "dravivo.platform.invalid_integer";
		}
		return messageKey;
	}

	/**
	 * Changed-by is set only for non-system sessions, using the session user's object id;
	 * changed-date is set to the current time whenever the attribute exists. Both writes go
	 * through the sudo context.
	 */
	public static void setSystemAttributes(Changer changer, IContext context, DravivoObject obj)
	{
		try
		{
			if (obj.hasChangedByAttribute())
			{
				if (!context.getSession().isSystemSession()) {
					obj.setChangedBy(context.getSudoContext(), context.getSession().getUser().getDravivoObject().getId());
				}
			}
			if (obj.hasChangedDateAttribute()) {
				obj.setChangedDate(context.getSudoContext(), new Date());
			}
		}
		catch (Throwable e)
		{
			// Any throwable, checked or not, leaves the method unwrapped.
			throw rethrow(e);
		}
	}

	/**
	 * Builds the set of members to validate: for each validation of the object's meta object, a
	 * member validation contributes its meta member when its path's attribute name is among the
	 * changed names, and a reference validation contributes its meta member when either its
	 * association path or member path attribute is changed. The result is flattened, turned into a
	 * set and joined with the changed names, so each member is validated once. Example: changed
	 * {price} and a member validation for total on path ending in price yields {price, total}.
	 */
	public static void validateObject(final Changer changer, final IContext context, Set changedMemberNames, final DravivoObject obj, final DataValidationInfo info)
	{
		final IContext sudoContext = context.getSudoContext();
		((Set)((TraversableOnce)((Buffer)JavaConversions$.MODULE$.asScalaBuffer(changer.getComponent().core().getMetaObject(obj.getType()).getDataValidations()).map(new AbstractFunction1<IDataValidation, Seq<String>>() {
			public final Seq<String> apply(IDataValidation validation) {
				Seq seq;
				if ((validation instanceof MemberDataValidation)) {
					MemberDataValidation memberValidation = (MemberDataValidation)validation;
					if (changedMemberNames.contains(Paths.getAttributeName(memberValidation.getMemberPath()))) seq = (Seq)Seq$.MODULE$.apply(Predef$.MODULE$.wrapRefArray((Object[])new String[] { memberValidation.getMetaMember().getName() }));
					else seq = (Seq)Seq$.MODULE$.apply(Nil$.MODULE$); 
				} else if ((validation instanceof ReferenceDataValidation)) {
					ReferenceDataValidation referenceValidation = (ReferenceDataValidation)validation;

					Set referencedMembers = (Set)((SetLike)Predef$.MODULE$.Set().apply(Predef$.MODULE$.wrapRefArray((Object[])new String[] { referenceValidation.getAssociationPath(), referenceValidation.getMemberPath() }))).map(new AbstractFunction1<String, String>()
					{
						@Override
						public final String apply(String memberPath) {
							return Paths.getAttributeName(memberPath);
						}
					}
					, Set$.MODULE$.canBuildFrom());
					// An empty intersection means neither referenced attribute changed, so this
					// validation adds nothing.
					if (((SetLike)changedMemberNames.intersect(referencedMembers)).isEmpty()) seq = (Seq)Seq$.MODULE$.apply(Nil$.MODULE$);
					else seq = (Seq)Seq$.MODULE$.apply(Predef$.MODULE$.wrapRefArray((Object[])new String[] { referenceValidation.getMetaMember().getName() }));
				}
				else {
					// Other validation kinds never add members; only the changed names themselves
					// are validated for them.
					seq = (Seq)Seq$.MODULE$.apply(Nil$.MODULE$);
				}
				return seq;
			}
		}
		, Buffer$.MODULE$.canBuildFrom())).flatten((Function1)Predef$.MODULE$.$conforms())).toSet().$plus$plus(changedMemberNames)).foreach(new AbstractFunction1()
		{
			public final void apply(String member) {
				// The member is fetched and validated with the sudo context, not the caller's
				// context.
				validateMember(changer, obj.getMember(sudoContext, member), sudoContext, obj, info);
			}

			// Generic entry point used by foreach; it casts and delegates to the typed apply,
			// returning Unit.
			@Override
			public final Object apply(Object member) {
				apply((String) member);
				return BoxedUnit.UNIT;
			}
		});
	}

	/**
	 * Only DataValidationRuntimeException is collected as an error field keyed by member name; any
	 * other exception from validation propagates to the caller.
	 */
	public static final void validateMember(Changer changer, DravivoObjectMember member, IContext context, DravivoObject object, DataValidationInfo info)
	{
		try
		{
			new DataValidationUtil(changer.getComponent()).validateObjectMember(context, object, member, member.getValue(context));
		} catch (DataValidationRuntimeException e) {
			info.addErrorField(member.getName(), e.getMessage());
		}
	}

	/**
	 * Must run before any method that logs, such as setMemberValue for virtual members, since it
	 * is what assigns the Changer's logger.
	 */
	public static void $init$(Changer changer)
	{
		changer.com$dravivo$core$action$user$Changer$_setter_$logger_$eq(changer.getComponent().core().getLogger(LogCategories.USER));
	}

	// Rethrows any throwable without having to declare checked exceptions
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		// Declared to return RuntimeException so callers can write "throw rethrow(e)"; the
		// unchecked cast lets checked exceptions escape without being declared, and the method
		// never returns.
		throw (T) thrown;
	}
}
