/*
 * Double member that reads text with a comma or dot as decimal separator, and prints at most
 * fifteen significant digits using the project's rounding mode.
 */
package com.dravivo.core.objectmanagement.member;

import com.dravivo.core.objectmanagement.DravivoObjectMemberImpl;
import com.dravivo.systemwideinterfaces.core.IContext;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

/**
 * Internal representation of currencies, which are handled as doubles
 * 
 */
@Deprecated
public class DravivoCurrency extends DravivoObjectMemberImpl<Double> {
    private static final long serialVersionUID = -3656936505802019374L;
    /**
     * The number of significant digits kept when printing.
     */
    private static final int FIFTEEN = 15;

    public DravivoCurrency(String name) {
        super(name);
    }

    public DravivoCurrency(String name, boolean isVirtual, String actionName) {
        super(name, isVirtual, actionName);
    }

    @Override
    public Double getValueFromString(String value) {
        if (value == null) {
            throw new IllegalArgumentException("Currency string value should not be null");
        } else if (value.isEmpty()) {
            return null;
        }
        // Every comma becomes a dot, so "1,5" parses to 1.5. "1.000,5" becomes "1.000.5", and
        // parseDouble then throws NumberFormatException.
        if (value.contains(",")) {
            value = value.replace(",", ".");
        }
        double doubleValue = Double.parseDouble(value);
        // parseDouble accepts "NaN" and "Infinity", so they are rejected here explicitly.
        if (Double.isNaN(doubleValue) || Double.isInfinite(doubleValue)) {
            throw new IllegalArgumentException("Float string value should not be NaN or infinite");
        }
        return doubleValue;
    }

    @Override
    public void parseInitialValueFromString(String value) {
        // Empty text gives null, which setInitialValue records as NOT_SET.
        setInitialValue(getValueFromString(value));
    }

    @Override
    public String parseValueToString(IContext context) {
        Double floatValue = getValue(context);
        MathContext mathContext = new MathContext(FIFTEEN, this.getRoundingMode());
        // Double.toString text is rounded to 15 digits and trailing zeros are dropped. For
        // example, 0.1 + 0.2 prints as 0.30000000000000004, which becomes 0.3 under HALF_UP.
        return (floatValue != null) ? new BigDecimal(floatValue.toString()).round(mathContext).stripTrailingZeros().toPlainString() : "";
    }
    
    protected RoundingMode getRoundingMode() {
        // Read on each print, so a change to the project setting applies to later calls.
        return this.getComponent().projectStore().getProjectSettings().getDecimalRoundingMode();
    }
    
}
