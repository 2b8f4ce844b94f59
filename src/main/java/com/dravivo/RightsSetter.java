package com.dravivo;

import java.util.ListIterator;
import java.util.Set;
import java.util.UUID;

/**
 * This class applies security rules to query expressions.
 */
public class RightsSetter
{
    private SqlNameMapper nameMapper;
    private AccessContext query;

    private RightsSetter(AccessContext query)
    {
        this.query = query;

        this.nameMapper = query.getNameMapper();
    }
    
    public static void apply(AccessContext q)
    {
        RightsSetter r = new RightsSetter(q);
        
        r.resolveGroupBy();
    }
    
    /**
     * Each group-by item is resolved, and the result is passed to addFilterElement. A column
     * without a modifier is resolved as a path with left outer joins; a column with a modifier is
     * passed on as it stands; other expressions go through the join source mapping.
     */
    private void resolveGroupBy()
    {
        ExpressionList l = query.getQuery().getGroupBy();

        if (l != null)
        {
            for (Expression e : l)
            {
                Expression result = e;

                // If the given item is a column, run the resolver on it first.
                if (e instanceof SelectColumn)
                {
                    SelectColumn f = (SelectColumn)e;

                    // Modifier indicates that this is not a basic column path
                    if (f.getModifier() == null)
                    {
                        f.reparse(new LocationRef(query.getCore()));
                        result = ExpressionResolver.resolvePath(getQuery(), f, JoinSpec.JoinType.LEFT_OUTER).getExpression();
                    }
                }
                else
                {
                    result = getQuery().getConditionBuilder().mapExpression(null, e, false);
                }

                query.addFilterElement(result);
            }
        }
    }

    public final SqlNameMapper getNameMapper()
    {
        return nameMapper;
    }

    public final AccessContext getQuery()
    {
        return query;
    }

    /**
     * Replaces items in place only where a rule applies; the others are left unchanged.
     */
    public static void resolveList(AccessContext q, ExpressionList l, Set<UUID> ids)
    {
        ListIterator<Expression> iter = l.listIterator();

        while (iter.hasNext())
        {
            Expression e = iter.next();
            Expression r = resolveItem(q, e, ids);

            if (r != null)
            {
                iter.set(r);
            }
        }
    }

    /**
     * Returns CASE WHEN rule target THEN e ELSE NULL, so the value is returned only when the
     * rule's condition holds. Returns null when there is no rule or the rule has no target.
     */
    private static Expression resolveItem(AccessContext q, Expression e, Set<UUID> ids)
    {
        AccessEvaluator ev = new AccessEvaluator(q, false);
        AccessRule rule = ev.evaluateRequestAccess(e, ids);

        ConditionExpression r = (rule == null) ? null : rule.getCondition();

        CaseExpression expr = null;

        if (r != null)
        {
            expr = new CaseExpression();

            expr.addWhenClause(r, e);
            expr.setElseExpression(NullLiteral.getInstance());
        }

        return expr;
    }
}
