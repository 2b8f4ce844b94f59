package com.dravivo;

import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;

/**
 * Integer value, for use as a literal.
 */
public class LongValue extends Literal {
  private long value;

  private IMetaPrimitive.PrimitiveType type;

  
  /**
   * Default constructor.
   */
  public LongValue() {
    super();
  }
  
  /**
   * Constructs the expression with initial value.
   */
  public LongValue(long value) {
    super();
    this.value = value;
  }

  /**
   * @return the value
   */
  public long getValue() {
    return value;
  }

  /**
   * @param value the value to set
   */
  public void setValue(long value) {
    this.value = value;
  }

  /**
   * @see com.dravivo.Expression#equals(java.lang.Object)
   */
  @Override
  public boolean equals(Object obj) {
    boolean equals = super.equals(obj);
    if (obj instanceof LongValue) {
      LongValue otherLong = (LongValue) obj;
      // Exact comparison; the superclass result is kept and can only be turned false here.
      if(this.getValue() != otherLong.getValue()){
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
  public LongValue copy() {
    LongValue result = new LongValue();
    // The type override is copied, so the copy reports the same primitive type.
    result.value = this.value;
    result.type = this.type;
    copyTo(result);
    return result;
  }

  @Override
  public IMetaPrimitive.PrimitiveType getPrimitiveType() {
    if(type==null){
      return IMetaPrimitive.PrimitiveType.Long;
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
