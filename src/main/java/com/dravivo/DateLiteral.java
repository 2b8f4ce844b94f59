package com.dravivo;

import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;

import java.util.Calendar;

/**
 * Date constant.
 */
public class DateLiteral extends Literal {
  
  private java.util.Date date;
  
  /**
   * Default constructor.
   */
  public DateLiteral() {
    super();
  }

  /**
   * Constructs a DateLiteral
   * @param date
   */
  public DateLiteral(Calendar date) {
    super();
    // Keeps only the instant; later changes to the Calendar do not reach this literal, and a null
    // Calendar throws.
    this.date = date.getTime();
  }

  /**
   * Constructs a DateLiteral
   * @param date
   */
  public DateLiteral(java.util.Date date) {
    super();
    this.date = date;
  }


  /**
   * @return the date
   */
  public java.util.Date getDate() {
    return date;
  }

  /**
   * @param date the date to set
   */
  public void setDate(java.util.Date date) {
    this.date = date;
  }
  
  /**
   * @param date the date to set
   */
  public void setDate(Calendar date) {
    this.date = date.getTime();
  }
  /**
   * @see com.dravivo.Expression#equals(java.lang.Object)
   */
  @Override
  public boolean equals(Object obj) {
    // Starts from the superclass result; a different date turns it false.
    boolean equals = super.equals(obj);
    if (obj instanceof DateLiteral) {
      DateLiteral other = (DateLiteral) obj;
      // Throws NullPointerException when this literal's date is null; a null date on the other
      // side just compares unequal.
      if(!this.getDate().equals(other.getDate())) {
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
    // Appends Date.toString(), which depends on the default time zone and is not a quoted query
    // constant.
    stringbuilder.append(this.getDate());
  }
  
  @Override
  public String getText() {
    return String.valueOf(this.getDate());
  }

  /**
   * @return a copy of this expression
   */
  @Override
  public DateLiteral copy() {
    DateLiteral result = new DateLiteral();
    // The Date object is shared with the copy, so mutating it through getDate() affects both
    // literals.
    result.date = this.date;
    copyTo(result);
    return result;
  }

  @Override
  public IMetaPrimitive.PrimitiveType getPrimitiveType() {
    return IMetaPrimitive.PrimitiveType.DateTime;
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    return copy();
  }
}
