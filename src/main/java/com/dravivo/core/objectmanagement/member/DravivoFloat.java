/*
 * Double member with the same parsing and printing as DravivoCurrency: a comma is accepted as
 * decimal point, empty text means null, and output is cut to fifteen significant digits.
 */
package com.dravivo.core.objectmanagement.member;

import com.dravivo.core.objectmanagement.DravivoObjectMemberImpl;
import com.dravivo.systemwideinterfaces.core.IContext;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

public class DravivoFloat extends DravivoObjectMemberImpl<Double> {
    private static final long serialVersionUID = -3493707669358880362L;
    private static final int FIFTEEN = 15;

    public DravivoFloat(String name) {
        super(name);
    }

    public DravivoFloat(String name, boolean isVirtual, String actionName) {
        super(name, isVirtual, actionName);
    }

    @Override
    public Double getValueFromString(String value) {
        if (value == null) {
            throw new IllegalArgumentException("Float string value should not be null");
        } else if (value.isEmpty()) {
            return null;
        }
        // Turns "3,25" into "3.25". Text with several commas gets several dots and fails in
        // parseDouble.
        if (value.contains(",")) {
            value = value.replace(",", ".");
        }
        double doubleValue = Double.parseDouble(value);
        // Rejects the "NaN" and "Infinity" spellings that parseDouble accepts.
        if (Double.isNaN(doubleValue) || Double.isInfinite(doubleValue)) {
            throw new IllegalArgumentException("Float string value should not be NaN or infinite");
        }
        return doubleValue;
    }

    @Override
    public void parseInitialValueFromString(String value) {
        // Unlike the base class, initial values may come from text; empty text gives null and so
        // NOT_SET.
        setInitialValue(getValueFromString(value));
    }

    @Override
    public String parseValueToString(IContext context) {
        Double floatValue = getValue(context);
        MathContext mathContext = new MathContext(FIFTEEN, this.getRoundingMode());
        // toPlainString avoids exponent notation, so 1.0E20 prints as 100000000000000000000. 1.0
        // prints as 1 once trailing zeros are stripped.
        return (floatValue != null) ? new BigDecimal(floatValue.toString()).round(mathContext).stripTrailingZeros().toPlainString() : "";
    }
    
    protected RoundingMode getRoundingMode() {
        return this.getComponent().projectStore().getProjectSettings().getDecimalRoundingMode();
    }

}
