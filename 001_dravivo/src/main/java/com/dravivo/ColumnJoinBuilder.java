/*
 * Builds column references for the members of one FROM location and its meta object, adding joins
 * where a member lives on another meta object. getOrCreateColumn caches each reference in the
 * context's locationsByName map, keyed by the location's unique name and the member path, so
 * repeated requests reuse one column and one join. createAssociationColumn builds a new INNER join
 * on an association table that selects the associated object's id. Aliases come from the context's
 * NameGenerator, and every location produced carries security column info naming its source alias
 * and meta object.
 */
package com.dravivo;

import com.dravivo.connectionbus.retrieve.query.oql.FromLocation;
import com.dravivo.connectionbus.retrieve.query.oql.JoinClauseElement;
import com.dravivo.connectionbus.retrieve.query.oql.JoinOperator;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumn;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumnInfo;
import com.dravivo.connectionbus.retrieve.query.oql.WhereClause;
import com.dravivo.connectionbus.retrieve.query.oql.WhereTerm;
import com.dravivo.systemwideinterfaces.core.meta.IMetaAssociation;
import com.dravivo.systemwideinterfaces.core.meta.IMetaObject;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;

import java.util.Map;

public class ColumnJoinBuilder
{
  private final NameGenerator aliasGenerator;
  private final QueryContext context;
  /**
   * Columns start from this location and meta object; members of other meta objects are reached by
   * joins from here.
   */
  private final FromLocation fromLocation;
  private final IMetaObject metaObject;

  public ColumnJoinBuilder(QueryContext context, FromLocation fromLocation, IMetaObject metaObject)
  {
    this.fromLocation = fromLocation;
    this.metaObject = metaObject;
    this.context = context;
    this.aliasGenerator = context.getNames();
  }

  /**
   * Returns the reference for column as seen from fromLocation, using the passed context rather
   * than the field for the cache and the joins. When inSelect is true, a cached reference is
   * returned as is. Otherwise the caller gets a copy with a cloned column and can change it
   * without altering the cached one.
   */
  public ColumnReference getOrCreateColumn(QueryContext context, MetaTarget column, boolean inSelect)
  {
    Map<String, ColumnReference> columnReferences = context.getLocationsByName();

    // Key example: unique name "p1" and path "name" give "p1:name"; the same path seen from
    // another location gets its own entry.
    String columnReferenceKey = fromLocation.getUniqueName() + ":" + column.getPath();

    ColumnReference columnReference = columnReferences.get(columnReferenceKey);
    if (columnReference != null)
    {
      if (inSelect)
      {
        SelectColumn selectorLoc = columnReference.getColumn();
        String existingAlias = selectorLoc.getAlias();

        // Update existing entry's alias
        if (existingAlias == null || existingAlias.equals(""))
        {
          // A reference first created outside the select list has no alias yet; once it is
          // selected it gets <unique name>.<column name>.
          String realColumnName = this.aliasGenerator.getTargetColumnName(column);
          selectorLoc.setAlias(fromLocation.getUniqueName() + "." + realColumnName);
        }
      }
      else
      {
        // copy() shares the column object, which is why the column is cloned separately.
        columnReference = columnReference.copy();
        columnReference.setColumn(columnReference.getColumn().clone());
      }
    }
    else
    {
      IMetaObject columnMetaObject = column.getMetaObject();
      String columnAlias = this.aliasGenerator.getObjectAlias(columnMetaObject);
      String finalAlias = columnAlias;

      JoinClauseElement joinElement = null;
      boolean isJoin = false;

      // If we are in the child metaobject, we do not need to join anything new
      if (this.metaObject.equals(columnMetaObject))
      {
        // Same meta object, so no join: the column is qualified by the object's table alias, or by
        // the location's own alias when one was given.
        if (isAliased(fromLocation))
        {
          finalAlias = fromLocation.getAlias();
        }
      }
      else
      {
        isJoin = true;

        // Other meta object: the join comes from the context's join registry, so several columns
        // of one joined object share a join, and the column is qualified by that join's location.
        FromEntry fromEntry = new FromEntry(context.getCore(), this.aliasGenerator, fromLocation);
        String effectiveAlias = fromEntry.getEffectiveAlias();

        joinElement = context.getJoins().getOrCreateJoin(this.metaObject, columnMetaObject, effectiveAlias);
        finalAlias = joinElement.getFromLocation().getUniqueName();
      }

      SecureSelectorLocation columnLocation = null;
      String realColumnName = this.aliasGenerator.getTargetColumnName(column);

      if (inSelect)
      {
        // Select alias example: join index 2, unique name "p" and column "name" give the base
        // "c2p_name", which createAlias turns into the final alias.
        StringBuilder aliasName = new StringBuilder();
        aliasName.append("c");
        aliasName.append(context.getJoinIndex());
        aliasName.append(fromLocation.getUniqueName());
        aliasName.append('_');
        aliasName.append(realColumnName);

        String selectAlias = this.aliasGenerator.createAlias(aliasName.toString());
        columnLocation = new SecureSelectorLocation(finalAlias + "." + realColumnName, selectAlias);
      }
      else
      {
        columnLocation = new SecureSelectorLocation(finalAlias + "." + realColumnName);
      }

      columnLocation.setFullName(column.getPath());

      // Security info comes from the primitive when there is one, otherwise from the association;
      // with neither, the location gets none.
      SelectColumnInfo securityColumnInfo = null;
      IMetaPrimitive primitive = column.getPrimitive();
      if (primitive != null)
      {
        securityColumnInfo = new SelectColumnInfo(primitive);
      }
      else
      {
        IMetaAssociation association = column.getAssociation();

        if (association != null)
        {
          securityColumnInfo = new SelectColumnInfo(association);
        }
      }

      if (securityColumnInfo != null)
      {
        securityColumnInfo.setFromAlias(finalAlias);
        securityColumnInfo.setMetaobject(this.metaObject);
        columnLocation.setSecurityColumnNames(securityColumnInfo);
      }

      // Only joined references carry the join alias.
      if (isJoin)
      {
        columnReference = new ColumnReference(columnLocation, joinElement, finalAlias);
      }
      else
      {
        columnReference = new ColumnReference(columnLocation, joinElement);
      }

      columnReference.setContext(context);
      // The reference is stored before the meta primitive is set below; the map holds the same
      // location object, so it sees that change too.
      columnReferences.put(columnReferenceKey, columnReference);

      if (column.getPrimitive() != null)
      {
        columnLocation.setMetaPrimitive(column.getPrimitive());
      }
    }

    return columnReference;
  }

  /**
   * Builds an INNER JOIN to the association's table under a new alias and returns a reference that
   * selects the associated object's id from it. Unlike getOrCreateColumn, nothing is cached, so
   * each call builds a new join element and asks for a new alias.
   */
  public ColumnReference createAssociationColumn(IMetaAssociation association, boolean checkInheritance)
  {
    AssociationIdColumn associationIdColumn = new AssociationIdColumn(this.context.getCore(), this.aliasGenerator, association, this.metaObject, checkInheritance);

    JoinClauseElement joinClauseElement = new JoinClauseElement(JoinOperator.JoinOperatorType.INNER);

    // The association table, joined under a unique alias per column join
    String associTableName = this.aliasGenerator.getAssociationTableName(association);

    // Alias base is "c", then the join index, then the association name, e.g. "c0owner" for index
    // 0 and association "owner".
    String associAliasName = this.context.getNames().createAlias("c" + context.getJoinIndex() + association.getName());
    FromLocation associationLocation = new FromLocation(associTableName, associAliasName);
    joinClauseElement.setFromLocation(associationLocation);

    WhereClause whereClause = new WhereClause();
    joinClauseElement.setWhereClause(whereClause);

    // INNER JOIN (associationName) aliasName
    // ON (leftment = rightment)
    WhereTerm equalTerm = new WhereTerm(WhereTerm.WhereTermOperatorType.EQUAL);
    whereClause.addItem(equalTerm);

    String parentColumnName = associationIdColumn.getParentColumnName();
    SecureSelectorLocation leftment = new SecureSelectorLocation(associAliasName + "." + parentColumnName);

    // rightment is the id of this object
    String finalAlias = null;
    // The object side uses the location's own alias when one was given, otherwise the meta
    // object's table alias.
    if (isAliased(fromLocation))
    {
      finalAlias = fromLocation.getAlias();
    }
    else
    {
      finalAlias = this.aliasGenerator.getObjectAlias(this.metaObject);
    }
    String objectMetaTable = finalAlias;

    String objectIdColumnName = aliasGenerator.getMemberColumnName(this.metaObject.getName(), "id");
    SecureSelectorLocation rightment = new SecureSelectorLocation(objectMetaTable + '.' + objectIdColumnName);

    // The object's id column is registered with the context as a selector, as well as being used
    // in the join condition.
    this.context.addSelector(rightment);

    equalTerm.setLeftElementField(leftment);
    equalTerm.setRightElementField(rightment);

    // Select the id of the associated object from the association table
    String objectIdName = associationIdColumn.getObjectIdColumnName();

    SecureSelectorLocation objectIdSelectorLocation = new SecureSelectorLocation(associAliasName + "." + objectIdName);

    SelectColumnInfo securityColumnInfo = new SelectColumnInfo(association);

    securityColumnInfo.setFromAlias(associAliasName);
    securityColumnInfo.setSourceAlias(objectMetaTable);
    securityColumnInfo.setMetaobject(this.metaObject);

    // The parent alias is set only when this meta object is the association's parent.
    if (association.getParent().equals(this.metaObject))
    {
      securityColumnInfo.setAssociationParentAlias(objectMetaTable);
    }

    objectIdSelectorLocation.setSecurityColumnNames(securityColumnInfo);
    associationLocation.setSecurityColumnNames(securityColumnInfo);

    ColumnReference columnReference = new ColumnReference(objectIdSelectorLocation, joinClauseElement, objectMetaTable);
    columnReference.setAssociation(association);
    columnReference.setMetaObject(associationIdColumn.getMetaObject());

    return columnReference;
  }

  /**
   * A location counts as aliased when its unique name differs from its last path element; an
   * unaliased location has both equal.
   */
  private boolean isAliased(FromLocation fromLocation)
  {
    return !fromLocation.getUniqueName().equals(fromLocation.getLastElement());
  }
}
