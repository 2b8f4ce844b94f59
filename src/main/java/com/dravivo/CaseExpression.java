/*
 * Represents a CASE expression made of an optional operand, an ordered list of WHEN/THEN pairs and
 * an optional ELSE, together with an alias and a leading operator. It renders as SQL-like text and
 * infers its result type from the first usable THEN branch, or else from the ELSE. It also
 * collects the members of all its parts. Copies get their own clause list and clause objects but
 * share every contained expression.
 */
package com.dravivo;

import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive.PrimitiveType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@SuppressWarnings("deprecation")
public class CaseExpression implements Expression, Cloneable
{
  /**
   * Inner, non-static class, so each clause belongs to a CaseExpression instance; it pairs one
   * WHEN test with its THEN result.
   */
  public class WhenClause
  {
    private Expression when;
    private Expression then;

    public WhenClause(Expression when, Expression then)
    {
      this.when = when;
      this.then = then;
    }

    /**
     * @return the when
     */
    public Expression getWhen()
    {
      return when;
    }

    /**
     * @param when
     *          the when to set
     */
    public void setWhen(Expression when)
    {
      this.when = when;
    }

    /**
     * @return the then
     */
    public Expression getThen()
    {
      return then;
    }

    /**
     * @param then
     *          the then to set
     */
    public void setThen(Expression then)
    {
      this.then = then;
    }
  }

  private Expression operand;
  /**
   * Kept in insertion order, which is the order in which branches are rendered and checked for the
   * result type.
   */
  private List<WhenClause> whenClauses = new ArrayList<>();
  private Expression elseExpression;
  private String alias;
  private Operator modifier;

  public Expression getOperand()
  {
    return operand;
  }

  public void setOperand(Expression expr)
  {
    operand = expr;
  }

  public Expression getElseExpression()
  {
    return elseExpression;
  }

  public void setElseExpression(Expression expr)
  {
    elseExpression = expr;
  }

  /**
   * Returns the live list, so changes made through it alter this expression.
   */
  public List<WhenClause> getWhenClauses()
  {
    return whenClauses;
  }

  public void addWhenClause(Expression when, Expression then)
  {
    whenClauses.add(new WhenClause(when, then));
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
    this.modifier = opt;
  }

  @Override
  public PrimitiveType getPrimitiveType()
  {
    // The first THEN that is neither null nor a NullLiteral decides: for WHEN a THEN NULL WHEN b
    // THEN 5 the type is that of 5. Only when no THEN qualifies is the ELSE asked, and with no
    // ELSE the result is null.
    for (WhenClause w : whenClauses)
    {
      if (w.getThen() != null && !(w.getThen() instanceof NullLiteral))
      {
        return w.getThen().getPrimitiveType();
      }
    }
    if (elseExpression != null)
    {
      return elseExpression.getPrimitiveType();
    }
    return null;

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

    // E.g. operand x, one clause (1, 'a') and ELSE 'b' render as "CASE x WHEN 1 THEN 'a' ELSE 'b'
    // END"; a searched CASE simply has no operand part.
    result.append("CASE");

    if (getOperand() != null)
    {
      result.append(' ').append(getOperand());
    }
    for (WhenClause w : getWhenClauses())
    {
      result.append(" WHEN ").append(w.getWhen());
      result.append(" THEN ").append(w.getThen());
    }

    if (getElseExpression() != null)
    {
      result.append(" ELSE ").append(getElseExpression());
    }

    result.append(" END");

    return result.toString();
  }

  /**
   * Returns a new instance with its own clause list, sharing the contained expressions.
   */
  public CaseExpression copy()
  {
    // addWhenClause builds new WhenClause objects, so calling setWhen or setThen on the copy
    // leaves the original's clauses unchanged.
    CaseExpression result = new CaseExpression();
    result.operand = operand;
    for (WhenClause w : whenClauses)
    {
      result.addWhenClause(w.getWhen(), w.getThen());
    }
    result.elseExpression = elseExpression;
    result.alias = alias;
    result.modifier = modifier;
    return result;
  }

  @Override
  public Set<AssociationReference> getMembers()
  {
    // Union of the members of the operand, each WHEN and THEN, and the ELSE; null parts are
    // skipped, and a CASE with no parts gives an empty set.
    Set<AssociationReference> columns = new HashSet<AssociationReference>();

    if (operand != null)
    {
      Set<AssociationReference> newColumns = operand.getMembers();
      // A null from any part makes the whole result null at once, and anything gathered so far is
      // discarded.
      if (newColumns == null)
      {
        return null;
      }
      columns.addAll(newColumns);
    }
    for (WhenClause whenClause : whenClauses)
    {
      if (whenClause.getWhen() != null)
      {
        Set<AssociationReference> newColumns = whenClause.getWhen().getMembers();
        if (newColumns == null)
        {
          return null;
        }
        columns.addAll(newColumns);
      }

      if (whenClause.getThen() != null)
      {
        Set<AssociationReference> newColumns = whenClause.getThen().getMembers();
        if (newColumns == null)
        {
          return null;
        }
        columns.addAll(newColumns);
      }
    }

    if (elseExpression != null)
    {
      Set<AssociationReference> newColumns = elseExpression.getMembers();
      if (newColumns == null)
      {
        return null;
      }
      columns.addAll(newColumns);
    }

    return columns;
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
