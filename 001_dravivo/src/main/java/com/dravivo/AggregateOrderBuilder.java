/*
 * Turns an aggregate path used for ordering into a correlated subquery. build takes an association
 * name and a fresh alias from the path and writes an aggregate expression as text. It parses that
 * text with the context's parser, gives the parsed FROM and last JOIN their aliases, and adds a
 * WHERE that ties the subquery's id to the current outer FROM. The result is translated through
 * QueryMapper with options taken from the shared QueryContext, whose name generator and join index
 * keep aliases apart between calls.
 */
package com.dravivo;

import com.dravivo.connectionbus.retrieve.query.oql.AggregateExpr;
import com.dravivo.connectionbus.retrieve.query.oql.FromClause;
import com.dravivo.connectionbus.retrieve.query.oql.FromLocation;
import com.dravivo.connectionbus.retrieve.query.oql.JoinClause;
import com.dravivo.connectionbus.retrieve.query.oql.JoinClauseElement;
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.connectionbus.retrieve.query.oql.SelectorLocation;
import com.dravivo.connectionbus.retrieve.query.oql.SubQuery;
import com.dravivo.connectionbus.retrieve.query.oql.WhereClause;
import com.dravivo.connectionbus.retrieve.query.oql.WhereTerm;
import com.dravivo.systemwideinterfaces.connectionbus.QueryParser;
import com.dravivo.systemwideinterfaces.connectionbus.requests.ResultType;

import org.apache.commons.lang3.StringUtils;

public class AggregateOrderBuilder {
    /**
     * Supplies the parser, core, name generator, join index, current FROM, selected ids and setup;
     * it is read on every build, so the current FROM at call time decides what the subquery
     * correlates with.
     */
    private QueryContext queryContext;

    public AggregateOrderBuilder(QueryContext queryContext) {
        this.queryContext = queryContext;
    }

    public SubQuery build(SelectorLocation aggregatePath, AggregateExpr.AggregateFunction function) {
        // Second-to-last path segment: for the name a/b/c/d this is c.
        String aggregateAssociation = StringUtils.substringAfterLast(StringUtils.substringBeforeLast(aggregatePath.getName(), "/"), "/");
        // The join index and association are part of the seed so each ordering gets its own alias;
        // any '$' in the generated name becomes '.'.
        String rootAlias = queryContext.getNames().generate("o" + queryContext.getJoinIndex() + aggregateAssociation).replace('$', '.');
        String rootName = queryContext.getCurrentFrom().getUniqueName();

        String oql = buildFunctionExpression(aggregatePath, rootName, function, rootAlias);

        QueryParser parser = queryContext.getParser();
        SelectQuery query = parser.parseXPathQuery(queryContext.getCore(), oql, parser.parseXPathQuery$default$3(), parser.parseXPathQuery$default$4());

        // The path text put the alias where the association segment stood, so the first FROM
        // location gets that alias together with the association name.
        setFromAlias(query.getFrom(), aggregateAssociation, rootAlias);

        String alias = queryContext.getNames().generate("orderbyclause" + queryContext.getJoinIndex());
        // Must run before the WHERE is built, since the WHERE compares against this alias.
        setJoinAlias(query.getJoin(), alias);
        query.setWhere(buildWhereClause(rootName, alias));

        SelectQuery subQuery = translateQuery(query);
        return new SubQuery(subQuery);
    }

    private String buildFunctionExpression(SelectorLocation aggregatePath, String rootName, AggregateExpr.AggregateFunction function, String rootAlias) {
        StringBuilder expression = new StringBuilder();
        // For SUM, the path a/b/c/d and alias X, the text becomes sum(//a/b/X/d), or
        // sum(//R/a/b/X/d) when the path size is odd and R is the current FROM's unique name.
        expression.append(function.name().toLowerCase()).append("(//");

        if (aggregatePath.size() % 2 == 1) {
            expression.append(rootName).append('/');
        }

        expression.append(buildLocationPath(aggregatePath, rootAlias));
        expression.append(')');

        return expression.toString();
    }

    private String buildLocationPath(SelectorLocation aggregatePath, String rootAlias) {
        // Drops the last two segments: a/b/c/d gives a/b, and the attribute below is d.
        String association = StringUtils.substringBeforeLast(StringUtils.substringBeforeLast(aggregatePath.getName(), "/"), "/");
        String aggregateAttribute = StringUtils.substringAfterLast(aggregatePath.getName(), "/");
        return association + "/" + rootAlias + "/" + aggregateAttribute;
    }

    private void setFromAlias(FromClause from, String aggregateAssociation, String alias) {
        // Expects the parsed FROM to start with a FromLocation; an empty list or another element
        // type throws.
        FromLocation object = (FromLocation)from.getElements().get(0);
        object.setAlias(alias);
        object.setName(aggregateAssociation);
    }

    private void setJoinAlias(JoinClause join, String alias) {
        // Takes the last JOIN element, so the parsed query must contain at least one join.
        JoinClauseElement lastJoinElement = (JoinClauseElement)join.getElements().get(join.size() - 1);
        lastJoinElement.getFromLocation().setAlias(alias);
    }

    private WhereClause buildWhereClause(String from, String alias) {
        // The same generated id name is used on both sides, so a subquery row matches only the
        // outer row with an equal id.
        String idName = queryContext.getNames().generate("id");
        WhereTerm term = new WhereTerm(WhereTerm.WhereTermOperatorType.EQUAL);
        term.setLeftElementField(new SelectorLocation(alias + '.' + idName));
        term.setRightElementField(new SelectorLocation(from + '.' + idName));

        WhereClause where = new WhereClause();
        where.addItem(term);
        return where;
    }

    private SelectQuery translateQuery(SelectQuery query) {
        RetrievalSchemaImpl retrievalSchema = new RetrievalSchemaImpl();
        retrievalSchema.setAssociationDepth(-1);

        // The options keep the outer context as parent, ask for RAW results, pass the selected ids
        // on as visited ids and carry over the outer security setting.
        QueryOptions aggregateOptions = new QueryOptions(queryContext, query);
        aggregateOptions.setRetrievalSchema(retrievalSchema);
        aggregateOptions.setResultType(ResultType.RAW);
        aggregateOptions.setParent(queryContext);
        aggregateOptions.setEnabled(false);
        aggregateOptions.setVisitedIds(queryContext.getSelectedIds());

        aggregateOptions.setSecurityDisabled((queryContext.getSetup()).securityDisabled);
        return QueryMapper.translate(aggregateOptions).getQuery();
    }
}
