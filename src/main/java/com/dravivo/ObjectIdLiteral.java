/*
 * Wraps an identifier as a literal whose text is the identifier's own toString. copy passes the
 * same identifier reference to the new literal, and equals compares the identifiers with null on
 * either side handled.
 */
package com.dravivo;

import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;

/**
 * Object identifier value, for use as a literal.
 */
public class ObjectIdLiteral extends Literal {
  private IDravivoIdentifier identifier;

  /**
   * Constructs this instance with an identifier
   * 
   * @param identifier
   */
  public ObjectIdLiteral(IDravivoIdentifier identifier) {
    this.identifier = identifier;
  }

  /**
   * @return the identifier
   */
  public IDravivoIdentifier getIdentifier() {
    return this.identifier;
  }

  /**
   * @return a copy of this expression
   */
  @Override
  public Literal copy() {
    ObjectIdLiteral result = new ObjectIdLiteral(this.identifier);
    copyTo(result);
    return result;
  }

  /**
   * @see com.dravivo.Literal#appendTo(java.lang.StringBuilder)
   */
  @Override
  protected void appendTo(StringBuilder stringbuilder) {
    // Requires a non-null identifier; getText below uses it the same way.
    stringbuilder.append(identifier.toString());
  }

  @Override
  public String getText() {
    return identifier.toString();
  }

  @Override
  public IMetaPrimitive.PrimitiveType getPrimitiveType() {
    return null;
  }

  @Override
  public boolean equals(Object obj) {
    // Both the type and the superclass check must pass before the identifiers are compared.
    if (!(obj instanceof ObjectIdLiteral) || !super.equals(obj)) return false;
    IDravivoIdentifier other = ((ObjectIdLiteral) obj).identifier;
    return identifier == null ? other == null : identifier.equals(other);
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    return copy();
  }
}
