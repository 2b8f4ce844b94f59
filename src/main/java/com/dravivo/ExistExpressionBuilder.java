/*
 * Turns a column path of alternating association and object segments into an EXISTS subquery. The
 * first segment picks the start table: a known from location, which is then skipped and marked
 * resolved, or else the main from table. The first association after the start selects its source
 * column from the association table and ties it to the start table's id. Each further object and
 * association segment adds an inner join, with PathContext carrying the current meta object,
 * association end and join endpoint from one step to the next.
 */
package com.dravivo;

import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.core.component.ICore;
import com.dravivo.systemwideinterfaces.core.meta.IMetaAssociation;
import com.dravivo.systemwideinterfaces.core.meta.IMetaObject;

import java.util.Iterator;
import java.util.Map;

public class ExistExpressionBuilder
{
    private final SqlNameMapper nameMapper;
    private final AccessContext accessContext;
    private final ICore core;

    private ExistExpressionBuilder(AccessContext accessContext)
    {
        this.accessContext = accessContext;

        this.nameMapper = accessContext.getNameMapper();
        this.core = accessContext.getCore();
    }

    /**
     * Creates exists subquery from expression
     */
    public static SubQuery build(AccessContext q, SelectColumn f)
    {
        ExistExpressionBuilder b = new ExistExpressionBuilder(q);

        return b.buildPath(f);
    }

    private SubQuery buildPath(SelectColumn f)
    {
        Map<String, CachedQuery> map = accessContext.getFromLocations();

        // Counts only the association and object segments once a from location is dropped; they
        // come in pairs, so the count must be even. Example: 'x/owner/Person' with x in the from
        // map gives 3 - 1 = 2, accepted; 'owner/Person' with no from match gives 2 directly.
        int pathLength = f.getColumnCount();
        String location = f.iterator().next();

        CachedQuery cached = map.get(location);
        TableName target;
        boolean steps;

        // Not a from location, so the whole path is read as steps from the main from table, which
        // must be a TableName.
        if (cached == null)
        {
            NamedItem jt = accessContext.getMainFrom();

            if (! (jt instanceof TableName))
            {
                throw new ConnectionBusRuntimeException("Cannot find from location for given exist location check of '" +
                                                                location + "'.");
            }

            steps = false;
            target = (TableName)jt;
        }
        else
        {
            // The from location is marked as used before its path and the segment count are
            // checked.
            cached.markResolved();

            target = cached.getPath();

            if (target == null)
            {
                throw new ConnectionBusRuntimeException("Cannot find from location for given exist location check of '" +
                        location + "'.");
            }

            steps = true;
            pathLength--;
        }

        if (pathLength % 2 != 0)
        {
            throw new ConnectionBusRuntimeException(
                "The exist-expression path is not correct. The path must begin with an association and end with a meta object.");
        }

        QueryExpression e = buildExists(f, steps, target);

        return new SubQuery(e);
    }

    private QueryExpression buildExists(SelectColumn f, boolean steps, TableName startTable)
    {
        QueryExpression e = new QueryExpression();

        Iterator<String> iter = f.iterator();

        // steps is true only when the first segment was a from location, which buildPath already
        // took as the start table.
        if (steps)
        {
            // Wipe out top
            iter.next();
        }

        // Pick up first step
        String target = iter.next();

        // Build target object, to resolve final meta object & meta association
        CachedQuery s = new CachedQuery(core, nameMapper, startTable);

        IMetaObject mo = s.getMetaObject();

        // The first step must be an association of the start table's meta object.
        IMetaAssociation main = MetaLookup.findAssociation(mo, target);

        if (main == null)
        {
            throw new ConnectionBusRuntimeException("Meta object '" + mo.getName() + "' doesn't have the association '" + target + "'.");
        }

        // Build common elements, need to process association path
        AssociationEnd assoc = new AssociationEnd(accessContext.getCore(), nameMapper, main, mo);

        // Get destination table name for columns
        String tableName = assoc.getTableName();

        // Build join to link needed elements of sub-query, to link up on given object id
        SelectColumn ref = new SelectColumn(tableName + "." + assoc.getSourceColumn());

        AssociationReference r = new AssociationReference(main);
        ref.setMembers(new AssociationReference[] { r });

        e.setColumns(new ExpressionList(ref));

        // Setup basic FROM clause
        TableName linkTable = new TableName(tableName);
        SelectItemList fc = new SelectItemList(linkTable);

        e.setFrom(fc);

        // Setup required where clause
        CompoundCondition c = new CompoundCondition();
        ComparisonCondition w = new ComparisonCondition(ComparisonCondition.ComparisonOperator.EQUAL);

        // Correlates the subquery with the outer query: the association source column equals the
        // start table's id column.
        w.setLeft(ref);
        // Now set from location as RHS.

        w.setRight(s.getIdMember());

        c.add(w);

        e.setWhere(c);

        // Build matching escaped alias for column return
        SelectColumn targetColumn = new SelectColumn(tableName + "." + assoc.getTargetColumn());

        // Configure join builder context
        PathContext pc = new PathContext();

        // Seeds the step chain with the start object as current meta object and the association's
        // target column as the endpoint the next join attaches to.
        pc.setMetaObject(mo);
        pc.setStep(assoc);
        pc.setAlias(targetColumn);

        e.setJoins(buildSteps(iter, pc));

        return e;
    }

    private FromClause buildSteps(Iterator<String> iter, PathContext pc)
    {
        FromClause l = new FromClause();
        // Starts true and is flipped before each segment, so the first remaining segment is read
        // as an object, the next as an association, and so on, after the association already
        // consumed by buildExists.
        boolean isAssoc = true;

        while (iter.hasNext())
        {
            isAssoc = ! isAssoc;

            String target = iter.next();
            Join jc = buildStep(target, pc, isAssoc);

            // Object steps that need no extra table return null and add no join, so the result may
            // be an empty FromClause.
            if (jc != null)
            {
                l.addItems(new Join[] { jc });
            }
        }

        return l;
    }

    @SuppressWarnings("ConstantConditions")
    private Join buildStep(String target, PathContext pc, boolean isAssoc)
    {
        // Read before pc is updated, so the join built at the end links the new table to the
        // previous step's endpoint.
        SelectColumn alias = pc.getAlias();

        MappedColumn columnName = null;
        TableName joinTable;

        if (isAssoc)
        {
            IMetaObject mo = pc.getMetaObject();
            IMetaAssociation main = MetaLookup.findAssociation(mo, target);

            if (main == null)
            {
                throw new ConnectionBusRuntimeException("Meta object '" + mo.getName() + "' doesn't have the association '" + target + "'.");
            }

            AssociationEnd assoc = new AssociationEnd(accessContext.getCore(), nameMapper, main, mo);
            String tableName = assoc.getTableName();

            joinTable = new TableName(tableName);

            // The association table joins on its source column, and its target column becomes the
            // endpoint for the next step.
            columnName = new MappedColumn(tableName + "." + assoc.getSourceColumn());

            SelectColumn nextAlias = new MappedColumn(tableName + "." + assoc.getTargetColumn());

            pc.setAlias(nextAlias);
            pc.setStep(assoc);

            AssociationReference r = new AssociationReference(main);

            // Add tag for destination table name
            if (main.getParent().equals(pc.getMetaObject()))
            {
                r.setTag(nameMapper.findTableName(pc.getMetaObject()));
            }

            joinTable.setMembers(new AssociationReference[] { r });
        }
        else
        {
            // Build target object, to resolve direct identification on related table
            CachedQuery s = new CachedQuery(core, nameMapper, target);

            IMetaObject targetMo = s.getMetaObject();

            // Set before the checks so the next association is looked up on this object even when
            // no join is added.
            pc.setMetaObject(targetMo);

            AssociationEnd step = pc.getStep();
            IMetaObject stepTarget = step.getTargetObject();

            // Rejects an object that core.isSubClassOf does not relate to the previous
            // association's target object.
            if (! core.isSubClassOf(stepTarget, targetMo))
            {
                throw new ConnectionBusRuntimeException("Association '" + step.getAssociation().getName() + "' has do nothing with the meta object '" + targetMo.getName() + "'.");
            }

            // With no super object, or an exact match with the association's target, no join is
            // added and the endpoint stays the association's target column.
            if (targetMo.getSuperObject() == null)
            {
                // Not an extended object; we already primed starting id
                return null;
            }

            // Is an extended object, but is a direct match; already picked up when needed
            if (targetMo.equals(stepTarget))
            {
                return null;
            }

            // Otherwise the object's own table is joined on its id column, which becomes the new
            // endpoint.
            String tableName = s.getAlias();

            joinTable = new TableName(tableName);
            columnName = s.getIdMember();
            pc.setAlias(columnName);
        }

        return buildJoin(joinTable, columnName, alias);
    }

    private Join buildJoin(TableName table, SelectColumn nextRef, SelectColumn lastRef)
    {
        Join jc = new Join(JoinSpec.JoinType.INNER);

        jc.setFrom(table);

        CompoundCondition wc = new CompoundCondition();
        ComparisonCondition comp = new ComparisonCondition(ComparisonCondition.ComparisonOperator.EQUAL);

        comp.setLeft(nextRef);
        comp.setRight(lastRef);

        // Build endpoint of this clause for future retrieval
        accessContext.registerAlias(lastRef);

        wc.add(comp);

        jc.setOn(wc);

        return jc;
    }

    class PathContext
    {
        private IMetaObject metaObject;
        private AssociationEnd step;
        private SelectColumn alias;

        public PathContext()
        {
        }

        public IMetaObject getMetaObject()
        {
            return metaObject;
        }

        public void setMetaObject(IMetaObject metaObject)
        {
            this.metaObject = metaObject;
        }

        public AssociationEnd getStep()
        {
            return step;
        }

        public void setStep(AssociationEnd step)
        {
            this.step = step;
        }

        public SelectColumn getAlias()
        {
            return alias;
        }

        public void setAlias(SelectColumn alias)
        {
            this.alias = alias;
        }
    }
}
