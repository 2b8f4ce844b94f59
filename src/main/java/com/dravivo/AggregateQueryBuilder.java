/*
 * Turns a path column into a correlated aggregate subquery. It writes an XPath aggregate text for
 * the path and compiles it, then renames the first table and the last join with fresh aliases from
 * the access context. It then adds a WHERE clause that equates the inner and outer ids, maps the
 * result through a new query context and wraps it in a SubQuery. The steps must run in this order:
 * renaming and the WHERE clause act on the compiled query, and the mapping has to see both.
 */
package com.dravivo;

import com.dravivo.systemwideinterfaces.connectionbus.requests.ResultType;

import org.apache.commons.lang3.StringUtils;

public class AggregateQueryBuilder
{
  private AccessContext context;

  public AggregateQueryBuilder(AccessContext context)
  {
    this.context = context;
  }

  public SubQuery buildAggregateQuery(SelectColumn pathColumn, AggregateExpression.AggregateType functionType)
  {
    // build initial xpath query
    String objectPath = StringUtils.substringBeforeLast(pathColumn.getFullName(), "/");
    // For a path "a/b/Entity/attr", objectPath is "a/b/Entity" and entityName is "Entity".
    String entityName = StringUtils.substringAfterLast(objectPath, "/");

    // Fresh table alias from a new index plus the entity name, e.g. "o7Entity" before name
    // mapping; any '$' in the mapped name becomes '.'.
    String subselectTableName = context.getNameMapper().toDbName("o" + context.nextAliasIndex() + entityName).replace('$', '.');

    String outerAlias = context.getMainFrom().getName();
    String initialQuery = buildAggregateExpression(pathColumn, outerAlias, functionType, subselectTableName);

    // parse generated xpath
    QueryExpression newQuery = XPathParser.compile(context.getCore(), initialQuery);

    setNames(newQuery.getFrom(), entityName, subselectTableName);

    // A second call to nextAliasIndex gives the join its own alias, separate from the table's.
    String innerAlias = context.getNameMapper().toDbName("orderbyclause" + context.nextAliasIndex());
    setLastItemName(newQuery.getJoins(), innerAlias);

    // add WHERE clause matching the inner and outer ids
    newQuery.setWhere(buildIdCondition(outerAlias, innerAlias));

    // map the query and wrap the result
    QueryExpression result = retrieveResults(newQuery);
    return new SubQuery(result);
  }

  private String buildAggregateExpression(SelectColumn pathColumn, String outerAlias, AggregateExpression.AggregateType functionType, String subselectTableName)
  {
    StringBuilder sb = new StringBuilder();
    sb.append(functionType.name().toLowerCase()).append("(//");
    // For an odd step count the path is anchored at the outer query's main alias, e.g. SUM with
    // alias o1 and path a/b/Entity/attr gives "sum(//o1/a/b/T/attr)", where T is the generated
    // table name; for an even count the "o1/" is left out.
    if (pathColumn.getColumnCount() % 2 == 1) // odd number of steps
    {
      sb.append(outerAlias).append('/');
    }
    sb.append(rewritePath(pathColumn, subselectTableName));
    sb.append(')');

    return sb.toString();
  }

  private String rewritePath(SelectColumn pathColumn, String subselectTableName)
  {
    // Drops the last two steps and keeps the last one: "a/b/Entity/attr" gives entityPath "a/b"
    // and attributeName "attr", and the entity step is replaced by the subselect table name.
    String entityPath = StringUtils.substringBeforeLast(StringUtils.substringBeforeLast(pathColumn.getFullName(), "/"), "/");
    String attributeName = StringUtils.substringAfterLast(pathColumn.getFullName(), "/");
    return entityPath + "/" + subselectTableName + "/" + attributeName;
  }

  private void setNames(SelectItemList from, String entityName, String tableName)
  {
    // Expects the compiled from list to start with a TableName; its alias becomes the generated
    // table name and its name the bare entity name.
    TableName tableItem = (TableName) from.getItems().get(0);
    tableItem.setAlias(tableName);
    tableItem.setName(entityName);
  }

  /**
   * Gives the final join's table the inner alias, which buildIdCondition then compares with the
   * outer alias; at least one join must exist.
   */
  private void setLastItemName(FromClause from, String alias)
  {
    ((Join) from.getItems().get(from.size() - 1)).getFrom().setAlias(alias);
  }

  private CompoundCondition buildIdCondition(String outerAlias, String innerAlias)
  {
    // Builds innerAlias.id = outerAlias.id using the mapped id column name, which ties each
    // subquery row to the current outer row.
    String id = context.getNameMapper().toDbName("id");

    ComparisonCondition idComparison = new ComparisonCondition(ComparisonCondition.ComparisonOperator.EQUAL);
    idComparison.setLeft(new SelectColumn(innerAlias + '.' + id));
    idComparison.setRight(new SelectColumn(outerAlias + '.' + id));

    CompoundCondition idCondition = new CompoundCondition();
    idCondition.add(idComparison);

    return idCondition;
  }

  private QueryExpression retrieveResults(QueryExpression aggregateQuery)
  {
    RetrievalSchemaImpl schema = new RetrievalSchemaImpl();
    // Association depth -1, RAW results and no retrieve-all; the outer query's security setting is
    // carried over unchanged.
    schema.setAssociationDepth(-1);

    QueryContext queryContext = new QueryContext(context.getContext(), context.getCore(), context.getNameMapper(), context.getRequest(), aggregateQuery);
    queryContext.setSchema(schema);
    queryContext.setResultType(ResultType.RAW);
    queryContext.setMapping(context);
    queryContext.setRetrieveAll(false);
    queryContext.setRequest(context.getRequest());
    queryContext.setSecurityDisabled(context.getQueryContext().securityDisabled);

    return QueryExpressionMapper.create(queryContext).getMainQuery();
  }
}
