/*
 * Converts a currency member's Double value to and from text. Parsing accepts a comma as the
 * decimal separator and rejects NaN and infinity; the same parser also turns the model's default
 * string into the initial value. Formatting rounds to 15 significant digits with the project's
 * decimal rounding mode and strips trailing zeros.
 */
package com.dravivo.core.objectmanagement.member;

import com.dravivo.core.objectmanagement.DravivoObjectMemberImpl;
import com.dravivo.core.objectmanagement.member.DravivoCurrency;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;
import com.dravivo.util.bigdecimal.BigDecimalFormatter;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

@SuppressWarnings("PMD.MissingStaticMethodInNonInstantiatableClass")
@Deprecated
public class DravivoCurrencyImpl extends DravivoObjectMemberImpl<Double> implements DravivoCurrency {

    private static final long serialVersionUID = -3656936505802019374L;
    private static final int FIFTEEN = 15;

    public DravivoCurrencyImpl(String memberName) {
        super(memberName);
    }

    public DravivoCurrencyImpl(String memberName, boolean virtual, String defaultValue) {
        super(memberName, virtual, defaultValue);
    }

    public DravivoCurrencyImpl(IMetaPrimitive metaPrimitive) {
        super(metaPrimitive);
    }

    @Override
    public Double getValueFromString(String stringValue) {
        if (stringValue == null || stringValue.isEmpty()) {
            return null;
        }

        // Every comma becomes a dot, so "12,5" parses as 12.5, while "1,000.5" becomes "1.000.5"
        // and Double.parseDouble throws NumberFormatException.
        if(stringValue.contains(",")) {
            stringValue = stringValue.replace(",", ".");
        }

        double val = Double.parseDouble(stringValue);

        // Double.parseDouble accepts "NaN" and "Infinity", so both are rejected here explicitly.
        if(Double.isNaN(val) || Double.isInfinite(val)) {
            throw new IllegalArgumentException("Float string value should not be NaN or infinite");
        }

        return Double.valueOf(val);
    }

    @Override
    public void parseInitialValueFromString(String defaultValueAsString) {
        setInitialValue(getValueFromString(defaultValueAsString));
    }

    @Override
    public String parseValueToString(IContext context) {

        Object value =  getValue(context);

        MathContext mathContext = new MathContext(FIFTEEN, getRoundingMode());

        // Going through value.toString() starts from the shortest decimal form of the double; with
        // HALF_UP, 0.30000000000000004 rounds to 0.300000000000000 and prints as "0.3". A null
        // value gives an empty string.
        String result = value != null ? BigDecimalFormatter.stripTrailingZeros(new BigDecimal(value.toString()).round(mathContext)).toPlainString() : "";
        return result;
    }

    protected RoundingMode getRoundingMode() {
        return getComponent().projectStore().getProjectSettings().getModelSettings().getDecimalRoundingMode();
    }

}
