/*
 * Builds a correlated sub-query for an exists check along a path of alternating association and
 * meta-object names. The static entry point creates a builder over a shared QueryContext.
 * buildSubQuery finds the outer from location the path starts at and checks the path length.
 * buildSelectQuery turns the first association into the sub-query's select column, from table and
 * correlation condition, and buildJoinClause walks the remaining names, with buildJoinElement
 * adding at most one inner join per name. A JoinContext carries the current meta object, the last
 * association link and the column the next join compares against.
 */
package com.dravivo;

import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.retrieve.query.oql.FromClause;
import com.dravivo.connectionbus.retrieve.query.oql.FromClauseElement;
import com.dravivo.connectionbus.retrieve.query.oql.FromLocation;
import com.dravivo.connectionbus.retrieve.query.oql.JoinClause;
import com.dravivo.connectionbus.retrieve.query.oql.JoinClauseElement;
import com.dravivo.connectionbus.retrieve.query.oql.JoinOperator;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumnInfo;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumns;
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.connectionbus.retrieve.query.oql.SelectorLocation;
import com.dravivo.connectionbus.retrieve.query.oql.SubQuery;
import com.dravivo.connectionbus.retrieve.query.oql.WhereClause;
import com.dravivo.connectionbus.retrieve.query.oql.WhereTerm;
import com.dravivo.core.component.ICore;
import com.dravivo.systemwideinterfaces.core.meta.IMetaAssociation;
import com.dravivo.systemwideinterfaces.core.meta.IMetaObject;

import java.util.Iterator;
import java.util.Map;

/** Create a sub-query for exist types. */
public class ExistsQueryBuilder
{
    /**
     * Alias generator from the query context, used for meta-object table names and passed to each
     * AssociationIdColumn.
     */
    private final AliasGenerator names;
    private final QueryContext queryContext;
    private final ICore core;

    /** Construct an initialized instance of the builder. */
    private ExistsQueryBuilder(QueryContext queryContext)
    {
        this.queryContext = queryContext;
        this.names = queryContext.getNames();
        this.core = queryContext.getCore();
    }

    /** Creates a sub query which is formulated for the exists-clause type. */
    public static SubQuery buildExistsQuery(QueryContext queryContext, SelectorLocation path)
    {
        return new ExistsQueryBuilder(queryContext).buildSubQuery(path);
    }

    /** Return a sub query which represents the clause. */
    private SubQuery buildSubQuery(SelectorLocation path)
    {
        Map<String, FromEntry> entries = queryContext.getFromsByName();

        // Number of path elements still to consume once the start of the path is resolved.
        int count = path.size();
        FromLocation from;
        boolean inherited;

        // A path whose first element names a registered from entry starts at that entry; otherwise
        // the whole path is relative to the current from element.
        String leftElement = path.getFirstElement();
        FromEntry entry = entries.get(leftElement);

        if (entry == null)
        {
            // The first element isn't a known from entry, so the current from location is used.
            FromClauseElement currentFrom = queryContext.getCurrentFrom();
            // Only a FromLocation can anchor the sub-query, so any other kind of current from
            // element makes the path unresolvable.
            if (currentFrom instanceof FromLocation)
            {
                from = (FromLocation) currentFrom;
                inherited = false;
            }
            else
            {
                throw new ConnectionBusRuntimeException(
                        "Cannot find from location for given exist location check of '" + leftElement + "'.");
            }
        }
        else
        {
            // Sets the entry's marked flag, so later isMarked checks see that this exists path
            // used it.
            entry.mark();
            inherited = true;
            from = entry.getFromLocation();
            if (from == null)
            {
                throw new ConnectionBusRuntimeException(
                        "Cannot find from location for given exist location check of '" + leftElement + "'.");
            }
            // The entry name is not part of the association chain, so it leaves the pair count;
            // for example 'p/orders/Order' leaves 2.
            count--;
        }

        // The path consists of pairs of an association and a meta-object.
        if ((count % 2) != 0)
        {
            // An odd remainder such as 'orders/Order/items' cannot end on a meta object, so it is
            // rejected before any query part is built.
            throw new ConnectionBusRuntimeException(
                    "The exist-expression path is not correct. The path must begin with an association and end with a meta object.");
        }

        SelectQuery query = buildSelectQuery(path, inherited, from);

        SubQuery subQuery = new SubQuery(query);
        return subQuery;
    }

    /**
     * Must receive the inherited flag that buildSubQuery derived, so the iterator skips exactly
     * the entry name before reading the first association.
     */
    private SelectQuery buildSelectQuery(SelectorLocation path, boolean inherited, FromLocation from)
    {
        SelectQuery query = new SelectQuery();
        Iterator<String> li = path.iterator();

        // Skip the first element, it names the from entry.
        if (inherited)
        {
            // Consumes the from entry name, so the next element is the first association.
            li.next();
        }

        // The first part of the sub-query is an association name.
        String actualAliasName = li.next();
        // A temporary FromEntry over the outer location supplies the starting meta object, taken
        // from that location's last element, and its id column.
        FromEntry entry = new FromEntry(core, names, from);
        IMetaObject metaObject = entry.getMetaObject();
        // As in buildJoinElement this result is null-checked before being used.
        IMetaAssociation association = MetaLookup.findAssociation(metaObject, actualAliasName);
        if (association == null)
        {
            throw new ConnectionBusRuntimeException("Meta object '" + metaObject.getName()
                    + "' doesn't have the association '" + actualAliasName + "'.");
        }

        // The association's link table gives a from column and a to column; the from column
        // correlates with the outer row and the to column starts the join chain.
        AssociationIdColumn idColumn = new AssociationIdColumn(queryContext.getCore(), names, association,
                metaObject);

        String tableName = idColumn.getTableName();
        // This column is both the single selected column and the left side of the correlation
        // term.
        SelectorLocation idCol = new SelectorLocation(tableName + "." + idColumn.getFromColumn());
        idCol.setSecurityColumnNames(new SelectColumnInfo(association));
        query.setSelectColumns(new SelectColumns(idCol));
        query.setFrom(new FromClause(new FromLocation(tableName)));

        // condition
        WhereClause where = new WhereClause();
        // Correlates the sub-query with the outer query: the link's from column must equal the
        // outer entry's id column.
        WhereTerm whTerm = new WhereTerm(WhereTerm.WhereTermOperatorType.EQUAL);
        whTerm.setLeftElementField(idCol);
        whTerm.setRightElementField(entry.getIdColumn());
        where.addItem(whTerm);
        query.setWhere(where);

        // construct join
        SelectorLocation leftColumn = new SelectorLocation(tableName + "." + idColumn.getToColumn());
        // The chain continues from the link table's to column, with the starting meta object and
        // this association as context.
        JoinContext joinCtx = new JoinContext();
        joinCtx.setMetaObject(metaObject);
        joinCtx.setAssociationLink(idColumn);
        joinCtx.setLocation(leftColumn);

        // The iterator now stands after the first association, so the joins start with a
        // meta-object name.
        query.setJoin(buildJoinClause(li, joinCtx));

        return query;
    }

    /**
     * Mutable state passed from one join step to the next; each step reads the location before
     * replacing it, so each join compares against the column the previous step left.
     */
    class JoinContext
    {
        /**
         * Meta object on which the next association name is looked up; only meta-object steps
         * change it.
         */
        private IMetaObject metaObject;
        /**
         * Last association link; a meta-object step checks its own type against this link's
         * target.
         */
        private AssociationIdColumn associationLink;
        /**
         * Column that the next join condition compares against.
         */
        private SelectorLocation location;

        public JoinContext()
        {}

        public IMetaObject getMetaObject()
        {
            return metaObject;
        }

        public void setMetaObject(IMetaObject metaObject)
        {
            this.metaObject = metaObject;
        }

        public AssociationIdColumn getAssociationLink()
        {
            return associationLink;
        }

        public void setAssociationLink(AssociationIdColumn link)
        {
            this.associationLink = link;
        }

        public SelectorLocation getLocation()
        {
            return location;
        }

        public void setLocation(SelectorLocation location)
        {
            this.location = location;
        }

    }

    /**
     * Flipping isAssociation before each name, starting from true, makes the first remaining name
     * a meta object; 'Order/items/Item' is read as meta, association, meta. Steps that return null
     * add no join. The names parameter hides the alias generator field inside this method.
     */
    private JoinClause buildJoinClause(Iterator<String> names, JoinContext context)
    {
        JoinClause joinClause = new JoinClause();
        boolean isAssociation = true;

        while (names.hasNext())
        {
            String name = names.next();

            isAssociation = !isAssociation;
            JoinClauseElement joinElement = buildJoinElement(name, context, isAssociation);
            if (joinElement != null)
            {
                joinClause.addElements(joinElement);
            }
        }

        return joinClause;
    }

    private JoinClauseElement buildJoinElement(String name, JoinContext context, boolean isAssociation)
    {
        JoinClauseElement item = null;
        // Captured before the context changes, this is the previous step's column and becomes the
        // left side of this step's join.
        SelectorLocation leftElementField = context.getLocation();

        FromLocation locations;
        SelectorLocation rightElementField;
        if (isAssociation)
        {
            IMetaObject metaObject = context.getMetaObject();

            IMetaAssociation association = MetaLookup.findAssociation(metaObject, name);
            if (association == null)
            {
                throw new ConnectionBusRuntimeException("Meta object '" + metaObject.getName()
                        + "' doesn't have the association '" + name + "'.");
            }

            AssociationIdColumn idColumn = new AssociationIdColumn(queryContext.getCore(), names, association,
                    metaObject);

            String tableName = idColumn.getTableName();
            locations = new FromLocation(tableName);
            // The link table's from column is joined to the previous column, and its to column
            // becomes the location for the following step.
            rightElementField = new SecureSelectorLocation(tableName + "." + idColumn.getFromColumn());

            SelectorLocation leftColumn = new SecureSelectorLocation(tableName + "." + idColumn.getToColumn());
            context.setLocation(leftColumn);
            context.setAssociationLink(idColumn);

            SelectColumnInfo selectColumn = new SelectColumnInfo(association);
            IMetaObject parentMeta = association.getParent();
            // The parent alias is set only when the association's parent equals the current meta
            // object.
            if (parentMeta.equals(context.getMetaObject()))
            {
                // The association starts at the current meta-object.
                selectColumn.setAssociationParentAlias(names.getTableName(context.getMetaObject()));
            }

            locations.setSecurityColumnNames(selectColumn);
        }
        else
        {
            // Resolves the named meta object and makes it current, so the next association is
            // looked up on it.
            FromEntry entry = new FromEntry(core, names, name);
            IMetaObject nextObject = entry.getMetaObject();
            context.setMetaObject(nextObject);

            AssociationIdColumn prevAssociation = context.getAssociationLink();
            IMetaObject prevObject = prevAssociation.getTargetMetaObject();

            // Rejects the path unless core.isSubClassOf(association target, named object) holds.
            if (!core.isSubClassOf(prevObject, nextObject))
            {
                throw new ConnectionBusRuntimeException("Association '" + prevAssociation.getAssociation().getName()
                        + "' has do nothing with the meta object '" + nextObject.getName() + "'.");
            }

            // No join is added when the named type has no super object or is the association
            // target itself; the location stays on the link's to column, so the next association
            // joins from there.
            boolean obsolete = (nextObject.getSuperObject() == null) || nextObject.equals(prevObject);
            if (!obsolete)
            {
                // Otherwise the named type's table is joined by its id to the link's to column,
                // and that id column becomes the next location.
                String tableName = entry.getEffectiveAlias();
                locations = new FromLocation(tableName);
                rightElementField = entry.getIdColumn();
                context.setLocation(rightElementField);
            }
            else
            {
                // no join element is needed for this meta-object
                return null;
            }
        }

        item = createJoinElement(locations, rightElementField, leftElementField);
        return item;
    }

    /** Construct a join element for the given field keys.
     *
     * @return the constructed join element. */
    private JoinClauseElement createJoinElement(FromLocation locations, SelectorLocation rightElementField,
            SelectorLocation leftElementField)
    {
        JoinClauseElement item;
        // Every step is an inner join, so a row of the sub-query exists only when each link along
        // the path exists.
        JoinClauseElement oper = new JoinClauseElement(JoinOperator.JoinOperatorType.INNER);
        item = oper;
        oper.setFromLocation(locations);

        WhereClause whereClause = new WhereClause();
        WhereTerm whTerm = new WhereTerm(WhereTerm.WhereTermOperatorType.EQUAL);
        whTerm.setLeftElementField(rightElementField);
        whTerm.setRightElementField(leftElementField);
        // Registers the previous step's column with the query context through addSelector.
        queryContext.addSelector(leftElementField);

        whereClause.addItem(whTerm);
        oper.setWhereClause(whereClause);

        return item;
    }
}
