/*
 * Records the sequence behind an auto-number attribute: the attribute it belongs to, its name, a
 * fixed start value, and a nullable current value that callers may update. TableBuilder copies
 * these values into a column Sequence, and describe prints them for logging.
 */
package com.dravivo;

public class AttributeSequence {

    private final Attribute attribute;
    private String          name;
    private final long           startValue;
    /**
     * Boxed so that it can be null, which is what the three-argument constructor passes.
     */
    private Long         currentValue;

    public AttributeSequence(Attribute attribute, String name, long startValue) {
        this(attribute, name, startValue, null);
    }

    public AttributeSequence(Attribute attribute, String name, long startValue, Long currentValue) {
        this.attribute = attribute;
        this.name = name;
        this.startValue = startValue;
        this.currentValue = currentValue;
    }

    public Attribute getAttribute() {
        return attribute;
    }

    public String getName() {
        return name;
    }

    public long getStartValue() {
        return startValue;
    }

    public Long getCurrentValue() {
        return currentValue;
    }

    public void setCurrentValue(Long currentValue) {
        this.currentValue = currentValue;
    }

    @Override
    public String toString() {
        return describe(0);
    }

    public String describe(int indent) {
        StringBuilder builder = new StringBuilder();
        SqlWhitespace.appendIndent(builder, indent).append("ATTRIBUTESEQUENCE");

        indent += 1;

        SqlWhitespace.appendNewlineAndIndent(builder, indent).append("name: ").append(getName());
        SqlWhitespace.appendNewlineAndIndent(builder, indent).append("start value: ").append(getStartValue());
        // A null current value prints as "null".
        SqlWhitespace.appendNewlineAndIndent(builder, indent).append("current value: ").append(getCurrentValue());

        return builder.toString();
    }
}
