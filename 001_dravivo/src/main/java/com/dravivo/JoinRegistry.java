/*
 * Keeps extra join elements added while a query is built, indexed both by a unique key and by a
 * name that can group several joins. A join whose key is already present is ignored. removeJoins
 * returns and drops every join of a name. getOrCreateJoin builds or reuses an aliased inner join
 * from a validation alias to a meta object's table and records in reused whether an existing join
 * was returned.
 */
package com.dravivo;

import com.dravivo.connectionbus.retrieve.query.oql.FromLocation;
import com.dravivo.connectionbus.retrieve.query.oql.JoinClauseElement;
import com.dravivo.connectionbus.retrieve.query.oql.JoinOperator;
import com.dravivo.connectionbus.retrieve.query.oql.WhereClause;
import com.dravivo.connectionbus.retrieve.query.oql.WhereTerm;
import com.dravivo.systemwideinterfaces.core.meta.IMetaObject;

import java.util.Collection;
import java.util.HashMap;

import org.apache.commons.collections.map.MultiValueMap;

/** A collection of join clauses. */
public class JoinRegistry
{
    private AliasGenerator names;

    /** Additional joins added during processing, grouped by name. */
    private MultiValueMap joinsByName;

    private QueryContext queryContext;

    /** Additional joins added during processing, by unique key. */
    private HashMap<String, JoinClauseElement> joinsByKey;

    /**
     * Outcome of the latest getOrCreateJoin call; false before the first call.
     */
    private boolean reused;

    public JoinRegistry(QueryContext queryContext)
    {
        this.queryContext = queryContext;
        this.names = queryContext.getNames();
    }

    public void addJoin(String name, JoinClauseElement item)
    {
        FromLocation from = item.getFromLocation();
        addJoinByKey(name, from.getUniqueName(), item);
    }

    public void addJoinByKey(String name, String key, JoinClauseElement item)
    {
        // Both maps are created together on first use, so a null joinsByKey means no join has been
        // added yet.
        if (joinsByKey == null)
        {
            joinsByName = new MultiValueMap();
            joinsByKey = new HashMap<>();
        }
        else if (joinsByKey.containsKey(key))
        {
            // Current instance contains key
            return;
        }

        // An existing key returns early, so the first join for a key wins and is never listed
        // twice under a name.
        joinsByKey.put(key, item);
        joinsByName.put(name, item);
    }

    public Collection<JoinClauseElement> removeJoins(String name)
    {
        Collection<JoinClauseElement> joins = null;

        if (joinsByName != null)
        {
            // Null when no join was added yet or none is grouped under this name.
            joins = joinsByName.getCollection(name);

            joinsByName.remove(name);
        }

        return joins;
    }

    public JoinClauseElement getOrCreateJoin(IMetaObject started, IMetaObject applicant,
            String joinValidationAlias)
    {
        String targetTableName = names.getTableName(applicant);
        // Pairs the validation alias with the target table; alias 'a1' and table 'T' give 'a1__T',
        // so each alias joins a given table only once.
        String cacheKey = joinValidationAlias + "__" + targetTableName;

        JoinClauseElement join = (joinsByKey == null) ? null : joinsByKey.get(cacheKey);

        if (join == null)
        {
            reused = false;
            // A fresh alias built from the join index and the applicant's name keeps repeated
            // joins of the same table apart.
            String joinTableName = queryContext.getNames().createAlias("dj" + queryContext.getJoinIndex() + applicant.getName());

            JoinClauseElement oper = new JoinClauseElement(JoinOperator.JoinOperatorType.INNER);
            join = oper;
            oper.setFromLocation(new FromLocation(targetTableName, joinTableName));

            WhereClause joinWhere = new WhereClause();
            oper.setWhereClause(joinWhere);

            WhereTerm term = new WhereTerm(WhereTerm.WhereTermOperatorType.EQUAL);
            joinWhere.addItem(term);

            // The condition is the aliased table's id equals the started object's id under the
            // validation alias.
            String idName = names.getColumnName(applicant.getName(), "id");
            SecureSelectorLocation sideAId = new SecureSelectorLocation(joinTableName + '.' + idName);
            String idBName = names.getColumnName(started.getName(), "id");
            SecureSelectorLocation sideBId = new SecureSelectorLocation(joinValidationAlias + '.' + idBName);

            // the started id column has to be retrieved in the query
            queryContext.addSelector(sideBId);

            term.setLeftElementField(sideAId);
            term.setRightElementField(sideBId);

            // Registered under the validation alias as its name, so removeJoins with that alias
            // returns it.
            addJoinByKey(joinValidationAlias, cacheKey, join);
        }
        else
        {
            reused = true;
        }

        return join;
    }

    /**
     *
     * @return Returns true if the last join/association was reused.
     */
    public boolean isReused()
    {
        return reused;
    }

}
