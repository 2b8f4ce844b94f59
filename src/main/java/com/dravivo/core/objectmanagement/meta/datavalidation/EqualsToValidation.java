/*
 * Checks that a value equals either a configured literal or the value of another attribute on the
 * same object, comparing both sides after converting them with the metadata's primitive type.
 */
package com.dravivo.core.objectmanagement.meta.datavalidation;

import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;
import com.dravivo.util.paths.Paths;

import java.util.Objects;

public class EqualsToValidation extends DataValidation {

    private boolean useValue;
    private String equalsToValue;
    private String equalsToAttributeAsString;

    public EqualsToValidation() {
        setType("EqualsTo");
    }

    public String getEqualsToAttributeAsString() {
        return equalsToAttributeAsString;
    }

    public void setEqualsToAttributeAsString(String equalsToAttributeAsString) {
        this.equalsToAttributeAsString = equalsToAttributeAsString;
    }

    public String getEqualsToValue() {
        return equalsToValue;
    }

    public void setEqualsToValue(String equalsToValue) {
        this.equalsToValue = equalsToValue;
    }

    public boolean useValue() {
        return useValue;
    }

    public void setUseValue(boolean useValue) {
        this.useValue = useValue;
    }

    @Override
    public boolean isValid(IContext context, final IDravivoObject object, final Object value) {
        if (value == null) {
            // EqualsTo is about equality, and null cannot be equal to anything
            return false;
        }
        Object equalsToValue = determineValue(context, object);
        IMetaPrimitive.PrimitiveType type = getMetaPrimitive().getType();
        // Both sides pass through type.valueOf before Objects.equals, so a literal stored as a
        // String is compared in the typed form of the attribute's primitive type rather than as
        // raw text.
        return Objects.equals(type.valueOf(value), type.valueOf(equalsToValue));
    }

    private Object determineValue(IContext context, IDravivoObject object) {
        Object equalsToValue;
        // useValue picks the literal; otherwise Paths.getAttributeName extracts the other
        // attribute's name from the configured path string, and that attribute is read from the
        // validated object with the given context.
        if (useValue()) {
            equalsToValue = getEqualsToValue();
        } else {
            String equalsToAttributeName = Paths.getAttributeName(getEqualsToAttributeAsString());
            equalsToValue = object.getValue(context, equalsToAttributeName);
        }
        return equalsToValue;
    }

}
