/*
 * Models an aggregate call such as SUM or COUNT over one inner expression, with optional DISTINCT,
 * a leading operator and an alias, and renders it as text like "SUM(DISTINCT x) AS total". Its
 * result type comes from the aggregate kind or from the inner expression. The columns it reports
 * come either from the inner expression or from a set fixed by setReferencedColumns. Copies made
 * by copy, clone or copyExpression are field-by-field clones, so the inner expression and any
 * referenced-column set stay shared with the original.
 */
package com.dravivo;

import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive.PrimitiveType;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

@SuppressWarnings("deprecation")
public class AggregateExpression implements Expression, Cloneable
{
  public enum AggregateType
  {
    SUM, MAX, MIN, AVG, COUNT;

    /**
     * Matches regardless of case by upper-casing with the English locale, so "avg" gives AVG;
     * valueOf throws IllegalArgumentException for a name that matches no constant.
     */
    public static AggregateType fromString(String name)
    {
      return valueOf(name.toUpperCase(Locale.ENGLISH));
    }

    @Override
    public String toString()
    {
      final String typeName;

      if (this == AVG)
      {
        typeName = "AVG";
      }
      else if (this == COUNT)
      {
        typeName = "COUNT";
      }
      else if (this == MAX)
      {
        typeName = "MAX";
      }
      else if (this == MIN)
      {
        typeName = "MIN";
      }
      else if (this == SUM)
      {
        typeName = "SUM";
      }
      else
      {
        typeName = "";
      }

      return typeName;
    }

    /**
     * Writes the kind as the type attribute of a new function element, e.g. type="MAX"; the
     * element is created by the document but not appended anywhere.
     */
    public Element toXmlElement(Document doc)
    {
      Element elem = doc.createElement("function");
      elem.setAttribute("type", toString());
      return elem;
    }
  }

  private boolean distinct;
  private AggregateType type;
  private Expression expression;
  private String alias;
  private Operator modifier;
  /**
   * When non-null, this set replaces the inner expression's members in getMembers.
   */
  private Set<AssociationReference> referencedColumns;

  public AggregateExpression(AggregateType type, Expression expr)
  {
    this.type = type;
    this.expression = expr;
  }

  public Expression getExpression()
  {
    return expression;
  }

  public void setExpression(Expression expr)
  {
    expression = expr;
  }

  public AggregateType getType()
  {
    return type;
  }

  public void setType(AggregateType type)
  {
    this.type = type;
  }

  public final boolean isDistinct()
  {
    return distinct;
  }

  public final void setDistinct(boolean distinct)
  {
    this.distinct = distinct;
  }

  /* Expression implementation */

  @Override
  public String getAlias()
  {
    return alias;
  }

  @Override
  public String getName()
  {
    return alias;
  }

  @Override
  public Operator getOperator()
  {
    return modifier;
  }

  @Override
  public void setAlias(String alias)
  {
    this.alias = alias;
  }

  @Override
  public void setOperator(Operator opt)
  {
    modifier = opt;
  }

  @Override
  public PrimitiveType getPrimitiveType()
  {
    // COUNT yields Long whatever it counts, while SUM, MAX, MIN and AVG report the inner
    // expression's type, so AVG over an Integer column reports Integer; with no inner expression
    // the result is null.
    if (AggregateType.COUNT.equals(type))
    {
      return PrimitiveType.Long;
    }
    else if (expression != null)
    {
      return expression.getPrimitiveType();
    }
    else
    {
      return null;
    }
  }

  /* Object overrides */

  @Override
  public String toString()
  {
    StringBuilder result = new StringBuilder();
    if (modifier != null)
    {
      result.append(modifier);
      result.append(' ');
    }

    result.append(type);
    result.append('(');

    if (distinct)
    {
      result.append("DISTINCT ");
    }

    result.append(expression);
    result.append(')');

    if (getAlias() != null && !getAlias().equals(""))
    { // only print the alias when it's an actual alias
      result.append(" AS ");
      result.append(getAlias());
    }

    return result.toString();
  }

  /**
   * A new object with the same fields, so clone and copyExpression can be changed without changing
   * the original; the expression itself is shared.
   */
  public AggregateExpression copy()
  {
    // super.clone copies every field, so the clone shares the inner expression and the
    // referencedColumns set; the class is Cloneable, so the catch is not reached in practice.
    try
    {
      return (AggregateExpression) super.clone();
    }
    catch (CloneNotSupportedException e)
    {
      throw new InternalError(e.getLocalizedMessage());
    }
  }

  @Override
  public Set<AssociationReference> getMembers()
  {
    // Explicit columns take precedence; otherwise the inner expression is asked, so it must be
    // non-null on this path.
    if (referencedColumns != null)
    {
      return referencedColumns;
    }
    else
    {
      return expression.getMembers();
    }
  }

  /**
   * A null array leaves any earlier set in place; duplicates collapse because the columns go into
   * a HashSet.
   */
  public void setReferencedColumns(AssociationReference... aReferencedColumns)
  {
    if (aReferencedColumns != null)
    {
      referencedColumns = new HashSet<>(aReferencedColumns.length);
      for (AssociationReference memberRef : aReferencedColumns)
      {
        referencedColumns.add(memberRef);
      }
    }
  }

  /**
   * Replaces any explicit set with EMPTY_MEMBERS, so getMembers reports that set instead of asking
   * the inner expression.
   */
  public void resetReferencedColumns()
  {
    referencedColumns = EMPTY_MEMBERS;
  }

  /* Clone implementation */

  @Override
  public Object clone() throws CloneNotSupportedException
  {
    return copy();
  }

  public Expression copyExpression()
  {
    return copy();
  }
}
