package com.dravivo;

import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;

/**
 * A column in a query: a name of one part ("Name") or of a qualifier and a column ("t1.Name"),
 * with an optional alias, sign operator, modifier and the primitive it was mapped from.
 */
public class SelectColumn extends ColumnSource implements Expression, Cloneable {
  private Expression.Operator operator;
  private IMetaPrimitive metaPrimitive;
  private String modifier;
  private boolean resolved;
  private boolean subMetaObjectName;

  public SelectColumn(String name) {
    super(name);
  }

  public SelectColumn(String name, String alias) {
    super(name, alias);
  }

  /** The kind of a column is the number of parts of its name: 1 plain, 2 qualified. */
  public int getKind() {
    return getColumnCount();
  }

  public String getIdentifier() {
    return getLastColumn();
  }

  /**
   * Replaces the column part of the name, keeping the qualifier: "t1.Name" with "*" gives "t1.*".
   */
  public void setIdentifier(String identifier) {
    String[] parts = getColumns();
    if (parts.length <= 1) {
      setName(identifier);
    } else {
      StringBuilder result = new StringBuilder();
      for (int i = 0; i < parts.length - 1; i++) {
        result.append(parts[i]).append('.');
      }
      setName(result.append(identifier).toString());
    }
  }

  /** @return the qualifier of a qualified name ("t1" of "t1.Name"), or null for a plain name */
  public String getSourceAlias() {
    return getColumnCount() > 1 ? getColumn(0) : null;
  }

  public IMetaPrimitive getMetaPrimitive() {
    return metaPrimitive;
  }

  public void setMetaPrimitive(IMetaPrimitive metaPrimitive) {
    this.metaPrimitive = metaPrimitive;
  }

  /** A modifier marks a column that is not a plain column path; null for a plain column. */
  public String getModifier() {
    return modifier;
  }

  public void setModifier(String modifier) {
    this.modifier = modifier;
  }

  public void clearModifiers() {
    this.modifier = null;
  }

  public boolean isResolved() {
    return resolved;
  }

  /** Marks the column as mapped to a database column, so it is not mapped again. */
  public void markResolved() {
    this.resolved = true;
  }

  public boolean isSubMetaObjectName() {
    return subMetaObjectName;
  }

  /** Marks the column as the object type column of a specialization. */
  public void markSubMetaObjectName() {
    this.subMetaObjectName = true;
  }

  @Override
  public IMetaPrimitive.PrimitiveType getPrimitiveType() {
    return metaPrimitive != null ? metaPrimitive.getType() : null;
  }

  @Override
  public Expression.Operator getOperator() {
    return operator;
  }

  @Override
  public void setOperator(Expression.Operator operator) {
    this.operator = operator;
  }

  /**
   * @return a copy of the same class; the copy has its own set of members
   */
  public SelectColumn copyColumn() {
    SelectColumn result = (SelectColumn) super.copyReference();
    if (getMembers() != null && getMembers() != Expression.EMPTY_MEMBERS) {
      result.setMembers(new java.util.HashSet<AssociationReference>(getMembers()));
    }
    return result;
  }

  public Expression copyExpression() {
    return copyColumn();
  }

  @Override
  public ColumnSource copyReference() {
    return copyColumn();
  }

  @Override
  public SelectColumn copy() {
    return copyColumn();
  }

  @Override
  public String toString() {
    String result = super.toString();
    return operator != null ? operator.toString() + result : result;
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    return copyColumn();
  }
}
