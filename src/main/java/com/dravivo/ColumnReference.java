package com.dravivo;

import com.dravivo.systemwideinterfaces.core.meta.IMetaAssociation;
import com.dravivo.systemwideinterfaces.core.meta.IMetaObject;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;

/**
 * Database column reference
 */
public class ColumnReference {

  private IMetaPrimitive primitive;
  private IMetaAssociation association;
  private String name;
  private IMetaObject owner;

  /**
   * @param primitive The primitive that this column is based on
   */
  public ColumnReference(IMetaPrimitive primitive) {
    this.primitive = primitive;
  }
  

  /**
   * @param association The association that this column is based on
   */
  public ColumnReference(IMetaAssociation association) {
    this.association = association;
  }
  
  /**
   * @param owner The owner of this column (domain model item)
   * @param name The name of this column (model name)
   */
  public ColumnReference(IMetaObject owner, String name) {
    this.owner = owner;
    this.name = name;
  }


  /**
   * @return the primitive
   */
  public final IMetaPrimitive getPrimitive() {
    return this.primitive;
  }

  /**
   * @param primitive the primitive to set
   */
  public final void setPrimitive(IMetaPrimitive primitive) {
    this.primitive = primitive;
  }

  /**
   * @return The name of this column (model name)
   */
  public final String getName() {
    // The primitive wins over the association, and both over the explicit name, whichever
    // constructor was used.
    if (this.primitive != null) {
      return this.primitive.getName();
    }
    if (this.association != null) {
      return this.association.getName();
    }
    return this.name;
  }

  /**
   * @param name the name to set
   */
  public final void setName(String name) {
    this.name = name;
  }

  /**
   * @return The owner of this column (domain model item)
   */
  public final IMetaObject getOwner() {
    // Owner follows the same precedence as the name: primitive, then association parent, then the
    // explicit owner.
    if (this.primitive != null) {
      return this.primitive.getParent();
    }
    if (this.association != null) {
      return this.association.getParent();
    }
    return this.owner;
  }

  /**
   * @param owner the owner to set
   */
  public final void setOwner(IMetaObject owner) {
    this.owner = owner;
  }

  /**
   * @return the association
   */
  public final IMetaAssociation getAssociation() {
    return this.association;
  }

  /**
   * @param association the association to set
   */
  public final void setAssociation(IMetaAssociation association) {
    this.association = association;
  }
}
