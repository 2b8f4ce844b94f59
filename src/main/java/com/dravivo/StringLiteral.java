/*
 * Prints a string as a quoted literal, doubling every embedded single quote, or as NULL when the
 * value is null. getText reuses appendTo, and equals compares values null-safely on top of the
 * superclass check.
 */
package com.dravivo;

import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;

import java.util.Objects;

public class StringLiteral extends Literal {
  private String value = null;

  
  /**
   * Default constructor.
   */
  public StringLiteral() {
    super();
    // The default constructor gives an empty string, printed as '', while the other constructor
    // and setValue accept null.
    value = "";
  }
  
  /**
   * Constructs the expression with initial value
   */
  public StringLiteral(String value) {
    super();
    this.value = value;
  }
  
  
  /**
   * @return the value
   */
  public String getValue() {
    return value;
  }


  /**
   * @param value the value to set
   */
  public void setValue(String value) {
    this.value = value;
  }


  /**
   * @see com.dravivo.Expression#equals(java.lang.Object)
   */
  @Override
  public boolean equals(Object obj) {
    boolean equals = super.equals(obj);
    if(obj instanceof StringLiteral) {
      StringLiteral otherString = (StringLiteral) obj;
      if(!Objects.equals(this.getValue(), otherString.getValue())){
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
    // A null value prints as the bare keyword NULL, with no quotes.
    if (this.getValue() == null) {
      stringbuilder.append("NULL");
    } else {
    stringbuilder.append('\'');
    // Each single quote is doubled, so O'Brien is written as 'O''Brien'.
    stringbuilder.append(getValue().replace("'", "''"));
    stringbuilder.append('\'');
    }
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
  public StringLiteral copy() {
    StringLiteral result = new StringLiteral();
    // Strings are immutable, so sharing the value with the copy is enough.
    result.value = this.value;
    copyTo(result);
    return result;
  }
  @Override
  public IMetaPrimitive.PrimitiveType getPrimitiveType() {
    return IMetaPrimitive.PrimitiveType.String;
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    return copy();
  }

}
