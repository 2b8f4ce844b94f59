package com.dravivo;

import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;

import java.util.Date;

/**
 * Value that substitutes a parameter for an actual value. The name of the
 * parameter is optional.
 * 
 */
public class ObjectValue extends Literal {
  private String name;
  private Object value;
  
  private static final String PLACEHOLDER = "?";
  
  /**
   * Shared placeholder; every mutator below throws on it, so the instance is never changed.
   */
  private static final ObjectValue READ_ONLY_INSTANCE = new ObjectValue(true);
  
  private boolean readOnly = false;

  /**
   * Creates a value expression.
   */
  public ObjectValue() {
    super();
  }

  private ObjectValue(boolean readOnly) {
    super();
    this.readOnly = readOnly;
  }

  /**
   * Creates a value expression with a named value.
   * 
   * @param name
   *          the name for this value
   */
  public ObjectValue(String name) {
    super();
    this.name = name;
  }
  
  public static ObjectValue getReadOnlyInstance() {
    return READ_ONLY_INSTANCE;
  }
  
  public static ObjectValue ofValue(Object value) {
    ObjectValue valueLiteral = new ObjectValue();
    valueLiteral.setValue(value);
    return valueLiteral;
  }

  /**
   * @return the value
   */
  public Object getValue() {
    return value;
  }

  /**
   * @param value
   *          the value to set
   */
  public void setValue(Object value) {
    // Guards the shared instance from being rebound.
    if (readOnly) throw new UnsupportedOperationException("Read-only");
    this.value = value;
  }

  /**
   * Binds this value.
   * 
   * @param alias
   *          the alias to bind to
   */
  @Override
  public void setAlias(String alias) {
    if (readOnly) throw new UnsupportedOperationException("Read-only");
    super.setAlias(alias);
  }

  /**
   * @param operator
   *          the operator to set
   */
  @Override
  public void setOperator(Operator operator) {
    if (readOnly) throw new UnsupportedOperationException("Read-only");
    super.setOperator(operator);
  }

  /**
   * @see com.dravivo.Expression#equals(java.lang.Object)
   */
  @Override
  public boolean equals(Object obj) {
    // Value and name are not compared, so any two value literals equal as far as the superclass
    // decides.
    return (obj instanceof ObjectValue) && super.equals(obj);
  }

  /**
   * @see com.dravivo.Literal#appendTo(java.lang.StringBuilder)
   */
  @Override
  public void appendTo(StringBuilder stringbuilder) {
    // Always renders as "?", whatever value or name is bound; the value travels separately.
    stringbuilder.append(PLACEHOLDER);
  }

  @Override
  public String getText() {
    final StringBuilder result = new StringBuilder();
    appendTo(result);
    return result.toString();
  }

  /**
   * @return a copy of this expression
   */
  @Override
  public ObjectValue copy() {
    // The read-only shared instance is returned as is; mutable ones get a new object whose value
    // object is shared.
    if (readOnly) return this;
    ObjectValue result = new ObjectValue();
    result.name = this.name;
    result.value = this.value;
    result.readOnly = this.readOnly;
    copyTo(result);
    return result;
  }

  @Override
  public IMetaPrimitive.PrimitiveType getPrimitiveType() {
    // Only the listed boxed types map to a primitive type; null or any other class yields null.
    // Short and Byte are not mapped.
    if (value!=null) {
      if(value instanceof String){
        return IMetaPrimitive.PrimitiveType.String;
      } else if(value instanceof Integer){
        return IMetaPrimitive.PrimitiveType.Integer;
      }else if(value instanceof Long){
        return IMetaPrimitive.PrimitiveType.Long;
      }else if(value instanceof Float || value instanceof Double){
        return IMetaPrimitive.PrimitiveType.Float;
      }else if(value instanceof Date){
        return IMetaPrimitive.PrimitiveType.DateTime;
      }
      else if(value instanceof Boolean){
        return IMetaPrimitive.PrimitiveType.Boolean;
      }
    }
    return null;
  }

  /**
   * @return the parameter name
   */
  public final String getParameterName() {
    return name;
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    return copy();
  }
}
