package com.dravivo;

import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;

/**
 * Float or double value, for use as a literal.
 */
public class FloatValue extends Literal {
  private double value;

  private IMetaPrimitive.PrimitiveType type;

  
  /**
   * Default constructor.
   */
  public FloatValue() {
    super();
  }
  
  /**
   * Constructs the expression with initial value.
   */
  public FloatValue(double value) {
    super();
    this.value = value;
  }

  /**
   * @return the value
   */
  public double getValue() {
    return value;
  }

  /**
   * @param value the value to set
   */
  public void setValue(double value) {
    this.value = value;
  }

  /**
   * @see com.dravivo.Expression#equals(java.lang.Object)
   */
  @Override
  public boolean equals(Object obj) {
    // The superclass result is kept; a differing value turns it false.
    boolean equals = super.equals(obj);
    if (obj instanceof FloatValue) {
      FloatValue otherFloat = (FloatValue) obj;
      // Values within 1e-9 of each other count as equal, e.g. 0.1+0.2 and 0.3. NaN never matches,
      // since the difference is NaN.
      if(!((Math.abs(this.getValue() - otherFloat.getValue())) < 0.000000001d)) {
         equals = false;
      }
    }
    return equals;
  }

  /**
   * @see com.dravivo.Literal#appendTo(java.lang.StringBuilder)
   */
  @Override
  public void appendTo(StringBuilder stringbuilder) {
    stringbuilder.append(getValue());
  }

  @Override
  public String getText() {
    return String.valueOf(this.getValue());
  }

  /**
   * @return a copy of this expression
   */
  @Override
  public FloatValue copy() {
    FloatValue result = new FloatValue();
    // The type override set through setType is carried into the copy along with the value.
    result.value = this.value;
    result.type = this.type;
    copyTo(result);
    return result;
  }

  @Override
  public IMetaPrimitive.PrimitiveType getPrimitiveType() {
    // Without an explicit type the literal reports Float.
    if(type==null){
      return IMetaPrimitive.PrimitiveType.Float;
    }
    return type;
  }

  public final void setType(IMetaPrimitive.PrimitiveType type) {
    this.type = type;
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    return copy();
  }
  
}
