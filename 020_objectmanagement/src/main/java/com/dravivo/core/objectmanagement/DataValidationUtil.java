/*
 * Checks a proposed new value for one member of an object against the data validations that the
 * object's meta-object lists for that member. Each failed rule adds a localized message, and one
 * DataValidationRuntimeException carries all of them joined by "; ". Each validation is handled by
 * its exact class: required, equals-to, length, range or regex. The compare helpers read the value
 * according to the attribute's primitive type and parse the compare value from its string form.
 * Compare values are either fixed or read from another attribute of the same object. When a
 * compare value cannot be parsed, the helpers report a pass instead of a failure.
 */
package com.dravivo.core.objectmanagement;

import com.dravivo.core.CoreRuntimeException;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.core.objectmanagement.member.DravivoHashString;
import com.dravivo.core.objectmanagement.meta.datavalidation.DataValidation;
import com.dravivo.core.objectmanagement.meta.datavalidation.EqualsToValidation;
import com.dravivo.core.objectmanagement.meta.datavalidation.LengthValidation;
import com.dravivo.core.objectmanagement.meta.datavalidation.RangeValidation;
import com.dravivo.core.objectmanagement.meta.datavalidation.RegExValidation;
import com.dravivo.core.objectmanagement.meta.datavalidation.RequiredValidation;
import com.dravivo.core.util.DataType;
import com.dravivo.model.domainmodels.ModelRangeType;
import com.dravivo.systemwideinterfaces.core.DataValidationRuntimeException;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.IDravivoObjectMember;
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
 * Holds only the component, which is used to look up localized messages; every other value lives
 * in local variables of a single call.
 */
public class DataValidationUtil {

    private final LocalComponent component;

    public DataValidationUtil(LocalComponent component) {
        this.component = component;
    }

    /**
     * newValue is the value being set, not the stored one, except that hash-string rules read the
     * member's unhashed value instead. The method returns normally when there are no rules or all
     * of them pass; otherwise each failing rule adds one message, in list order, before the single
     * throw.
     */
    public void validateObjectMember(IContext context, IDravivoObject mxobj,
            IDravivoObjectMember<?> member, Object newValue) {

        List<DataValidation> dataValidations = mxobj.getMetaObject().getDataValidationsByMember(
                member.getName());
        // A null list means the member has no rules. An empty list also passes, because the loop
        // simply does not run.
        if (dataValidations == null)
            return;

        // Declared outside the loop, so once a hash-string rule replaces it with the unhashed
        // value, every later rule in the list sees that value too.
        Object objectMemberValue = newValue;

        long objectId = mxobj.getId().toLong();
        // Created lazily; if it is still null after the loop, every rule passed.
        List<String> errorMessages = null;
        
        for (DataValidation dataValidation : dataValidations) {
            boolean invalidAttribute = false;
            IMetaPrimitive attribute = dataValidation.getMetaPrimitive();
            String attributeName = attribute.getName();
        
            if (attribute.getType().equals(PrimitiveType.HashString)) {
                // An unchanged hash string on an existing object skips every rule type, so even a
                // required rule cannot fail for it.
                if (member.getState() == IDravivoObjectMember.MemberState.CHANGED || mxobj.isNew()) {
                    DravivoHashString memberHS = (DravivoHashString) member;
                    objectMemberValue = memberHS.getUnhashedValue(context);
                } else {
                    continue;
                }
            }
            
            // The match is on the exact class, so a subclass of a validation type matches none of
            // these branches and counts as passed.
            if (dataValidation.getClass().equals(RequiredValidation.class)) {
                // Whitespace-only text counts as empty: "  " fails and "a " passes. Values that
                // are not strings are judged by their toString.
                if (objectMemberValue == null || objectMemberValue.toString().trim().isEmpty()) {
                    invalidAttribute = true;
                }
            }
            else if (dataValidation.getClass().equals(EqualsToValidation.class)) {
                // Null values are left to a required rule; the equals-to, length, range and regex
                // rules all skip null.
                if (objectMemberValue == null) continue;
                
                // Get the value that need to be compared
                EqualsToValidation equalsToValidation = (EqualsToValidation) dataValidation;
                Object equalsToValue = "";
                if (equalsToValidation.useValue()) {
                    equalsToValue = equalsToValidation.getEqualsToValue();
                } else {
                    // The configured path is reduced to its attribute name, and that attribute is
                    // read from the same object being validated.
                    String comparedAttribute = Paths.getAttributeName(equalsToValidation.getEqualsToAttributeAsString());
                    equalsToValue = mxobj.getValue(context, comparedAttribute);
                }
                // Checks whether objectMemberValue does not equal equalsToValue
                if (!this.isEqual(objectMemberValue, equalsToValue, attribute.getType())) {
                    invalidAttribute = true;
                }
            }
            else if (dataValidation.getClass().equals(LengthValidation.class)) {
                LengthValidation lengthValidation = (LengthValidation) dataValidation;
                if (objectMemberValue == null) continue;
                if (!this.withinMaxLength(attribute.getType(), objectMemberValue, lengthValidation.getMaxLength())) {
                    invalidAttribute = true;
                }
            }
            else if (dataValidation.getClass().equals(RangeValidation.class)) {
                if (objectMemberValue == null) continue;
                RangeValidation rangeValidation = (RangeValidation) dataValidation;
                ModelRangeType rangeType = rangeValidation.getRangeType();
                PrimitiveType attributePrimitiveType = attribute.getType();
                // These empty-string defaults stay only for the unused bound: GREATERTHANOREQUALTO
                // never reads theMaxValue, and SMALLERTHANOREQUALTO never reads theMinValue.
                Object theMinValue = "";
                Object theMaxValue = "";
                
                // Get the min & max value for the range validation
                if (rangeType == ModelRangeType.GREATERTHANOREQUALTO || rangeType == ModelRangeType.BETWEEN) {
                    if (rangeValidation.useMinValue()) {
                        // min is static value
                        theMinValue = rangeValidation.getMinValue();
                    } else {
                        // min is guided by an attribute
                        String minAttribute = Paths.getAttributeName(rangeValidation.getMinAttributeAsString());
                        // If an attribute-guided bound is null, the range helpers return false, so
                        // the rule fails.
                        theMinValue = mxobj.getValue(context, minAttribute);
                    }
                }
                if (rangeType == ModelRangeType.SMALLERTHANOREQUALTO || rangeType == ModelRangeType.BETWEEN) {
                    if (rangeValidation.useMaxValue()) {
                        // max is static value
                        theMaxValue = rangeValidation.getMaxValue();
                    } else {
                        // max is guided by an attribute
                        String maxAttribute = (new AttributePath(rangeValidation.getMaxAttributeAsString())).getAttributeName();
                        theMaxValue = mxobj.getValue(context, maxAttribute);
                    }
                }
                
                // A range type other than these three matches no case, and the rule counts as
                // passed.
                switch (rangeType) {
                case GREATERTHANOREQUALTO:
                    if (!this.isGreaterThan(objectMemberValue, theMinValue, attributePrimitiveType)) {
                        invalidAttribute = true;
                    }
                    break;
                case SMALLERTHANOREQUALTO:
                    if (!this.isSmallerThan(objectMemberValue, theMaxValue, attributePrimitiveType)) {
                        invalidAttribute = true;
                    }
                    break;
                case BETWEEN:
                    if (!this.isInBetween(objectMemberValue, theMinValue, theMaxValue, attributePrimitiveType)) {
                        invalidAttribute = true;
                    }
                    break;
                }
            }
            else if (dataValidation.getClass().equals(RegExValidation.class)) {
                RegExValidation regExValidation = (RegExValidation) dataValidation;
                if (objectMemberValue == null) continue;
                
                // Call the regex validation to compare the value
                if (!this.matchesPattern(String.valueOf(objectMemberValue), regExValidation.getRegexExpression())) {
                    invalidAttribute = true;
                }
            }
            
            if (invalidAttribute) {
                if (errorMessages == null) errorMessages = new ArrayList<String>();
                // Each failure adds one message, looked up through the rule's i18n key in the
                // caller's context.
                errorMessages.add(component.core().getInternationalizedString(context, dataValidation.getI18NMessageKey()));
            }
        }
        
        if (errorMessages != null) {
            // Two failures give a message like "msgA; msgB".
            throw new DataValidationRuntimeException(StringUtils.join(errorMessages.toArray(), "; "));
        }
    }
    
    /**
     * Check if objectMemberValue equals equalsToValue
     */
    private boolean isEqual(Object objectMemberValue, Object equalsToValue, PrimitiveType objectPrimitiveType) {
        boolean equal = false;
        
        // --- Determine the compare object type ---
        if (objectPrimitiveType == PrimitiveType.Currency || objectPrimitiveType == PrimitiveType.Float) { // if member is of type Decimal
            try{
                // The compare value is parsed from its string form, so a fixed "1.5" works as well
                // as a numeric attribute. Values less than 1e-7 apart count as equal, so
                // 0.30000000000000004 equals 0.3.
                double quotedDecimalValue = Double.parseDouble(String.valueOf(equalsToValue));
                // compare whether the objectMemberValue equals equalsToValue within a small tolerance
                equal = Math.abs(quotedDecimalValue - ((Number) objectMemberValue).doubleValue()) < 0.0000001;
            } catch (NumberFormatException ex) {
                // An unparsable compare value makes the rule pass. This includes a null attribute,
                // since String.valueOf turns it into "null".
                return true; // bypass
            }
        } else if (objectPrimitiveType == PrimitiveType.AutoNumber || objectPrimitiveType == PrimitiveType.Integer || objectPrimitiveType == PrimitiveType.Long) { // if member is of type Integer or AutoNumber
            try {
                long intValue = ((Number) objectMemberValue).longValue();
                // Long.parseLong rejects decimals, so a compare value of "5.0" throws and the rule
                // passes.
                equal = Long.parseLong(String.valueOf(equalsToValue)) == intValue;
            } catch (NumberFormatException ex) {
                return true; // bypass
            }
        } else if (objectPrimitiveType == PrimitiveType.DateTime) { // if member type is DateTime
            try {
                Date dateValue = (Date) objectMemberValue;
                // A Date compare value is used as it is; anything else is parsed with
                // DataType.parseDate. A CoreRuntimeException in this block makes the rule pass.
                Date quotedDateValue = (equalsToValue instanceof Date) ? (Date) equalsToValue : DataType.parseDate(String.valueOf(equalsToValue));
                // see if equalsToValue is the same as objectMemberValue
                equal = quotedDateValue.getTime() == dateValue.getTime();
            } catch (CoreRuntimeException e) {
               return true; // bypass
            }
        } else if (objectPrimitiveType == PrimitiveType.Boolean) {
            try {
                boolean objectValue = (Boolean) objectMemberValue;
                // Boolean.parseBoolean gives true only for "true", ignoring case, so any other
                // text compares as false.
                boolean quotedBooleanValue = Boolean.parseBoolean(String.valueOf(equalsToValue));
                equal = objectValue == quotedBooleanValue;
                
            } catch (CoreRuntimeException e) {
                return true; // bypass
            }
        } else { // if member is of type String or HashString
            // This is plain equals, so a String compare value must match exactly, including case.
            equal = objectMemberValue.equals(equalsToValue);
        }
        
        return equal;
    }

    private static boolean withinMaxLength(PrimitiveType type, Object objectMemberValue, int maxLength) {
        String stringValue = "";
        if (type == PrimitiveType.Currency || type == PrimitiveType.Float) {
            // Decimals are measured by their plain digits. new BigDecimal(0.1) alone has over 50
            // digits, but rounding to 15 significant digits and stripping zeros gives "0.1"
            // (length 3). toPlainString turns 1000.0 into "1000", not "1E+3".
            stringValue =  (objectMemberValue != null)
                    ? new BigDecimal(((Number) objectMemberValue).doubleValue())
                            .round(new MathContext(15))
                            .stripTrailingZeros()
                            .toPlainString()
                    : "";
        } else {
            // Other types are measured by their String.valueOf text; the integer -12345 has length
            // 6, with the sign counted.
            stringValue =  String.valueOf(objectMemberValue);
        }
        
        // The maximum is inclusive: with maxLength 5, "abcde" passes and "abcdef" fails.
        return (stringValue.length() <= maxLength);
    }

    private boolean matchesPattern(String objectMemberValue, String regexPattern) {
        return Pattern.matches(regexPattern, objectMemberValue);
    }

    /**
     * Check if objectMemberValue is in between minValue and maxValue
     */
    private boolean isInBetween(Object objectMemberValue, Object minValue, Object maxValue, PrimitiveType objectPrimitiveType) {
        boolean inBetweenRange = true;
        // A missing bound fails the rule outright, before any parsing.
        if (minValue == null || maxValue == null) return false;
        
        // --- Determine the compare object type ---
        if (objectPrimitiveType == PrimitiveType.AutoNumber 
                || objectPrimitiveType == PrimitiveType.Integer
                || objectPrimitiveType == PrimitiveType.Long) { // if member type is Integer or AutoNumber
            try{
                long objectValue = ((Number) objectMemberValue).longValue();
                // Each bound may be a fixed string or an attribute value; both are parsed from
                // their string form. Both ends are inclusive, so 1 and 10 both pass the range 1 to
                // 10.
                long minimumRangeValue = Long.parseLong(String.valueOf(minValue));
                long maximumRangeValue = Long.parseLong(String.valueOf(maxValue));
                // see if objectMemberValue lies between minValue and maxValue
                inBetweenRange = (objectValue >= minimumRangeValue) && (objectValue <= maximumRangeValue);
            } catch (NumberFormatException ex) {
                // A bound that is not a whole number, such as "2.5", makes the rule pass.
                return true; // bypass
            }
        } else if (objectPrimitiveType == PrimitiveType.Float
                || objectPrimitiveType == PrimitiveType.Currency) { // if member type is Decimal
            try {
                double objectValue = ((Number) objectMemberValue).doubleValue();
                double minValueDecimal = Double.parseDouble(String.valueOf(minValue));
                double maxValueDecimal = Double.parseDouble(String.valueOf(maxValue));
                // see if objectMemberValue lies between minValue and maxValue
                inBetweenRange = (objectValue >= minValueDecimal) && (objectValue <= maxValueDecimal);
            } catch(NumberFormatException ex) {
                return true; // bypass
            }
        } else if (objectPrimitiveType == PrimitiveType.DateTime) { // if member type is DateTime
            try {
                Date dateValue = (Date) objectMemberValue;
                // Each bound is either used as a Date or parsed with DataType.parseDate, and the
                // comparison is made to the millisecond.
                Date quotedMinimumDateValue = (minValue instanceof Date) ? (Date) minValue : DataType.parseDate(String.valueOf(minValue));
                Date quotedMaximumDateValue = (maxValue instanceof Date) ? (Date) maxValue : DataType.parseDate(String.valueOf(maxValue));
                // see if objectMemberValue lies between minValue and maxValue
                inBetweenRange = (dateValue.getTime() >= quotedMinimumDateValue.getTime()) && (dateValue.getTime() <= quotedMaximumDateValue.getTime());
            } catch (CoreRuntimeException e){
                return true; // bypass
            }
        } else if (objectPrimitiveType == PrimitiveType.String) { // if member type is String
            String valueString = (String) objectMemberValue;
            String minimumString = (String) minValue;
            String maximumString = (String) maxValue;
            // see if objectMemberValue lies between minValue and maxValue
            inBetweenRange = valueString.compareTo(minimumString) >= 0
                    && valueString.compareTo(maximumString) <= 0;
        }
        // Types outside the listed ones, Boolean included, keep the initial true and pass.
        return inBetweenRange;
    }
    
    /**
     * Check if objectMemberValue >= minValue
     */
    private boolean isGreaterThan(Object objectMemberValue, Object minValue, PrimitiveType objectPrimitiveType) {
        boolean moreThanMinimumValue = true;
        // A missing minimum fails the rule. The comparison is inclusive, so 5 passes against a
        // minimum of "5".
        if (minValue == null) return false;
        
        // --- Determine the compare object type ---
        if (   objectPrimitiveType == PrimitiveType.AutoNumber
                || objectPrimitiveType == PrimitiveType.Long
                || objectPrimitiveType == PrimitiveType.Integer) { // if member type is Integer or AutoNumber
            try {
                long intValue = ((Number) objectMemberValue).longValue();
                long quotedIntValue = Long.parseLong(String.valueOf(minValue));
                // see if objectMemberValue >= minValue
                moreThanMinimumValue = (intValue >= quotedIntValue);
            } catch (NumberFormatException ex) {
                // An unparsable minimum makes the rule pass, not fail.
                return true;  // bypass
            }
        } else if (objectPrimitiveType == PrimitiveType.Float
                       || objectPrimitiveType == PrimitiveType.Currency) { // if member type is Decimal
            try{
                double decimalValue = ((Number) objectMemberValue).doubleValue();
                // Parsed from text, so a Long attribute used as the minimum works here as well.
                Double quotedDecimalValue = Double.valueOf(Double.parseDouble(String.valueOf(minValue)));
                // see if objectMemberValue >= minValue
                moreThanMinimumValue = (decimalValue >= quotedDecimalValue);
            } catch(NumberFormatException ex) {
                return true; // bypass
            }
        } else if (objectPrimitiveType == PrimitiveType.DateTime) { // if member type is DateTime
            try {
                Date dateValue = (Date) objectMemberValue;
                Date quotedDateValue = (minValue instanceof Date)
                        ? (Date) minValue 
                        : DataType.parseDate(String.valueOf(minValue));
                // see if objectMemberValue >= minValue
                moreThanMinimumValue = dateValue.getTime() >= quotedDateValue.getTime();
            } catch (CoreRuntimeException e) {
                return true; // bypass
            }
        } else if (objectPrimitiveType == PrimitiveType.String) { // if member type is String
            String objectValue = (String) objectMemberValue;
            String quotedString = (String) minValue;
            // see if objectMemberValue >= minValue
            moreThanMinimumValue = objectValue.compareTo(quotedString) >= 0;
            
        }
        return moreThanMinimumValue;
    }
    
    /**
     * Check if objectMemberValue <= maxValue
     */
    private boolean isSmallerThan(Object objectMemberValue, Object maxValue, PrimitiveType objectPrimitiveType) {
        boolean lessThanMaximumValue = true;
        // A missing maximum fails the rule. The comparison is inclusive, so a value equal to the
        // maximum passes.
        if (maxValue == null) return false;
        if (objectPrimitiveType == PrimitiveType.AutoNumber
                || objectPrimitiveType == PrimitiveType.Long
                || objectPrimitiveType == PrimitiveType.Integer) { // if member is of type Integer or AutoNumber
            try {
                long intValue = ((Number) objectMemberValue).longValue();
                long quotedIntValue = Long.parseLong(String.valueOf(maxValue));
                // see if objectMemberValue <= maxValue
                lessThanMaximumValue = intValue <= quotedIntValue;
            } catch (NumberFormatException ex) {
                // An unparsable maximum such as "abc" makes the rule pass.
                return true; // bypass
            }
        } else if (objectPrimitiveType == PrimitiveType.Float
                || objectPrimitiveType == PrimitiveType.Currency) { // if member is of Type Currency or Float
            try {
                double decimalValue = ((Number) objectMemberValue).doubleValue();
                double quotedDecimalValue = Double.parseDouble(String.valueOf(maxValue));
                // see if objectMemberValue <= maxValue
                lessThanMaximumValue = (decimalValue <= quotedDecimalValue); 
            } catch(NumberFormatException ex) {
                return true; // bypass
            }
        } else if (objectPrimitiveType == PrimitiveType.DateTime) { // if member type is DateTime
            try {
                Date dateValue = (Date) objectMemberValue;
                Date quotedDateValue = (maxValue instanceof Date) 
                        ? (Date) maxValue 
                        : DataType.parseDate(String.valueOf(maxValue));
                // see if objectMemberValue <= maxValue
                lessThanMaximumValue = dateValue.getTime() <= quotedDateValue.getTime();
            } catch (CoreRuntimeException e) {
                return true; // bypass
            }
        } else if (objectPrimitiveType == PrimitiveType.String) { // if member type is String
            String objectValue = (String) objectMemberValue;
            String quotedString = (String) maxValue;
            // see if objectMemberValue <= quotedString
            lessThanMaximumValue = objectValue.compareTo(quotedString) <= 0;
        }
        // Types outside the listed ones keep the initial true and pass.
        return lessThanMaximumValue;
    }

}
