/*
 * Checks one member value of an object against every data validation its meta object defines for
 * that member, and reports all failures at once. validateObjectMember walks the validation list
 * and picks a check by the validation's exact class; comparison checks take their bound either
 * from a constant or from another attribute of the same object. The private helpers do the typed
 * work: numbers, dates, booleans and strings are compared by primitive type, while the uniqueness
 * check runs an XPath retrieval through the component's core. Each failed check adds a localized
 * message, and one DataValidationRuntimeException carries them all, joined by "; ".
 */
package com.dravivo.core.objectmanagement;

import com.dravivo.CompareValidation;
import com.dravivo.DataValidation;
import com.dravivo.MaxLengthValidation;
import com.dravivo.PatternValidation;
import com.dravivo.RangeValidation;
import com.dravivo.RequiredValidation;
import com.dravivo.UniqueValidation;
import com.dravivo.core.CoreException;
import com.dravivo.core.CoreRuntimeException;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.core.objectmanagement.member.DravivoHashString;
import com.dravivo.core.util.DataType;
import com.dravivo.model.domainmodels.ModelRangeType;
import com.dravivo.systemwideinterfaces.connectionbus.requests.IRetrievalSchema;
import com.dravivo.systemwideinterfaces.core.DataValidationRuntimeException;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.IDravivoObjectMember;
import com.dravivo.systemwideinterfaces.core.IDravivoObjectMember.MemberState;
import com.dravivo.systemwideinterfaces.core.meta.IMetaObject;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive.PrimitiveType;
import com.dravivo.util.paths.AttributePath;
import com.dravivo.util.paths.Paths;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds no state apart from the component, which supplies the connection bus for retrieval schemas
 * and the core for queries and localized messages.
 */
public class DataValidationUtil {

	private final LocalComponent component;
	
	public DataValidationUtil(LocalComponent component) {
		this.component = component;
	}
	
	/**
	 * Applies all defined data validations on the provided member for this object.
	 * This will cause some extra queries, based on the configuration.
	 */
	public void validateObjectMember(IContext context, IDravivoObject mxobject, IDravivoObjectMember<?> member, Object memberValue) {
		IMetaObject metaObject = mxobject.getMetaObject();
		List<DataValidation> validations = metaObject.getDataValidationsByMember(member.getName());
		// A member with no validations returns at once, without any queries or unhashing.
		if (validations == null) {
			return;
		}
		// The object's own id, used by the uniqueness check to tell its own stored row apart from
		// another object's.
		long mxobjectId = mxobject.getId().toLong();
		// Created only on the first failure, so a null list after the loop means every check
		// passed.
		List<String> errormessages = null;
		for (DataValidation vl : validations) {
			boolean error = false;
			IMetaPrimitive primitive = vl.getPrimitive();
			String attribute = primitive.getName();
			// For hashed strings the checks run on the unhashed value, and the reassignment
			// carries into the later validations of this loop. When the member is unchanged on an
			// existing object the validation is skipped, so stored hashes are not unhashed.
			if (primitive.getType() == PrimitiveType.HashString) {
				// only unhash when we are sure the hashed value is loaded
				if (member.getState() != MemberState.CHANGED && ! mxobject.isNew())
					continue;
				DravivoHashString hash = (DravivoHashString) member;
				memberValue = hash.getUnhashedValue(context);
			}
			// Dispatch uses exact class equality, so a subclass of any of these validation types
			// matches no branch and never records an error. Required fails on null or on text that
			// is empty after trimming, e.g. "   ".
			if (vl.getClass().equals(RequiredValidation.class)) {
				if (memberValue == null || memberValue.toString().trim().isEmpty())
					error = true;
			}
			else if (vl.getClass().equals(UniqueValidation.class)) {
				// This check and all the checks below skip a null value, so only Required reacts
				// to a missing value.
				if (memberValue == null)
					continue;
				// With the arguments Order, amount and 5, the template reads //Order[amount='5'].
				String xpath = "//%s[%s='%s']";
				String[] arguments = new String[3];
				// The type searched is the one found by findObjectTypeConstraint, not necessarily
				// this object's own type.
				arguments[0] = findObjectTypeConstraint(metaObject, attribute);
				arguments[1] = attribute;
				// Dates are passed as epoch milliseconds from Date.getTime().
				if (vl.getPrimitive().getType() == PrimitiveType.DateTime)
					arguments[2] = String.valueOf(((Date)memberValue).getTime());
				else
					arguments[2] = String.valueOf(memberValue);
				IRetrievalSchema schema = component.connectionBus().createRetrievalSchema();
				try {
					List<IDravivoObject> objects = component.core().retrieveXPathSchemaEscaped(context, xpath, schema, false, true, arguments);
					// Zero hits means unique. One hit passes only when it is this object itself,
					// e.g. a stored object saved again with its own value. Two or more hits always
					// fail.
					if (objects.size() == 1) {
						if (objects.get(0).getId().toLong() != mxobjectId)
							error = true;
					}
					else if (objects.size() > 1)
						error = true;
				} catch (CoreException e) {
					// A retrieval failure is rethrown unchecked rather than counted as a
					// validation error.
					throw new CoreRuntimeException("DataValidation for uniqueness failed", e);
				}
			}
			else if (vl.getClass().equals(CompareValidation.class)) {
				if (memberValue == null)
					continue;
				CompareValidation cf = (CompareValidation) vl;
				Object compareValue = "";
				// The comparison value is a configured constant or the current value of another
				// attribute of this same object; isEqual decides how the two are matched by type.
				if (cf.isConstant())
					compareValue = cf.getConstantValue();
				else
					compareValue = mxobject.getValue(context, Paths.getAttributeName( cf.getAttributePath()));
				if (! isEqual(memberValue, compareValue, primitive.getType()))
					error = true;
			}
			else if (vl.getClass().equals(MaxLengthValidation.class)) {
				MaxLengthValidation maxLength = (MaxLengthValidation) vl;
				if (memberValue == null)
					continue;
				// Length is measured on the value's text form; withinMaxLength handles numbers
				// differently.
				if (!withinMaxLength(primitive.getType(), memberValue, maxLength.getMaxLength()))
					error = true;
			}
			else if (vl.getClass().equals(RangeValidation.class)) {
				if (memberValue == null)
					continue;
				RangeValidation range = (RangeValidation) vl;
				ModelRangeType rangeType = range.getRangeType();
				PrimitiveType primitiveType = primitive.getType();
				// A bound stays "" when the range type does not use it; e.g. GREATERTHANOREQUALTO
				// never reads upper.
				Object lower = "";
				Object upper = "";
				// Each bound comes from a constant or from another attribute of this object, as
				// for CompareValidation. Every range type treats its bounds as inclusive.
				if (rangeType == ModelRangeType.GREATERTHANOREQUALTO || rangeType == ModelRangeType.BETWEEN) {
					if (range.isLowerConstant())
						lower = range.getLowerConstant();
					else
						lower = mxobject.getValue(context, Paths.getAttributeName(range.getLowerAttributePath()));
				}
				if (rangeType == ModelRangeType.SMALLERTHANOREQUALTO || rangeType == ModelRangeType.BETWEEN) {
					if (range.isUpperConstant())
						upper = range.getUpperConstant();
					else
						upper = mxobject.getValue(context, new AttributePath(range.getUpperAttributePath()).getAttributeName());
				}
				// A range type outside these three cases leaves error false.
				switch (rangeType) {
					case GREATERTHANOREQUALTO:
						if (! isGreaterThan(memberValue, lower, primitiveType))
							error = true;
						break;
					case SMALLERTHANOREQUALTO:
						if (! isSmallerThan(memberValue, upper, primitiveType))
							error = true;
						break;
					case BETWEEN:
						if (! isInBetween(memberValue, lower, upper, primitiveType))
							error = true;
						break;
				}
			}
			else if (vl.getClass().equals(PatternValidation.class)) {
				PatternValidation pattern = (PatternValidation) vl;
				if (memberValue == null)
					continue;
				// The value's text form must match the whole pattern.
				if (!matchesPattern(String.valueOf(memberValue), pattern.getPattern()))
					error = true;
			}
			
			// Each failure adds the localized text of that validation's message key, in list
			// order.
			if (error) {
				if (errormessages == null)
					errormessages = new ArrayList<String>();
				errormessages.add(component.core().getInternationalizedString(context, vl.getMessageKey()));
			}
		}
		if (errormessages != null) {
			// One exception carries every failure, e.g. two failing checks give "msgA; msgB".
			throw new DataValidationRuntimeException(StringUtils.join(errormessages.toArray(), "; "));
		}
	}

	/**
	 * Searches the super objects from the end of the list backward and returns the name of the
	 * first one that has the attribute as a meta primitive. When none has it, the object's own
	 * type name is used.
	 */
	private String findObjectTypeConstraint(IMetaObject metaObject, String attribute) {
		List<IMetaObject> superObjects = metaObject.getSuperObjects();
		for (int i = superObjects.size() - 1; i >= 0; i--) {
			IMetaObject superObject = superObjects.get(i);
			if (superObject.getMetaPrimitive(attribute) != null)
				return superObject.getName();
		}
		return metaObject.getName();
	}

	/**
	 * Compares by primitive type. A comparison value that cannot be parsed counts as equal, so a
	 * bad configured constant never produces an error. Floats and currencies match within 1e-7;
	 * e.g. 0.1 + 0.2 against "0.3" differ by about 5.6e-17 and pass.
	 */
	private boolean isEqual(Object memberValue, Object compareValue, PrimitiveType primitiveType) {
		if (primitiveType == PrimitiveType.Currency || primitiveType == PrimitiveType.Float) {
			try {
				double doubleMemberValue = ((Number) memberValue).doubleValue();
				double doubleCompareValue = Double.parseDouble(String.valueOf(compareValue));
				return Math.abs(doubleCompareValue - doubleMemberValue) < .0000001d;
			}
			catch (NumberFormatException e) {
				// values that cannot be parsed are accepted
				return true;
			}
		}
		else if (primitiveType == PrimitiveType.AutoNumber || primitiveType == PrimitiveType.Integer || primitiveType == PrimitiveType.Long) {
			try {
				long longMemberValue = ((Number) memberValue).longValue();
				long longCompareValue = Long.parseLong(String.valueOf(compareValue));
				return longCompareValue == longMemberValue;
			}
			catch (NumberFormatException e) {
				return true;
			}
		} 
		else if (primitiveType == PrimitiveType.DateTime) {
			try {
				Date dateMemberValue = (Date) memberValue;
				// A Date comparison value is used directly; anything else is parsed from its text
				// by DataType.parseDate.
				Date dateCompareValue = (compareValue instanceof Date)? (Date) compareValue : DataType.parseDate(String.valueOf(compareValue));
				return dateCompareValue.getTime() == dateMemberValue.getTime();
			}
			catch (CoreRuntimeException e) {
				return true;
			}
		}
		else if (primitiveType == PrimitiveType.Boolean) {
			try {
				boolean booleanMemberValue = ((boolean) memberValue);
				boolean booleanCompareValue = Boolean.parseBoolean(String.valueOf(compareValue));
				return booleanMemberValue == booleanCompareValue;
			}
			catch (CoreRuntimeException e) {
				return true;
			}
		}
		
		// Other types, such as String, use plain equals, which is case sensitive for strings.
		return memberValue.equals(compareValue);
	}

	/**
	 * Float and Currency values are rounded to 10 significant digits and printed without exponent
	 * or trailing zeros before counting. E.g. 12.50 gives "12.5" (4 chars) and 1/3 gives
	 * "0.3333333333" (12 chars). Other types count the characters of String.valueOf.
	 */
	private static boolean withinMaxLength(PrimitiveType primitiveType, Object memberValue, int maxLength) {
		String stringMemberValue = "";
		if (primitiveType == PrimitiveType.Currency || primitiveType == PrimitiveType.Float) {
			stringMemberValue = (memberValue != null)?
				new BigDecimal(((Number)memberValue).doubleValue()).round(new MathContext(10)).stripTrailingZeros().toPlainString() :
				"";
		}
		else
			stringMemberValue = String.valueOf(memberValue);
		return stringMemberValue.length() <= maxLength;
	}

	/**
	 * Pattern.matches needs the whole value to match, e.g. [0-9]+ rejects "12a".
	 */
	private boolean matchesPattern(String memberValue, String pattern) {
		return Pattern.matches(pattern, memberValue);
	}

	/**
	 * Inclusive on both ends. A missing bound fails the check, while a bound that cannot be parsed
	 * passes it, and so does any type not listed below. E.g. Integer 5 with bounds "1" and "10"
	 * gives 5 >= 1 and 5 <= 10, so true.
	 */
	private boolean isInBetween(Object memberValue, Object lower, Object upper, PrimitiveType primitiveType) {
		boolean inBetween = true;
		
		if (lower == null || upper == null)
			return false;
		
		if (primitiveType == PrimitiveType.AutoNumber || primitiveType == PrimitiveType.Integer || primitiveType == PrimitiveType.Long) {
			try {
				long longMemberValue = ((Number) memberValue).longValue();
				long longLower = Long.parseLong(String.valueOf(lower));
				long longUpper = Long.parseLong(String.valueOf(upper));
				inBetween = longMemberValue >= longLower && longMemberValue <= longUpper;
			} catch (NumberFormatException e) { /* inBetween is true */}
		}
		else if (primitiveType == PrimitiveType.Float || primitiveType == PrimitiveType.Currency) {
			try {
				double doubleMemberValue = ((Number) memberValue).doubleValue();
				double doubleLower = Double.parseDouble(String.valueOf(lower));
				double doubleUpper = Double.parseDouble(String.valueOf(upper));
				inBetween = doubleMemberValue >= doubleLower && doubleMemberValue <= doubleUpper;
			} catch (NumberFormatException e) { /* inBetween is true */}
		}
		else if (primitiveType == PrimitiveType.DateTime) {
			try {
				Date dateMemberValue = (Date) memberValue;
				Date dateLower = (lower instanceof Date)? (Date) lower : DataType.parseDate(String.valueOf(lower));
				Date dateUpper = (upper instanceof Date)? (Date) upper : DataType.parseDate(String.valueOf(upper));
				inBetween = dateMemberValue.getTime() >= dateLower.getTime() && dateMemberValue.getTime() <= dateUpper.getTime();
			}
			catch (CoreRuntimeException e) { /* inBetween is true */ }
		}
		else if (primitiveType == PrimitiveType.String) {
			// Strings compare lexicographically by compareTo, e.g. "b" lies between "a" and "c"
			// but "B" does not, since it sorts before "a".
			String stringMemberValue = (String) memberValue;
			String stringLower = (String) lower;
			String stringUpper = (String) upper;
			inBetween = stringMemberValue.compareTo(stringLower) >= 0 && stringMemberValue.compareTo(stringUpper) <= 0;
		}
		
		return inBetween;
	}

	/**
	 * Checks an inclusive lower bound: equal values pass, e.g. 10 against "10". A null bound
	 * fails, while an unparseable bound or an unlisted type passes.
	 */
	private boolean isGreaterThan(Object memberValue, Object lower, PrimitiveType primitiveType) {
		if (lower == null)
			return false;

		boolean greaterThan = true;
		
		if (primitiveType == PrimitiveType.AutoNumber || primitiveType == PrimitiveType.Long || primitiveType == PrimitiveType.Integer) {
			try {
				long longMemberValue = ((Number) memberValue).longValue();
				long longLower = Long.parseLong(String.valueOf(lower));
				greaterThan = longMemberValue >= longLower;
			} catch (NumberFormatException e) { /* greaterThan is true */	}
		}
		else if (primitiveType == PrimitiveType.Float || primitiveType == PrimitiveType.Currency) {
			try {
				double doubleMemberValue = ((Number) memberValue).doubleValue();
				double doubleLower = Double.valueOf(Double.parseDouble(String.valueOf(lower)));
				greaterThan = doubleMemberValue >= doubleLower;
			} catch (NumberFormatException e) { /* greaterThan is true */ }
		}
		else if (primitiveType == PrimitiveType.DateTime) {
			try {
				Date dateMemberValue = (Date) memberValue;
				Date dateLower = (lower instanceof Date)? (Date) lower : DataType.parseDate(String.valueOf(lower));
				greaterThan = dateMemberValue.getTime() >= dateLower.getTime();
			} catch (CoreRuntimeException e) { /* greaterThan is true */	}
		}
		else if (primitiveType == PrimitiveType.String) {
			greaterThan = ((String) memberValue).compareTo((String) lower) >= 0;
		}
		
		return greaterThan;
	}

	/**
	 * Checks an inclusive upper bound, mirroring isGreaterThan: a null bound fails, while an
	 * unparseable bound or an unlisted type passes.
	 */
	private boolean isSmallerThan(Object memberValue, Object upper, PrimitiveType primitiveType) {
		if (upper == null)
			return false;

		boolean smallerThan = true;
		
		if (primitiveType == PrimitiveType.AutoNumber || primitiveType == PrimitiveType.Long || primitiveType == PrimitiveType.Integer) {
			try {
				long longMemberValue = ((Number) memberValue).longValue();
				long longUpper = Long.parseLong(String.valueOf(upper));
				smallerThan = longMemberValue <= longUpper;
			} catch (NumberFormatException e) {/* smallerThan is true */}
		}
		else if (primitiveType == PrimitiveType.Float || primitiveType == PrimitiveType.Currency) {
			try {
				double doubleMemberValue = ((Number) memberValue).doubleValue();
				double doubleUpper = Double.parseDouble(String.valueOf(upper));
				smallerThan = doubleMemberValue <= doubleUpper;
			} catch (NumberFormatException e) { /* smallerThan is true */ }
		}
		else if (primitiveType == PrimitiveType.DateTime) {
			try {
				Date dateMemberValue = (Date) memberValue;
				Date dateUpper = (upper instanceof Date)? (Date) upper : DataType.parseDate(String.valueOf(upper));
				smallerThan = dateMemberValue.getTime() <= dateUpper.getTime();
			} catch (CoreRuntimeException e) { /* smallerThan is true */ }
		}
		else if (primitiveType == PrimitiveType.String) {
			smallerThan = ((String) memberValue).compareTo((String) upper) <= 0;
		}
		
		return smallerThan;
	}
}
