/*
 * Pairs a select column with the join element that brings its table into the query, together with
 * that join's alias, an optional association and meta object, a marker flag and the owning
 * context. Builders create these references, ColumnJoinBuilder caches them per location and path,
 * and copy gives a shallow duplicate.
 */
package com.dravivo;

import com.dravivo.connectionbus.retrieve.query.oql.JoinClauseElement;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumn;
import com.dravivo.connectionbus.retrieve.query.oql.SelectorLocation;
import com.dravivo.systemwideinterfaces.core.meta.IMetaAssociation;
import com.dravivo.systemwideinterfaces.core.meta.IMetaObject;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;

public class ColumnReference implements Cloneable
{
  private SelectColumn column;
  private JoinClauseElement joinElement;
  private boolean marked;

  private String alias;
  private IMetaAssociation association;
  private IMetaObject metaObject;
  private QueryContext context;

  /**
   * Used for columns that need no join; in ColumnJoinBuilder the join element is null then, and
   * the alias stays null.
   */
  public ColumnReference(SelectColumn column, JoinClauseElement joinElement)
  {
    this.column = column;
    this.joinElement = joinElement;
  }

  /**
   * The alias can only be set here; the class has no setter for it.
   */
  public ColumnReference(SelectColumn column, JoinClauseElement joinElement, String alias)
  {
    this.column = column;
    this.joinElement = joinElement;
    this.alias = alias;
  }

  public SelectColumn getColumn()
  {
    return this.column;
  }

  public void setColumn(SelectColumn column)
  {
    this.column = column;
  }

  public JoinClauseElement getJoinElement()
  {
    return this.joinElement;
  }

  public final boolean isMarked()
  {
    return this.marked;
  }

  public final void setMarked(boolean marked)
  {
    this.marked = marked;
  }

  public final IMetaAssociation getAssociation()
  {
    return this.association;
  }

  public final void setAssociation(IMetaAssociation association)
  {
    this.association = association;
  }

  public final IMetaObject getMetaObject()
  {
    return this.metaObject;
  }

  public final void setMetaObject(IMetaObject metaObject)
  {
    this.metaObject = metaObject;
  }

  public final String getAlias()
  {
    return this.alias;
  }

  /**
   * True only for a SelectorLocation whose meta primitive has type DateTime; any other column, or
   * one without a primitive, gives false.
   */
  public final boolean isDateTime()
  {
    if (this.column != null)
    {
      if (this.column instanceof SelectorLocation)
      {
        SelectorLocation selectorLoc = (SelectorLocation) this.column;
        IMetaPrimitive col = selectorLoc.getMetaPrimitive();

        if (col != null)
        {
          return IMetaPrimitive.PrimitiveType.DateTime.equals(col.getType());
        }
      }
    }

    return false;
  }

  /**
   * Shallow: the copy shares the column and the join element, so a caller that needs an
   * independent column replaces it with a clone.
   */
  public ColumnReference copy()
  {
    ColumnReference clone = new ColumnReference(this.column, this.joinElement, this.alias);
    clone.association = this.association;
    clone.metaObject = this.metaObject;
    clone.marked = this.marked;
    clone.context = this.context;

    return clone;
  }

  public QueryContext getContext()
  {
    return this.context;
  }

  public void setContext(QueryContext context)
  {
    this.context = context;
  }

  /**
   * Delegates to copy, so it never actually throws.
   */
  public Object clone() throws CloneNotSupportedException
  {
    return copy();
  }
}
