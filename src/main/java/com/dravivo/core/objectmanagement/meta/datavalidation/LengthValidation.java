/*
 * Checks that a value's text form is no longer than maxLength characters, using the metadata's
 * primitive type so that decimals are printed in plain form before counting.
 */
package com.dravivo.core.objectmanagement.meta.datavalidation;

import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;
import com.dravivo.util.bigdecimal.BigDecimalFormatter;

import java.math.BigDecimal;

public class LengthValidation extends DataValidation {

    private int maxLength;

    public LengthValidation() {
        setType("Length");
    }

    public LengthValidation(String i18nMessage, int maxLength) {
        this();
        setI18NMessageKey(i18nMessage);
        this.maxLength = maxLength;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }


    @Override
    public boolean isValid(IContext context, final IDravivoObject object, final Object value) {
        // A null value fails rather than counting as length zero.
        if (value == null) {
            return false;
        }
        IMetaPrimitive.PrimitiveType type = getMetaPrimitive().getType();
        int max = getMaxLength();

        return withinMaxLength(type, value, max);
    }

    private static boolean withinMaxLength(IMetaPrimitive.PrimitiveType type, Object value, int maxLength) {
        String asString = asString(type, value);
        // The bound is inclusive: with maxLength 3, "abc" (length 3) passes and "abcd" fails.
        return asString.length() <= maxLength;
    }

    /**
     * Converts the value to a string. For most types, String.valueOf() will be enough, but decimals
     * need special treatment
     */
    private static String asString(IMetaPrimitive.PrimitiveType type, Object value) {
        if (value == null) {
            return "";
        }
        // The typed value only decides whether the decimal path is taken; for other types the
        // original value, not the converted one, is turned into text.
        Object typed = type.valueOf(value);
        if (typed instanceof BigDecimal) {
            BigDecimal asDecimal = (BigDecimal) typed;
            asDecimal = BigDecimalFormatter.stripTrailingZeros(asDecimal);
            // make sure that we never return scientific notation
            return asDecimal.toPlainString();
        }
        return String.valueOf(value);

    }

}
