/*
 * Builds the query that fetches the child ids of an association for given parent ids.
 * createDependentQuery selects distinct parent and child id pairs from the association's table and
 * calls addObjectJoin to join the child meta object's table when needed. It then calls
 * applySchemaLimitsAndSort if the schema sets an amount or offset, and finally restricts on the
 * parent column. The boolean returned by addObjectJoin tells the sort step that the meta object's
 * table is already joined, so that table is not joined twice.
 */
package com.dravivo;

import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.retrieve.query.oql.FromClause;
import com.dravivo.connectionbus.retrieve.query.oql.FromLocation;
import com.dravivo.connectionbus.retrieve.query.oql.JoinClauseElement;
import com.dravivo.connectionbus.retrieve.query.oql.JoinOperator;
import com.dravivo.connectionbus.retrieve.query.oql.OrderByTerm;
import com.dravivo.connectionbus.retrieve.query.oql.OrderByTerms;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumns;
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.connectionbus.retrieve.query.oql.SelectorLocation;
import com.dravivo.connectionbus.retrieve.query.oql.WhereClause;
import com.dravivo.connectionbus.retrieve.query.oql.WhereTerm;
import com.dravivo.systemwideinterfaces.connectionbus.requests.IRetrievalSchema;
import com.dravivo.systemwideinterfaces.connectionbus.requests.ISortExpression;
import com.dravivo.systemwideinterfaces.core.meta.IMetaObject;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;

import java.util.HashSet;
import java.util.Set;

public class RetrievalQueryBuilder
{
  private final NameGenerator aliasGenerator;
  private final QueryContext context;

  public RetrievalQueryBuilder(QueryContext context)
  {
    this.context = context;
    this.aliasGenerator = context.getNames();
  }

  /**
   * Returns a root DependentQuery named after the association. The schema's sort expressions are
   * applied only when the schema also sets an amount or offset above zero.
   */
  public DependentQuery createDependentQuery(AssociationIdColumn column, IMetaObject metaObject, IRetrievalSchema schema)
  {
    SelectQuery retrievalQuery = new SelectQuery();
    retrievalQuery.setDistinct(true);
    retrievalQuery.setName(column.getAssociation().getName());

    // build the SelectColumns (with SecureSelectorLocation for security aware behavior)
    String parentColumnName = column.getParentColumnName();
    // Both columns are read from the association table under parentAlias and labelled "parent" and
    // "child" by their full names.
    String objectIdColumnName = column.getObjectIdColumnName();

    String parentAlias = column.getParentAlias();

    SecureSelectorLocation parentLocation = new SecureSelectorLocation(parentAlias + "." + parentColumnName);
    parentLocation.setFullName("parent");
    SecureSelectorLocation objectIdLocation = new SecureSelectorLocation(parentAlias + "." + objectIdColumnName);
    objectIdLocation.setFullName("child");

    SelectColumns selectColumns = new SelectColumns(parentLocation, objectIdLocation);
    retrievalQuery.setSelectColumns(selectColumns);

    retrievalQuery.setFrom(new FromClause(new FromLocation(parentAlias)));

    // Create the join for the metaobject
    boolean hasJoined = addObjectJoin(column, metaObject, retrievalQuery, objectIdLocation, selectColumns);

    // Apply the LIMIT... instructions and ORDER BY..

    if (schema != null && (schema.getAmount() > 0 || schema.getOffset() > 0))
    {
      applySchemaLimitsAndSort(metaObject, retrievalQuery, objectIdLocation, schema, hasJoined);
    }

    // Restrict on the parent column
    WhereClause whereClause = new WhereClause(WhereClause.WhereClauseOperatorType.AND);
    // The where term comes from the query's createDependentWhereTerm on a new location carrying
    // the parent column's name, placed in a new AND clause.
    WhereTerm whereTerm = retrievalQuery.createDependentWhereTerm(new SecureSelectorLocation(parentLocation.getName()));
    whereClause.addItem(whereTerm);
    retrievalQuery.setWhere(whereClause);

    DependentQuery dependentQuery = new DependentQuery();
    dependentQuery.setRoot(true);
    dependentQuery.setQuery(retrievalQuery);

    return dependentQuery;
  }

  /**
   * Sets offset and limit, then adds one ORDER BY term per sort expression, in order. Each member
   * must be a primitive of metaObject, or an exception names it. The member's declaring meta
   * object, which may be an ancestor, is joined once on its id against the child id so its column
   * can be sorted on.
   */
  private void applySchemaLimitsAndSort(IMetaObject metaObject, SelectQuery retrievalQuery, SecureSelectorLocation objectIdLocation, IRetrievalSchema schema, boolean hasJoined)
  {
    retrievalQuery.setOffset(schema.getOffset());
    retrievalQuery.setLimit(schema.getAmount());

    // Names of meta objects already joined; seeded with metaObject when addObjectJoin joined it,
    // so that table is not joined a second time.
    Set<String> joinedObjectNames = new HashSet<String>();
    if (hasJoined)
    {
      joinedObjectNames.add(metaObject.getName());
    }

    // ORDER BY
    for (ISortExpression sortExpression : schema.getSortExpressions())
    {
      String memberName = sortExpression.getMemberName();
      IMetaPrimitive member = metaObject.getMetaPrimitive(memberName);

      if (member == null)
      {
        throw new ConnectionBusRuntimeException("Cannot order by on " + memberName + ", because " + metaObject.getName() + " does not have this member.");
      }

      IMetaObject inheritedMetaObject = member.getParent();
      String inheritedAlias = this.aliasGenerator.getObjectAlias(inheritedMetaObject);

      if (!joinedObjectNames.contains(inheritedMetaObject.getName()))
      {
        // Join the object that declares the member, so that we can order by it
        FromLocation leftSideFromLocation = new FromLocation(inheritedAlias);
        // Example: sorting on a member declared by an ancestor joins that ancestor's table, and a
        // second member of the same ancestor reuses the join.
        JoinClauseElement joinClauseElement = new JoinClauseElement(JoinOperator.JoinOperatorType.INNER);
        joinClauseElement.setFromLocation(leftSideFromLocation);
        String inheritedIdColName = this.aliasGenerator.getMemberColumnName(inheritedMetaObject.getName(), "id");

        // SELECT * FROM inheritedAlias
        // INNER JOIN objectAlias ON (inheritedAlias.id = objectAlias.id)
        SecureSelectorLocation leftment = new SecureSelectorLocation(inheritedAlias + '.' + inheritedIdColName);
        // The same child id location object is the right side of every such join.
        SecureSelectorLocation objectIdCol = objectIdLocation;
        SecureSelectorLocation rightment = objectIdCol;

        WhereTerm equalTerm = new WhereTerm(WhereTerm.WhereTermOperatorType.EQUAL);
        equalTerm.setLeftElementField(leftment);
        equalTerm.setRightElementField(rightment);

        this.context.addSelector(objectIdCol);

        WhereClause whereClause = new WhereClause();
        whereClause.addItem(equalTerm);

        joinClauseElement.setWhereClause(whereClause);

        // Add the term to the query
        retrievalQuery.addJoin(joinClauseElement);
        joinedObjectNames.add(inheritedMetaObject.getName());
      }

      OrderByTerms orderByTerms = retrievalQuery.getOrderByTerms();
      if (orderByTerms == null)
      {
        orderByTerms = new OrderByTerms();
        retrievalQuery.setOrderByTerms(orderByTerms);
      }

      String column = this.aliasGenerator.getPrimitiveColumnName(member);
      SelectorLocation selLoc = new SelectorLocation(inheritedAlias + '.' + column);
      OrderByTerm orderByTerm = new OrderByTerm(selLoc);
      // ASC maps to ascending; any other direction, including null, gives descending.
      orderByTerm.setDirection(ISortExpression.SortDirection.ASC.equals(sortExpression.getDirection()) ? OrderByTerm.OrderByType.ASCENDING : OrderByTerm.OrderByType.DESCENDING);
      orderByTerms.addTerm(orderByTerm);
    }
  }

  /**
   * Joins metaObject's table on its id against the child id when metaObject has sub objects or
   * differs from the association's meta object, and returns whether it did.
   */
  private boolean addObjectJoin(AssociationIdColumn column, IMetaObject metaObject, SelectQuery retrievalQuery, SecureSelectorLocation objectIdLocation, SelectColumns selectColumns)
  {
    boolean joined = false;

    boolean metaObjectIsNotLastInAssociation = !metaObject.equals(column.getMetaObject());

    // we need a join only if isTopParent==false OR we need to get subclass members

    // JOIN: SELECT * FROM parentColumn
    // INNER JOIN objectAlias ON (objectAlias.id = parentColumn)
    if (metaObject.getSubObjects().size() > 0 || metaObjectIsNotLastInAssociation)
    {
      String alias = this.aliasGenerator.getObjectAlias(metaObject);
      FromLocation leftSideFromLocation = new FromLocation(alias);

      JoinClauseElement joinClauseElement = new JoinClauseElement(JoinOperator.JoinOperatorType.INNER);
      joinClauseElement.setFromLocation(leftSideFromLocation);

      String objectColumnName = this.aliasGenerator.getMemberColumnName(metaObject.getName(), "id");
      SecureSelectorLocation leftment = new SecureSelectorLocation(alias + '.' + objectColumnName);
      SecureSelectorLocation rightment = objectIdLocation;

      WhereTerm equalTerm = new WhereTerm(WhereTerm.WhereTermOperatorType.EQUAL);
      equalTerm.setLeftElementField(leftment);
      equalTerm.setRightElementField(rightment);

      this.context.addSelector(objectIdLocation);

      WhereClause whereClause = new WhereClause();
      whereClause.addItem(equalTerm);

      joinClauseElement.setWhereClause(whereClause);

      // Add the term to the query
      retrievalQuery.addJoin(joinClauseElement);

      // If sub objects were found, we should select the submetaobjectname column
      if (metaObject.getSubObjects().size() > 0)
      {
        // With sub objects, the sub meta object name column is also selected, with access to all
        // and labelled "submetaobjectname".
        String subObjectNameAlias = alias + "." + this.aliasGenerator.getSubMetaObjectColumnName();
        SecureSelectorLocation subObjectLocation = new SecureSelectorLocation(subObjectNameAlias);
        subObjectLocation.setAccessToAll();
        subObjectLocation.setFullName("submetaobjectname");
        selectColumns.addColumns(subObjectLocation);
      }

      joined = true;
    }

    return joined;
  }
}
