/*
 * Checks one member's new value against every validation rule the object's meta object lists for
 * that member, and throws one exception that carries the messages of all failed rules.
 * validateObjectMember walks the rules in list order and dispatches on each rule's exact class. It
 * uses the private helpers for typed equality, length and range checks, and checks uniqueness by
 * retrieving same-valued objects through the core component. A hashed-string member is validated
 * in its unhashed form, and only when it changed or the object is new. A null value passes every
 * rule except the required rule.
 */
package com.dravivo.core.objectmanagement;

import com.dravivo.EqualsToValidationRule;
import com.dravivo.LengthValidationRule;
import com.dravivo.RangeValidationRule;
import com.dravivo.RegExValidationRule;
import com.dravivo.RequiredValidationRule;
import com.dravivo.UniqueValidationRule;
import com.dravivo.ValidationRule;
import com.dravivo.core.CoreException;
import com.dravivo.core.CoreRuntimeException;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.core.objectmanagement.member.DravivoHashString;
import com.dravivo.core.util.DataType;
import com.dravivo.model.domainmodels.ModelRangeType;
import com.dravivo.systemwideinterfaces.connectionbus.requests.IRetrievalSchema;
import com.dravivo.systemwideinterfaces.core.DataValidationRuntimeException;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.IDravivoObjectMember;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class DataValidationUtil {

	/**
	 * Gives access to the core, for retrieval and translated messages, and to the connection bus,
	 * for the retrieval schema used by the uniqueness check.
	 */
	private final LocalComponent component;
	
	public DataValidationUtil(LocalComponent component){
		this.component = component;
	}
	
	/**
	 * Nothing is thrown until all rules have run, so a caller sees every failed rule at once. For
	 * a hashed-string primitive the passed value is replaced by the member's unhashed value, and
	 * later rules in the loop keep that replacement.
	 */
	public void validateObjectMember(IContext context, IDravivoObject object, IDravivoObjectMember<?> objectMember, Object value) {
		IMetaObject metaObject = object.getMetaObject();
		List<?> rules = metaObject.getDataValidationsByMember(objectMember.getName());
		// A member with no rules list returns at once without any check.
		if(rules == null)
			return;
		// The object's own id lets the uniqueness check accept a single hit that is this object
		// itself.
		long id = object.getId().toLong();
		List<String> errors = null;
		boolean addError = false;
		// Rules are matched with getClass().equals, so a subclass of a rule type matches no branch
		// and adds no error.
		for(ValidationRule rule : (List<ValidationRule>) rules){
			addError = false;
			IMetaPrimitive mp = rule.getPrimitive();
			String attribute = mp.getName();
			// The decision rests on the rule's primitive type; an unchanged hashed member of an
			// existing object skips only this rule, and the remaining rules still run.
			if(mp.getType() == PrimitiveType.HashString) {
				if (objectMember.getState() == IDravivoObjectMember.MemberState.CHANGED || object.isNew()) {
					value = ( (DravivoHashString) objectMember).getUnhashedValue(context);
				} else {
					continue; //Unchanged hashed string -> skip validation
				}
			}
			if(rule.getClass().equals(RequiredValidationRule.class)){
				if(value == null || value.toString().trim().isEmpty()){
					addError = true;
				}
			}else if(rule.getClass().equals(UniqueValidationRule.class)){
				if(value == null){
					continue;
				}
				final String xpathTemplate = "//%s[%s='%s']";
				// The search is constrained to the type that declares the attribute rather than
				// only this object's own type.
				String typeConstraint = findObjectTypeConstraint(metaObject, attribute);
				String attributeValue = null;
				// Dates are matched by their epoch milliseconds as text, so a Date at 1000 ms
				// becomes '1000'.
				if(rule.getPrimitive().getType() == PrimitiveType.DateTime) {
					attributeValue = String.valueOf(((Date)value).getTime());
				} else {
					attributeValue = String.valueOf(value);
				}
				IRetrievalSchema schemeRequest = component.connectionBus().createRetrievalSchema();
				try {
					List<IDravivoObject> existing = component.core().retrieveXPathSchemaEscaped(context, xpathTemplate, schemeRequest, false, true, new String[]{typeConstraint, attribute, attributeValue});
					// Zero hits pass, and one hit fails only if it is another object. Two or more
					// hits always fail, even when one of them is this object.
					if (existing.size() == 1) {
						IDravivoIdentifier firstResultId = existing.get(0).getId();
						if (firstResultId.toLong() != id)
							addError = true;
					}else if (existing.size() > 1) {
						addError = true;
					}	
				} catch (CoreException e) {
					throw new CoreRuntimeException("DataValidation for uniqueness failed", e);
				}

			}else if(rule.getClass().equals(EqualsToValidationRule.class)){
				if(value == null){
					continue;
				}
				EqualsToValidationRule equalsToRule = (EqualsToValidationRule) rule;
				Object compareWith = "";
				if (equalsToRule.isNegated()){
					compareWith = equalsToRule.getCompareWith();
				}
				else {
					compareWith = object.getValue(context, Paths.getAttributeName(equalsToRule.getValue()));
				} 
				// isEqual counts a comparison value that cannot be parsed as a number or a date as
				// equal, so in that case this rule passes.
				if(!isEqual(value, compareWith, mp.getType())){
					addError = true;
				}
			}else if(rule.getClass().equals(LengthValidationRule.class)){
				LengthValidationRule lengthValRule = (LengthValidationRule) rule;
				if(value == null){
					continue;
				}
				// Length is measured on the value's text form; for Float and Currency that text is
				// rounded first, see withinMaxLength.
				if(!withinMaxLength(mp.getType(), value, lengthValRule.getLength())){
					addError = true;
				}
			}else if(rule.getClass().equals(RangeValidationRule.class)){
				if(value == null){
					continue;
				}
				RangeValidationRule rangeRule = (RangeValidationRule) rule;
				ModelRangeType rangeType = rangeRule.getRangeType();
				IMetaPrimitive.PrimitiveType type = mp.getType();
				Object lower = "";
				Object upper = "";
				if (rangeType == ModelRangeType.GREATERTHANOREQUALTO || rangeType == ModelRangeType.BETWEEN) {
					if (rangeRule.isMaximumInclusive()) {
						lower = rangeRule.getMinimum();
					} else {
						lower = object.getValue(context, Paths.getAttributeName(rangeRule.getMaximumAttribute()));
					}
				}
				if (rangeType == ModelRangeType.SMALLERTHANOREQUALTO || rangeType == ModelRangeType.BETWEEN) {
					if (rangeRule.isMinimumInclusive()) {
						upper = rangeRule.getMinimumAttribute();
					} else {
						upper = object.getValue(context, (new AttributePath(rangeRule.getMaximum()).getAttributeName()));
					}
				}
				
				// A null bound fails the comparison helpers, so the rule fails; range types
				// outside these three cases add no error.
				switch (rangeType) {
					case GREATERTHANOREQUALTO:
						if (!isGreaterThan(value, lower, type))
							addError = true;
						break;
					case SMALLERTHANOREQUALTO:
						if (!isSmallerThan(value , upper, type))
							addError = true ;
						break;
					case BETWEEN:
						if (!isInBetween(value, lower, upper, type))
							addError = true ;
						break;
					default:
						break;
				}
			}else if(rule.getClass().equals(RegExValidationRule.class)){
				RegExValidationRule regExRule = (RegExValidationRule) rule;
				if(value == null){
					continue;
				}
				String pattern = regExRule.getPattern();
				// matches() needs the whole text to fit the pattern, so [0-9]+ rejects 'a1' even
				// though it contains a digit.
				if(!matchesPattern(String.valueOf(value), pattern)){
					addError = true;
				}
			}
			if(addError){ // multiple errors can be found, every one will be added to errors list
				if(errors==null)
					errors = new ArrayList<String>();
				// The message is the translation of the rule's attribute name in the caller's
				// context.
				errors.add(component.core().getInternationalizedString(context, rule.getAttributeName()));
			}
		}
		if(errors != null){ // if multiple validationRules failed, their error messages shall be concatenated and returned as the single response
			// Two failures with messages A and B give the single message 'A; B'.
			throw new DataValidationRuntimeException(StringUtils.join(errors.toArray(), "; "));
		}			
	}


	/**
	 * Picks the type that the uniqueness search is constrained to. Super objects are scanned from
	 * the last entry backwards, and the first one that declares the attribute wins; with none, or
	 * no super objects at all, the object's own type name is used.
	 */
	private String findObjectTypeConstraint(IMetaObject metaObject,
			String attribute) {
		List<? extends IMetaObject> superObjects = metaObject.getSuperObjects();
		int lastIndex = superObjects.size() - 1;
		for (int i = lastIndex; i >= 0; i--) {
			IMetaObject superObject = superObjects.get(i);
			// Check if metaPrimitive is defined in most topmost parent of the member:
			if (superObject.getMetaPrimitive(attribute) != null)
				return superObject.getName();
		}
		return metaObject.getName();
	}

	/**
	 * value1 is the member's typed value and value2 may be text. Float and Currency match within
	 * 1e-7, so 0.1+0.2 against '0.3' is equal. Whole-number types compare exactly after parsing,
	 * dates compare by milliseconds, and booleans parse the text, where anything but 'true' in any
	 * case reads false. A null value2 becomes 'null', which fails number parsing and so counts as
	 * equal; other types use equals.
	 */
	private boolean isEqual(Object value1, Object value2, PrimitiveType type){
		boolean result;
		if (type == PrimitiveType.Currency || type == PrimitiveType.Float) {
			double ref;
			try {
				ref = Double.parseDouble(String.valueOf(value2));
			}
			catch (NumberFormatException e) {
				return true;
			}
			result = Math.abs(ref - ((Number)value1).doubleValue()) < 0.0000001;
		} else if(type == PrimitiveType.AutoNumber || type == PrimitiveType.Integer || type == PrimitiveType.Long) {
			long num1 ;
			long num2 ;
			try {
				num1 = ((Number) value1).longValue();
				num2 = Long.parseLong(String.valueOf(value2));
			}
			catch (NumberFormatException e) {
				return true;
			}
			result = num1 == num2;
		}
		else if(type == PrimitiveType.DateTime) {
			try {
				Date dateValue1 = (Date)value1;
				Date dateValue2 = (value2 instanceof Date) ? (Date)value2 : DataType.parseDate(String.valueOf(value2));
				result = dateValue2.getTime() == dateValue1.getTime();
			} catch (CoreRuntimeException e) {
				return true;
			}
		}
		else if (type == PrimitiveType.Boolean) {
			try {
				result = ((Boolean)value1).equals(Boolean.parseBoolean(String.valueOf(value2)));
			}
			catch (CoreRuntimeException e) {
				return true;
			}
		}
		else {		
			result = value1.equals(value2);
		}
		return result;
	}


	/**
	 * new BigDecimal(double) holds the exact binary expansion, so rounding to 10 significant
	 * digits keeps the length short: 0.1 measures as '0.1' (length 3) and 12.50 as '12.5' (length
	 * 4). Other types, dates included, are measured by String.valueOf.
	 */
	private static boolean withinMaxLength(PrimitiveType type, Object value, int maxLength){
		String valueString = "";
		if (type == PrimitiveType.Currency || type == PrimitiveType.Float) {
			valueString = value != null ? new BigDecimal(((Number)value).doubleValue()).round(new MathContext(10)).stripTrailingZeros().toPlainString() : "";
		} else {
			valueString = String.valueOf(value);
		}
		
		return valueString.length() <= maxLength;
	}
	
	private boolean matchesPattern(String value, String pattern){
		Pattern p = null;
		// The pattern is compiled on every call, and an invalid pattern throws
		// PatternSyntaxException out of validation.
		p = Pattern.compile(pattern);
		Matcher matcher = p.matcher(value);
		return matcher.matches();
	}

	/**
	 * Passes when the value lies between the third and fourth arguments, both ends inclusive. A
	 * null bound fails, and an unparsable numeric bound passes. Types other than the four handled
	 * kinds keep result true, and strings compare by UTF-16 code unit, so 'B' sorts before 'a'.
	 */
	private boolean isInBetween(Object value, Object upper, Object lower, PrimitiveType type) {
		boolean result = true;
		if (null == upper  || null == lower)
			return false; // Nothing to compare with
		
		if (type == PrimitiveType.AutoNumber || type == PrimitiveType.Long || type == PrimitiveType.Integer) {
			try {
				long objnum = ((Number)value).longValue();
				long upp = Long.parseLong(String.valueOf(upper));
				long low = Long.parseLong(String.valueOf(lower));
				result = (objnum >= upp && objnum <= low) ; 
			}
			catch (NumberFormatException e) {
				return true;
			}
		} else if (type == PrimitiveType.Float || type == PrimitiveType.Currency ) {
			double objability = 0;
			double upp = 0;
			double low = 0;
			try {
				objability = ((Number)value).doubleValue();
				upp = Double.parseDouble(String.valueOf(upper));
				low = Double.parseDouble(String.valueOf(lower));
				result = (objability >= upp && objability <= low) ; 
			}
			catch (NumberFormatException e) {
				return true;
			}
		}
		else if (type == PrimitiveType.DateTime) {
			try {
				Date objectDateValue = (Date) value;
				Date u = (upper instanceof Date) ? (Date)upper : DataType.parseDate(String.valueOf(upper));
				Date l = (lower instanceof Date) ? (Date)lower : DataType.parseDate(String.valueOf(lower));
				result = objectDateValue.getTime() >= u.getTime() && objectDateValue.getTime() <= l.getTime();
			} catch (CoreRuntimeException e) {
				return true;
			}
		}
		else if (type == PrimitiveType.String) {
			String objstring = (String) value;
			String upp = (String) upper;
			String low = (String) lower;
			result = objstring.compareTo(upp) >= 0 && objstring.compareTo(low) <= 0;
		}
		return result;
	}
	
	/**
	 * Inclusive check that the value is at least the bound, so Long 5 against '5' passes. A null
	 * bound fails, an unparsable numeric bound passes, and unhandled types pass.
	 */
	private boolean isGreaterThan(Object value, Object upper, PrimitiveType type) {
		boolean result = true;
		if (null == upper) 
			return false;
		
		if (type == PrimitiveType.AutoNumber || type == PrimitiveType.Long || type == PrimitiveType.Integer) {
			try{
				long objnum = ((Number)value).longValue();
				long upp = Long.parseLong(String.valueOf(upper));
				result = objnum >= upp;
			}
			catch (NumberFormatException e) {
				return true;
			}
		} else if (type == PrimitiveType.Float || type == PrimitiveType.Currency ) {
			double objability = 0;
			double upp = 0;
			try {
				objability = ((Number)value).doubleValue();
				upp = Double.valueOf(Double.parseDouble(String.valueOf(upper)));
				result = objability >= upp;
			}
			catch (NumberFormatException e) {
				return true;
			}
		}
		else if (type == PrimitiveType.DateTime) {
			try {
				Date objectDateValue = (Date) value;
				Date u = (upper instanceof Date) ? (Date)upper : DataType.parseDate(String.valueOf(upper));
				result = objectDateValue.getTime() >= u.getTime();
			} catch (CoreRuntimeException e) {
				return true;
			}
		}
		else if (type == PrimitiveType.String) {
			String objstring = (String) value;
			String upp = (String) upper;
			result = objstring.compareTo(upp) >= 0;
		}
		return result;
	}
	
	/**
	 * Inclusive check that the value is at most the bound, with the same null and parse-failure
	 * outcomes as isGreaterThan; 'abc' against 'abd' passes.
	 */
	private boolean isSmallerThan(Object value, Object lower, PrimitiveType type) {
		boolean result = true;
		if (null == lower) 
			return false;
		
		if (type == PrimitiveType.AutoNumber || type == PrimitiveType.Long || type == PrimitiveType.Integer) {
			try{
			long objnum = ((Number)value).longValue();
			long low = Long.parseLong(String.valueOf(lower));
			result = objnum <= low;
			}
			catch (NumberFormatException e) {
				return true;
			}
		} else if (type == PrimitiveType.Float || type == PrimitiveType.Currency ) {
			double objability = 0;
			double low = 0;
			try {
				objability = ((Number)value).doubleValue();
				low = Double.parseDouble(String.valueOf(lower));
				result = objability <= low;
			}
			catch (NumberFormatException e) {
				return true;
			}
		}
		else if (type == PrimitiveType.DateTime) {
			try {
				Date objectDateValue = (Date) value;
				Date l = (lower instanceof Date) ? (Date)lower : DataType.parseDate(String.valueOf(lower));
				result = objectDateValue.getTime() <= l.getTime();
			} catch (CoreRuntimeException e) {
				return true;
			}
		}
		else if (type == PrimitiveType.String) {
			final String objstring = (String) value;
			final String low = (String) lower;
			result = objstring.compareTo(low) <= 0;
		}
		return result;
	}
	
}
