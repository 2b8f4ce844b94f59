/*
 * Prints a literal as NULL. getInstance returns one shared instance, while the alias constructor
 * makes a separate one; copy returns the instance itself for both kinds.
 */
package com.dravivo;

import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;

public class NullLiteral extends Literal {
  
  private static final String NULL_TEXT = "NULL";
  private static final NullLiteral INSTANCE = new NullLiteral();
  
  private NullLiteral() {
    super();
  }
  
  public NullLiteral(String alias) {
    setAlias(alias);
  }
  
  public static NullLiteral getInstance() {
    return INSTANCE;
  }
  

  @Override
  public void appendTo(StringBuilder stringbuilder) {
    stringbuilder.append(NULL_TEXT);
  }
  
  @Override
  public String getText() {
    return NULL_TEXT;
  }
  
  @Override
  public NullLiteral copy() {
    // Null expression is immutable
    return this;
  }

  @Override
  public boolean equals(Object obj) {
    // Also requires a NullLiteral, so the check does not rely on the superclass alone.
    return (obj instanceof NullLiteral) && super.equals(obj);
  }

  @Override
  public IMetaPrimitive.PrimitiveType getPrimitiveType() {
    return null;
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    return copy();
  }

}
