/*
 * Models a function call identified either by a free-form name or by a known FunctionType. Its
 * argument list may mix expressions with plain values such as an OqlDataType. Expression arguments
 * are also kept, in the same order, in a second list, and addExpression and the iterator's set
 * keep both lists in step. toString renders the call with a separator chosen by type.
 * getPrimitiveType infers the result type from an override, the type or the first expression, and
 * getMembers merges the members of the expression arguments.
 */
package com.dravivo;

import com.google.common.collect.Lists;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive.PrimitiveType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import org.apache.commons.collections.iterators.EmptyListIterator;

/**
 * Named function expression
 */
@SuppressWarnings("deprecation")
public class FunctionExpression implements Expression, Cloneable, Iterable<Object>
{
  public enum FunctionType
  {
    CAST, DATEPART, DATEDIFF, ROUND, COALESCE, RANGEBEGIN, RANGEEND, LENGTH, LEFT;
  }

  private String name;
  private FunctionType type;
  private String alias;
  private Operator modifier;
  /**
   * Every argument in render order, expressions and plain values alike; this field is
   * package-visible.
   */
  List<Object> arguments = new ArrayList<Object>();
  /**
   * Only the Expression arguments; the list is created on the first addExpression, and null means
   * none were added.
   */
  private List<Expression> expressions;

  /**
   * Explicit override that getPrimitiveType returns before any inference.
   */
  private PrimitiveType resultType;

  /**
   * Constructor with name
   */
  public FunctionExpression(String name)
  {
    this.name = name;
  }

  /**
   * Constructor with known function type
   */
  public FunctionExpression(FunctionType type)
  {
    this.type = type;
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

  /**
   * Adds to both lists, so the expression is rendered and is also seen by expressionIterator and
   * getMembers; addArgument alone only affects rendering.
   */
  public void addExpression(Expression expr)
  {
    if (expressions == null)
    {
      expressions = new ArrayList<Expression>();
    }
    expressions.add(expr);
    addArgument(expr);
  }

  public void addArgument(Object arg)
  {
    arguments.add(arg);
  }

  /**
   * Walks only the expression arguments; with none, a shared empty iterator is returned.
   */
  public ListIterator<Expression> expressionIterator()
  {
    final ListIterator<Expression> internalIter;
    if (expressions == null)
    {
      // no need to make a new instance every time this is asked
      @SuppressWarnings("unchecked")
      ListIterator<Expression> result = EmptyListIterator.INSTANCE;
      return result;
    }
    else
    {
      internalIter = expressions.listIterator();
    }

    // Wrapper that allows replacement only: add, remove, nextIndex and previousIndex throw
    // UnsupportedOperationException.
    return new ListIterator()
    {
      Expression current = null;

      public void addElement(Expression obj)
      {
        throw new UnsupportedOperationException();
      }

      @Override
      public boolean hasNext()
      {
        return internalIter.hasNext();
      }

      @Override
      public boolean hasPrevious()
      {
        return internalIter.hasPrevious();
      }

      public Expression nextElement()
      {
        current = internalIter.next();
        return current;
      }

      @Override
      public int nextIndex()
      {
        throw new UnsupportedOperationException();
      }

      public Expression previousElement()
      {
        current = internalIter.previous();
        return current;
      }

      @Override
      public int previousIndex()
      {
        throw new UnsupportedOperationException();
      }

      @Override
      public void remove()
      {
        throw new UnsupportedOperationException();
      }

      // Replaces the element last returned by next or previous in both lists; in arguments it
      // takes the position of the first entry equal to current, so set must follow a next or
      // previous call.
      public void setElement(Expression obj)
      {
        arguments.set(arguments.indexOf(current), obj);
        internalIter.set(obj);
      }

      @Override
      public void add(Object obj)
      {
        addElement((Expression) obj);
      }

      @Override
      public void set(Object obj)
      {
        setElement((Expression) obj);

      }

      @Override
      public Object previous()
      {
        return previousElement();
      }

      @Override
      public Object next()
      {
        return nextElement();
      }
    };

  }

  @Override
  public String toString()
  {
    final String separator;
    final StringBuilder result = new StringBuilder();

    if (modifier != null)
    {
      result.append(modifier.toString());
      result.append(' ');
    }

    if (type != null)
    {
      result.append(type);
    }
    else
    {
      result.append(name);
    }

    result.append('(');

    // Untyped functions and CAST separate arguments with a space, and the listed types use a
    // comma: ROUND with x and 2 gives "ROUND(x, 2)", while a CAST of x to STRING gives "CAST(x
    // STRING)".
    if (type == null)
    {
      separator = " ";
    }
    else
    {
      switch (type)
      {
      case DATEDIFF:
      case DATEPART:
      case ROUND:
      case LENGTH:
      case COALESCE:
      case RANGEBEGIN:
      case RANGEEND:
      case LEFT:
        separator = ", ";
        break;
      default:
        separator = " ";
      }
    }

    Iterator<?> iter = arguments.iterator();
    if (iter.hasNext())
    {
      result.append(iter.next());
    }
    while (iter.hasNext())
    {
      result.append(separator).append(iter.next());
    }

    result.append(')');

    return result.toString();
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
  public Expression copy()
  {
    FunctionExpression result;
    try
    {
      result = (FunctionExpression) super.clone();
    }
    catch (CloneNotSupportedException e)
    {
      throw new InternalError(e.getLocalizedMessage());
    }

    result.name = this.name;
    result.alias = this.alias;
    result.modifier = this.modifier;
    result.type = this.type;
    result.name = this.name;
    // super.clone shares both lists, so arguments is replaced and expressions reset. Re-adding
    // each argument through addExpression or addArgument rebuilds both lists in step, while the
    // argument objects themselves stay shared.
    result.expressions = null;
    result.arguments = Lists.newArrayList();
    for (Object arg : arguments)
    {
      if (arg instanceof Expression)
      {
        result.addExpression((Expression) arg);
      }
      else
      {
        result.addArgument(arg);
      }
    }

    return result;
  }

  public String getFunctionName()
  {
    return this.name;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  @Override
  public Iterator<Object> iterator()
  {
    return arguments.iterator();
  }

  @Override
  public PrimitiveType getPrimitiveType()
  {
    if (resultType != null)
    {
      return resultType;
    }

    if (type != null)
    {
      switch (type)
      {
      case DATEDIFF:
        return PrimitiveType.Long;
      case DATEPART:
        return PrimitiveType.Integer;
      case ROUND:
        return PrimitiveType.Float;
      case LENGTH:
        return PrimitiveType.Long;
      // A CAST reports String only when its last argument is OqlDataType.STRING; any other CAST
      // falls through to the first expression's type.
      case CAST:
        if (arguments != null && arguments.size() > 0)
        {
          Object lastArg = arguments.get(arguments.size() - 1);
          if (OqlDataType.STRING.equals(lastArg))
          {
            return PrimitiveType.String;
          }
        }
        break;
      default:
        break;
      }
    }
    // Fallback for every other case, e.g. COALESCE(a, b) takes the type of a; with no expressions
    // the result is null.
    if (expressions != null && expressions.size() > 0)
    {
      return expressions.get(0).getPrimitiveType();
    }

    return null;
  }

  public FunctionType getType()
  {
    return type;
  }

  public void setResultType(PrimitiveType resultType)
  {
    this.resultType = resultType;
  }

  /**
   * Sets the target type of a CAST; it is kept as the last argument, where the renderer reads it.
   */
  public void setResultType(OqlDataType dataType)
  {
    addArgument(dataType);
  }

  @Override
  public Set<AssociationReference> getMembers()
  {
    Set<AssociationReference> columns = new HashSet<>();

    if (expressions != null)
    {
      for (Expression argExpr : expressions)
      {
        final Set<AssociationReference> newColumns = argExpr.getMembers();
        // One argument with null members makes the whole result null.
        if (newColumns == null)
        {
          return null;
        }
        columns.addAll(newColumns);
      }
    }

    return columns;
  }

  @Override
  public Object clone() throws CloneNotSupportedException
  {
    return copy();
  }
}
