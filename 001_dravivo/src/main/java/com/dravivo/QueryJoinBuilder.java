/*
 * Rewrites the from and join clauses of the context's query from meta object and association names
 * into table-level joins. resolve handles the from clause first, replacing each single-element
 * location with its table name, then translates each join element. A join path is read as triplets
 * of source, association and destination. Each hop joins the association table and, where needed,
 * adds a chained join onto the destination table, with the previous hop's alias and association
 * passed on in a JoinState. Joins collect in joinClause without duplicates, and each join's first
 * security column info is kept by destination alias for getSecurityColumn.
 */
package com.dravivo;

import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.retrieve.query.oql.FromClause;
import com.dravivo.connectionbus.retrieve.query.oql.FromClauseElement;
import com.dravivo.connectionbus.retrieve.query.oql.FromLocation;
import com.dravivo.connectionbus.retrieve.query.oql.JoinClause;
import com.dravivo.connectionbus.retrieve.query.oql.JoinClauseElement;
import com.dravivo.connectionbus.retrieve.query.oql.JoinOperator;
import com.dravivo.connectionbus.retrieve.query.oql.Location;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumnInfo;
import com.dravivo.connectionbus.retrieve.query.oql.WhereClause;
import com.dravivo.connectionbus.retrieve.query.oql.WhereClauseItem;
import com.dravivo.connectionbus.retrieve.query.oql.WhereTerm;
import com.dravivo.core.component.ICore;
import com.dravivo.systemwideinterfaces.core.meta.IMetaAssociation;
import com.dravivo.systemwideinterfaces.core.meta.IMetaObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class QueryJoinBuilder {
    private final QueryContext context;
    /**
     * Created by addJoinClauseElement on the first join and null while no join has been added.
     */
    private JoinClause joinClause;
    /**
     * Security column info per destination alias; null until the first added join that carries
     * security column names.
     */
    private Map<String, SelectColumnInfo> securityColumns;
    private final ICore core;

    public QueryJoinBuilder(QueryContext context) {
        this.context = context;
        this.core = context.getCore();
    }

    /**
     * Resolves the from clause first, then builds joinClause from the query's join elements.
     */
    public void resolve() {
        resolveFromClause();
        resolveJoinClause();
    }

    private void resolveFromClause() {
        FromClause from = this.context.getQuery().getFrom();
        if (from != null) {
            NameGenerator nameGenerator = this.context.getNames();

            for (FromClauseElement element : from.getElements()) {
                if (element instanceof Location) {
                    resolveFromLocation(nameGenerator, (Location) element);
                }
            }
        }
    }

    private void resolveFromLocation(NameGenerator nameGenerator, Location location) {
        // A from location may only name one meta object; a path of several elements is rejected.
        if (location.size() > 1) {
            throw new ConnectionBusRuntimeException("From clauses don't support long paths.");
        }
        // The entity name is replaced by its generated table name, and the resulting unique name
        // is marked referenced in the context.
        location.setName(nameGenerator.getTableName(MetaLookup.getMetaObject(this.core, location.getName())));
        this.context.markReferenced(location.getUniqueName());
    }

    private void resolveJoinClause() {
        JoinClause join = this.context.getQuery().getJoin();
        if (join != null) {
            for (JoinClauseElement element : join.getElements()) {
                resolveJoinElement(element);
            }
        }
    }

    /**
     * Carries the previous hop's association and alias to the next hop of a path; a null
     * association means the next hop compares against the object's own id column.
     */
    class JoinState{
        //util class for join translation
        AssociationIdColumn association;
        String alias;

        private JoinState() {}
    }

    public void resolveJoinElement(JoinClauseElement element) {
        FromLocation fromLocation = element.getFromLocation();
        int size = fromLocation.size();
        if (size < 1) {
            throw new ConnectionBusRuntimeException("Unknown size of join element '" + element.toString() + "'.");
        }
        if (size == 1) {
            resolveSimpleJoin(element, fromLocation);
            return;
        }
        // An even length means the path starts at an association, so the current from's unique
        // name is put in front; for example "Module.Assoc/Module.B" with current from "t1" becomes
        // "t1/Module.Assoc/Module.B", size 3.
        if (size % 2 == 0) {
            String uniqueName = this.context.getCurrentFrom().getUniqueName();
            fromLocation.setName(uniqueName + "/" + fromLocation.getName());
            size = fromLocation.size();
        }
        int last = size - 1;
        JoinState state = new JoinState();
        // Steps two at a time so each hop reads source, association and destination; with size 5
        // the hops use elements 0 to 2 and 2 to 4, and the second reaches the last index, 4.
        for (int i = 0; i < fromLocation.size(); i = i + 2) {
             String source = fromLocation.get(i);
             String assoc = fromLocation.get(i + 1);
             String dest = fromLocation.get(i + 2);

            boolean first = i == 0;
            boolean destinationReached = last == (i + 2);

            addJoinStep(element, fromLocation, state, first, destinationReached, source, assoc, dest);

            // Stops after the hop whose destination is the last element.
            if (destinationReached)
                break;
         }  
    }

    private void resolveSimpleJoin(JoinClauseElement element, FromLocation location) {
        //A simple join is a join with only 1 from element.

        IMetaObject object = MetaLookup.getMetaObject(this.core, location.getName());
        // The meta object's table name replaces the entity name, and the matching from entry is
        // marked if there is one.
        String name = this.context.getNames().getTableName(object);
        FromLocation location1 = new FromLocation(name);
        FromEntry entry = (FromEntry) this.context.getFromsByName().get(location.getUniqueName());

        if (entry != null) {
            entry.mark();
        }
        String alias = location.getAlias();
        if (alias != null) {
            location1.setAlias(alias);
        }
        // A fresh element is built that keeps the original's operator type, alias and where
        // clause.
        JoinClauseElement element1 = new JoinClauseElement(element.getOperator().getType());
        element1.setFromLocation(location1);
        if (element.getWhereClause() != null) {
            element1.setWhereClause(element.getWhereClause());
        }
        addJoinClauseElement(element1);
        this.context.markReferenced(location1.getUniqueName());
    }

    /**
     * Source side of one hop: its meta object, the alias of its table, the id column the join
     * compares against, and whether that alias was written by the caller and is reused unchanged.
     */
    class JoinTarget{
        JoinTarget(IMetaObject metaObject, String tableAlias, String idColumn,boolean useAsIs){
            this.metaObject=metaObject;
            this.tableAlias=tableAlias;
            this.idColumn=idColumn;
            this.useAsIs=useAsIs;
        }
        final IMetaObject metaObject;
        final String tableAlias;
        final String idColumn;
        final boolean useAsIs;
    }
    /**
     * Translates one source, association and destination hop. An "@" before the association means
     * it is read from the child side. The association table is joined directly, and a chained join
     * onto the destination table follows when this is the last hop, the association is a backlink,
     * or it does not link the destination object.
     */
    private void addJoinStep(JoinClauseElement element, FromLocation location, JoinState state,
            boolean source1, boolean destination, String source2, String assoc, String dest) {

        boolean didHaveAt = assoc.startsWith("@");
        if (didHaveAt)
            assoc = assoc.substring(1);

        boolean isSysOwner = "System.owner".equals(assoc) || "System.changedBy".equals(assoc);

        JoinTarget target= findJoinTarget(source2, source1, state, isSysOwner);

        IMetaObject object=MetaLookup.getMetaObject(this.core, dest);
        // A system association counts as a backlink when it is written with "@" or when
        // core.isSubClassOf("System.User", dest) is false; it is then looked up on the destination
        // and read from the child side.
        boolean isBacklink = isSysOwner && (didHaveAt || !this.core.isSubClassOf("System.User",object.getName() ));

        AssociationIdColumn aMetaAssociationRef = createMetaAssociationRef(assoc, didHaveAt, isBacklink, target, object);
        IMetaAssociation metaAssociation = aMetaAssociationRef.getMetaAssociation();

        String fromAlias = resolveAlias(source1, isSysOwner, source2, target, metaAssociation);
    

        SelectColumnInfo info = createColumnInfo(source1, target, object, metaAssociation, fromAlias, state);


        JoinClauseElement element1 = createJoinElement(element.getOperator().getType(), source1, isSysOwner, target, aMetaAssociationRef, fromAlias, info);
           
        boolean chain = destination;
        // Besides the last hop, a chained join is forced for backlinks and for associations whose
        // parent and child both differ from the destination object.
        if (isBacklink || (!metaAssociation.getParent().equals(object) && !metaAssociation.getChild().equals(object))) {
            chain = true;
        }
        // Without a chained join only the association table is joined, and its association and
        // alias go into the state so the next hop joins from them.
        if (!chain) {
            if (element1 != null) {
                addJoinClauseElement(element1);
            }
            state.association = aMetaAssociationRef;
            state.alias = fromAlias;
            return;
        }
        JoinClauseElement element2 = createChainedJoin(element, location, state, destination, object, target.metaObject, isBacklink, aMetaAssociationRef, info, fromAlias);

        // element1 is null for a first-hop system association, which adds no join of its own.
        if (element1 != null) {
            addJoinClauseElement(element1);
        }
        addJoinClauseElement(element2);

        // At the last hop, joins held by the context under the destination's unique name are
        // appended after it, and INNER ones take this element's operator type.
        if (destination) {
            Iterable<JoinClauseElement> aElementsToOptimize = this.context.getJoins().removeJoins(element2.getFromLocation().getUniqueName());
            if (aElementsToOptimize != null) {
                for (JoinClauseElement element3 : aElementsToOptimize) {
                    if (JoinOperator.JoinOperatorType.INNER.equals(element3.getOperator().getType())) {
                        element3.getOperator().setType(element.getOperator().getType());
                    }
                    addJoinClauseElement(element3);
                }
            }
        }
    }

    private JoinTarget findJoinTarget(String source2, boolean source1, JoinState state, boolean isSystemOwner) {
        JoinTarget target;
        // The first hop resolves its source from the query's from entries; later hops take it from
        // the previous hop's state.
        if (source1) {
            target = lookupJoinTarget(source2, isSystemOwner);
        } else {
            target = resolveJoinTarget(source2, state);
        }
        return target;
    }

    private JoinTarget lookupJoinTarget(String source2, boolean isSystemOwner) {
        // Looks the source up by name, then by from cursor; a name found in neither is treated as
        // a meta object name.
        FromEntry entry = (FromEntry) this.context.getFromsByName().get(source2);
        if (entry == null) {
            entry = this.context.getFromCursor(source2);
        }
        // A from entry without a location stands for a sub query, which joins cannot build on.
        if (entry != null && entry.getFromLocation() == null) {
            throw new ConnectionBusRuntimeException("Query with sub query cannot contain join elements.");
        }

        boolean isAlias = false;
        String sourceName;
        if (entry != null) {
            sourceName = entry.getFromLocation().getLastElement();
            // When the entry's last element differs from the given name, that name is an alias and
            // becomes the table alias unchanged; otherwise the generated table name is used.
            if (!sourceName.equals(source2)) {
                isAlias = true;
            }
            if (isSystemOwner) {
                entry.mark();
            }
        } else {
            sourceName = source2;
        }
        IMetaObject object = MetaLookup.getMetaObject(this.core, sourceName);

        String tableAlias;
        if (isAlias) {
            tableAlias = source2;
        } else {
            tableAlias = this.context.getNames().getTableName(object);
        }
        String idColumn = this.context.getNames().getColumnName(object.getName(), "id");
        return new JoinTarget(object, tableAlias, idColumn, isAlias);
    }

    private JoinTarget resolveJoinTarget(String source2, JoinState state) {
        JoinTarget target;
        IMetaObject object = MetaLookup.getMetaObject(core, source2);
        String idColumn;
        // After a hop without a chained join, the next hop compares against that association's id
        // column; after a chained join the state's association is null and the object's own id
        // column is used.
        if (state.association != null) {
            idColumn = state.association.getIdColumn();
        } else {
            idColumn = this.context.getNames().getColumnName(object.getName(), "id");
        }
        target = new JoinTarget(object, state.alias, idColumn, false);
        return target;
    }

    private AssociationIdColumn createMetaAssociationRef(String assoc,
            boolean didHaveAt, boolean isBacklink, JoinTarget target, IMetaObject object) {
        AssociationIdColumn aMetaAssociationRef;
        if (isBacklink) {
            aMetaAssociationRef = createAssociation(object, assoc, true);
        } else {
            aMetaAssociationRef = createAssociation(target.metaObject, assoc, didHaveAt);
        }
        return aMetaAssociationRef;
    }

    private AssociationIdColumn createAssociation(IMetaObject object, String associationName, boolean isFromChild) {
        IMetaAssociation metaAssociation = MetaLookup.getMetaAssociation(object, associationName);
        // An unknown association name aborts with an exception naming both the association and the
        // meta object.
        if (metaAssociation == null)
            throw new ConnectionBusRuntimeException("There isn't a meta association with name '" + associationName + "' of meta object '" + object.getName() + "'.");
        AssociationIdColumn aMetaAssociationRef = new AssociationIdColumn(core, context.getNames(), metaAssociation, object, isFromChild);
        return aMetaAssociationRef;
    }

    private String resolveAlias(boolean source1, boolean isSysOwner, String source2, JoinTarget target,
            IMetaAssociation metaAssociation) {
        String fromAlias;
        // A system association on the first hop reuses the source's alias, either as the caller
        // wrote it or as its table name; later hops, and every other association, get a newly made
        // alias.
        if (isSysOwner) {
            if (source1) {
                if (target.useAsIs){
                    fromAlias=source2;
                }else{
                    fromAlias= target.tableAlias;
                }
            } else {
                fromAlias=createAlias(target.metaObject.getName());
            }
        } else {
            fromAlias = createAlias(metaAssociation.getName());
        }

        return fromAlias;
    }

    private SelectColumnInfo createColumnInfo(boolean isFirst, JoinTarget target,
            IMetaObject object, IMetaAssociation association, String alias, JoinState state) {
        SelectColumnInfo info = new SelectColumnInfo(association);
        info.setSourceAlias(target.tableAlias);
        info.setFromAlias(alias);

        // When the association's parent is the source object type, the source alias becomes the
        // parent alias; on a later hop after one without a chained join, that association's id
        // column is recorded too.
        if (this.core.isSubClassOf(association.getParent(), target.metaObject)) {
            info.setMetaobject(target.metaObject);
            info.setAssociationParentAlias(target.tableAlias);
            if (!isFirst && state.association != null) {
                info.setAssociationParentIdColumn(state.association.getIdColumn());
            }
        } else {
            info.setMetaobject(object);
        }
        return info;
    }

    private JoinClauseElement createJoinElement(JoinOperator.JoinOperatorType type, boolean source1,
            boolean isSysOwner, JoinTarget target, AssociationIdColumn association, String fromAlias,
            SelectColumnInfo info) {
        JoinClauseElement element;
        // For a system association on the first hop no element is built. On later hops the source
        // object's table is joined again under the new alias on its id, and that alias becomes the
        // parent alias with no id column.
        if (isSysOwner) {
            if (source1) {
                element = null;
            } else {
                NameGenerator nameGenerator = this.context.getNames();

                element = createEqualityJoin(type, nameGenerator.getTableName(target.metaObject), fromAlias, nameGenerator.getColumnName(target.metaObject.getName(), "id"), target);
                FromLocation fromLocation = element.getFromLocation();
                info.setAssociationParentAlias(fromAlias);
                info.setAssociationParentIdColumn(null);
                info.setDestinationAlias(fromLocation.getUniqueName());
                fromLocation.setSecurityColumnNames(info);
            }
        } else {
            // Other associations join the association table under the new alias, comparing its
            // join column with the source's id column.
            element = createEqualityJoin(type, association.getTableName(), fromAlias, association.getJoinColumn(), target);
            FromLocation fromLocation = element.getFromLocation();
            info.setDestinationAlias(fromLocation.getUniqueName());
            fromLocation.setSecurityColumnNames(info);
        }
        return element;
    }

    private JoinClauseElement createEqualityJoin(JoinOperator.JoinOperatorType type, String tableName, String alias, String idColumn, JoinTarget target) {
        JoinClauseElement element = new JoinClauseElement(type);
        element.setFromLocation(new FromLocation(tableName, alias));
        WhereTerm term = new WhereTerm(WhereTerm.WhereTermOperatorType.EQUAL);
        // The condition reads alias.idColumn = sourceAlias.sourceIdColumn, and the right-hand
        // field is also registered as a select column in the context.
        term.setLeftElementField(new SecureSelectorLocation(alias + "." + idColumn));
        SecureSelectorLocation rightField = new SecureSelectorLocation(target.tableAlias + '.' + target.idColumn);
        term.setRightElementField(rightField);
        this.context.addSelectColumn(rightField);
        WhereClause clause = new WhereClause();
        clause.addItem(term);
        element.setWhereClause(clause);
        return element;
    }

    /**
     * Builds the join onto the destination entity's table. At the last hop it keeps the path's own
     * alias. Otherwise it generates one and resets the state so the next hop joins on this
     * entity's id. At the last hop, the element's own where clause is merged into the join condition.
     */
    private JoinClauseElement createChainedJoin(JoinClauseElement element, FromLocation location,
            JoinState state, boolean destination, IMetaObject object,
            IMetaObject dest, boolean isBacklink, AssociationIdColumn association,
            SelectColumnInfo info, String source2) {
        NameGenerator nameGenerator = this.context.getNames();
        String newName = nameGenerator.getTableName(object);
        FromLocation location1 = new FromLocation(newName);

        IMetaAssociation metaAssociation = association.getMetaAssociation();
        // At the last hop the matching from entry is marked only for backlinks or for associations
        // that do not link the destination object, the same test addJoinStep uses to force a
        // chain.
        if (destination) {
            FromEntry entry1 = (FromEntry) this.context.getFromsByName().get(location.getUniqueName());
            if (entry1 != null) {
                if (isBacklink || (!metaAssociation.getParent().equals(object) && !metaAssociation.getChild().equals(object))) {
                    entry1.mark();
                }
            }
            String alias = location.getAlias();
            if (alias != null) {
                location1.setAlias(alias);
            }
        } else {
            String alias = createAlias(object.getName());
            location1.setAlias(alias);
            state.association = null;
            state.alias = alias;
        }

        JoinClauseElement element1 = new JoinClauseElement(element.getOperator().getType());
        element1.setFromLocation(location1);

        // When the association's parent is not the source type, the parent alias points at this
        // destination table instead.
        if (!this.core.isSubClassOf(metaAssociation.getParent(), dest)) {
            info.setAssociationParentAlias(location1.getUniqueName());
        }
        info.setDestinationAlias(location1.getUniqueName());
        WhereTerm term = new WhereTerm(WhereTerm.WhereTermOperatorType.EQUAL);
        String rightColumn;
        // A backlink compares the association's join column on the destination table, and any
        // other hop compares the destination's own id column; either is matched against the
        // association id column under the alias passed in as source2.
        if (isBacklink){
            rightColumn=association.getJoinColumn();
        }else{
            rightColumn = nameGenerator.getColumnName(object.getName(), "id");
        }
        term.setLeftElementField(new SecureSelectorLocation(location1.getUniqueName() + '.' + rightColumn));
        String leftColumn = association.getIdColumn();
        SecureSelectorLocation rightField = new SecureSelectorLocation(source2 + "." + leftColumn);
        term.setRightElementField(rightField);
        this.context.addSelectColumn(rightField);
        WhereClause clause = new WhereClause();
        clause.addItem(term);
        element1.setWhereClause(clause);
        // Only the last hop carries the element's own where clause into its join condition.
        if (destination && element.getWhereClause() != null) {
            mergeWhereClause(element.getWhereClause(), clause);
        }

        return element1;
    }

    /**
     * When the join condition and the where clause share operator type and deny flag, the clause's
     * items are copied in one by one; otherwise the whole clause is added as a single nested item.
     */
    private void mergeWhereClause(WhereClause whereClause, WhereClause whereClause1) {
        if (whereClause1.getWhereClauseOperatorType().equals(whereClause.getWhereClauseOperatorType()) &&
            whereClause1.mustDeny() == whereClause.mustDeny()) {
                if (whereClause.getItems() != null) {
                    for (WhereClauseItem whereClauseItem : whereClause.getItems()) {
                        whereClause1.addItem(whereClauseItem);
                    }
                }
            } else {
                whereClause1.addItem(whereClause);
            }
    }

    public SelectColumnInfo getSecurityColumn(String name) {
        return this.securityColumns == null ? null : (SelectColumnInfo) this.securityColumns.get(name);
    }

    /**
     * Adds an element unless the join clause already contains it, then records the element's first
     * security column info under its destination alias, replacing any earlier entry for that
     * alias.
     */
    public void addJoinClauseElement(JoinClauseElement element) {
        if (this.joinClause == null) {
            this.joinClause = new JoinClause();
            this.joinClause.addElements(element);
        } else if (!this.joinClause.contains(element)) {
            this.joinClause.addElements(element);
        }
        Set securityColumnNames = element.getFromLocation().getSecurityColumnNames();
        if ((securityColumnNames != null) && (securityColumnNames.size() > 0)) {
            if (this.securityColumns == null) {
                this.securityColumns = new HashMap();
            }
            SelectColumnInfo info = (SelectColumnInfo) securityColumnNames.iterator().next();
            this.securityColumns.put(info.getDestinationAlias(), info);
        }
    }

    private String createAlias(String memberName) {
        // The alias source is "a", the context's join index and the member name, so index 2 with
        // "Module.Assoc" gives "a2Module.Assoc" before the name generator maps it.
        return this.context.getNames().getAlias("a" + this.context.getJoinIndex() + memberName);
    }

    public JoinClause getJoinClause() {
        return this.joinClause;
    }
}
