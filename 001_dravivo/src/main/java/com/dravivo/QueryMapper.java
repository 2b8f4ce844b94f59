/*
 * Translates a parsed OQL select query into the query tree that is executed, plus any dependent
 * count and aggregate queries. translate sends union queries to translateUnion, which maps each
 * part with its own mapper and lifts ordering, limit and offset onto the combined query; any other
 * query gets one mapper, whose constructor registers the from and join sources before mapQuery
 * runs. mapQuery filters the where clause, resolves locations, rewrites grouping, having, ordering
 * and joins, lets the join builder process joins and applies access-right filters. It then drops
 * joins whose id column nobody referenced, and buildSelect assembles the result. The mapper also
 * serves as the QueryContext its helper classes call back into, so they share its select columns,
 * where clause, registered selectors and from sources.
 */
package com.dravivo;

import com.dravivo.core.objectmanagement.meta.metamodel.MetaObjectAccess;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.retrieve.query.oql.AggregateExpr;
import com.dravivo.connectionbus.retrieve.query.oql.FromClause;
import com.dravivo.connectionbus.retrieve.query.oql.FromClauseElement;
import com.dravivo.connectionbus.retrieve.query.oql.FromLocation;
import com.dravivo.connectionbus.retrieve.query.oql.JoinClause;
import com.dravivo.connectionbus.retrieve.query.oql.JoinClauseElement;
import com.dravivo.connectionbus.retrieve.query.oql.JoinOperator;
import com.dravivo.connectionbus.retrieve.query.oql.Location;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumn;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumnInfo;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumns;
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.connectionbus.retrieve.query.oql.SelectorLocation;
import com.dravivo.connectionbus.retrieve.query.oql.SubQuery;
import com.dravivo.connectionbus.retrieve.query.oql.ValueBoolean;
import com.dravivo.connectionbus.retrieve.query.oql.ValueNull;
import com.dravivo.connectionbus.retrieve.query.oql.ValueString;
import com.dravivo.connectionbus.retrieve.query.oql.WhereClause;
import com.dravivo.connectionbus.retrieve.query.oql.WhereClauseItem;
import com.dravivo.connectionbus.retrieve.query.oql.WhereTerm;
import com.dravivo.core.component.ICore;
import com.dravivo.core.objectmanagement.SecurityRuntimeException;
import com.dravivo.systemwideinterfaces.connectionbus.QueryParser;
import com.dravivo.systemwideinterfaces.connectionbus.requests.IRetrievalSchema;
import com.dravivo.systemwideinterfaces.connectionbus.requests.ResultType;
import com.dravivo.systemwideinterfaces.connectionbus.requests.types.IGetRequest;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.meta.IMetaAssociation;
import com.dravivo.systemwideinterfaces.core.meta.IMetaObject;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.ObjectUtils;

public class QueryMapper implements QueryContext {
    /**
     * Setup for this query; its query, request, context, schema and parent are read through the
     * getters below rather than kept in separate fields.
     */
    private final QueryOptions options;
    private final NameGenerator nameGenerator;
    private final ICore core;
    /**
     * Sources of the original query keyed by unique name: from elements and join locations, each
     * registered in initFromSources, plus those added by putFromLocation.
     */
    private LinkedHashMap<String, FromEntry> fromSources;
    /**
     * Sources added by addFromLocation; created on first use, so it stays null when none are added
     * and getFromCursor then returns null.
     */
    private LinkedHashMap<String, FromEntry> joinSources;
    /**
     * Holds joins until markReferenced removes those of an alias and hands them to the join
     * builder; getLocationFor also asks it for subtype joins.
     */
    private final JoinRegistry joinFinder;
    /**
     * Bindings from "fromUniqueName:primitiveName" to the selector chosen for that primitive,
     * filled by addPrimitiveColumn and exposed by getLocationsByName.
     */
    private final Map<String, ColumnReference> columnBindings;
    private final LocationResolver locationResolver;
    private ConnectionBusMapping clauseRewriter;
    private SelectColumns selectColumns;
    /**
     * Index of selectColumns by location unique name or alias; created together with selectColumns
     * in addSelectColumn.
     */
    private Map<String, SelectColumn> selectColumnsByAlias;
    private WhereClause whereClause;
    private SelectColumns groupColumns;
    private WhereClause havingClause;
    /**
     * Keys already present in groupColumns, so replaceSelectColumn adds each key only once.
     */
    private Map<String, SelectColumn> groupColumnsByAlias;
    /**
     * Id selector of the primary source, built once by getCurrentSelector and reused afterwards.
     */
    private SelectorLocation primarySelector;
    /**
     * Ids referenced by the access-right conditions; set by retrieveAccessIds and set again by
     * applySecurityFilters when security applies.
     */
    private Set<UUID> accessIds;
    /**
     * Collects the joins that end up in the produced query; buildSelect takes its join clause.
     */
    private final QueryJoinBuilder joinRegistry;
    private IMetaObject metaObject;
    /**
     * Primary from element: the first element of the from clause, or a location set by
     * putFromLocation.
     */
    private FromClauseElement fromElement;
    /**
     * Selectors registered by alias, or by name when unaliased, so mergeJoinedLocations and
     * tryInlineJoin can rename them when a join is removed.
     */
    private Multimap<String, SelectorLocation> aliasedSelectors;
    /**
     * Alias counter; only a mapper without a parent increments it (see getJoinIndex).
     */
    private int aliasCounter;
    /**
     * Cached result of isOuterJoined; null until first asked.
     */
    private Boolean entityResult;

    /**
     * Order matters: core and nameGenerator must be set before initFromSources, which builds
     * FromEntry objects from them, and a subquery is translated there with this mapper as parent,
     * so its aliases draw on this mapper's counter.
     */
    private QueryMapper(QueryOptions setup) {
        options = setup;
        core = setup.getCore();
        nameGenerator = setup.nameMapper;
        initFromSources(setup.query);
        joinFinder = new JoinRegistry(this);
        columnBindings = new HashMap<>();
        locationResolver = new LocationResolver(this);
        joinRegistry = new QueryJoinBuilder(this);
    }

    /**
     * Any query that is not a union is mapped by one new mapper. The result is null when the
     * security step finds no access condition, because mapQuery then builds no select.
     */
    public static DependentQuery translate(QueryOptions setup) {
        if (setup.query.isUnion()) {
            return translateUnion(setup);
        }

        QueryMapper mapper = new QueryMapper(setup);

        return mapper.mapQuery();
    }

    /**
     * Maps each part of a union separately and combines the mapped parts under a new union
     * SelectQuery. Ordering, limit and offset end up on the combined query, taken from the first
     * part; the first mapper also builds the count and aggregate queries against the combined
     * query.
     */
    private static DependentQuery translateUnion(QueryOptions setup) {
        List selectQueries = setup.query.getSelectQueries();
        // A union needs at least two parts: a null list and lists of zero or one part are
        // rejected.
        if (selectQueries == null) {
            throw new ConnectionBusRuntimeException("Query is a union query, but no union parts are specified.");
        }

        if (selectQueries.size() <= 1) {
            throw new ConnectionBusRuntimeException("Query is a union query, but 0 or 1 union parts are specified.");
        }

        // Ordering given on the union itself is moved onto the first part so that part's mapper
        // resolves it; the first part's own ordering is replaced.
        if (setup.query.getOrderByTerms() != null) {
            ((SelectQuery) selectQueries.get(0)).setOrderByTerms(setup.query.getOrderByTerms());
        }

        // If neither the union nor the first part orders, an ordering written on the last part is
        // used instead; for example an ORDER BY on the last of three parts is set on the first.
        SelectQuery lastQuery = ((SelectQuery) selectQueries.get(selectQueries.size() - 1));
        if (((SelectQuery) selectQueries.get(0)).getOrderByTerms() == null && lastQuery.getOrderByTerms() != null) {
            ((SelectQuery) selectQueries.get(0)).setOrderByTerms(lastQuery.getOrderByTerms());
        }

        SelectQuery newQuery = new SelectQuery();
        DependentQuery dQuery = null;
        newQuery.setUnion(true);
        QueryMapper firstMapper = null;
        // Each part gets a copy of the setup with its own query swapped in, the union's predefined
        // parameter values and a mapper of its own.
        for (SelectQuery selectQuery : (List<SelectQuery>) selectQueries) {
            // dQuery is set once the first part is mapped, so every later part loses its ordering
            // and only the first part's ordering survives.
            if (dQuery != null) {
                selectQuery.setOrderByTerms(null);
            }

            selectQuery.setPreDefinedParameterValues(setup.query.getPreDefinedParameterValues());
            QueryOptions selectSetup = setup.copy();
            selectSetup.query = selectQuery;
            QueryMapper mapper = new QueryMapper(selectSetup);
            DependentQuery dep = mapper.mapQuery();
            if (dQuery == null) {
                firstMapper = mapper;
                dQuery = dep;
            }

            SelectQuery query = dep.getQuery();
            newQuery.addSelectQuery(query);
            // The union-all flag is read from the unmapped part and set on its mapped query.
            if (selectQuery.isUnionAll()) {
                query.setUnionAll(true);
            }
        }

        DependentQuery retVal = new DependentQuery();
        retVal.setQuery(newQuery);
        // The combined query takes its name and dependents from the first part, and the first
        // part's ordering, limit and offset move up to it; the part's own values are cleared to
        // null and zero so they apply once, to the whole union.
        if (dQuery != null) {
            SelectQuery query = dQuery.getQuery();
            newQuery.setName(query.getName());
            if (dQuery.getDependents() != null) {
                for (DependentQuery dependent : dQuery.getDependents()) {
                    retVal.addDependents(new DependentQuery[] { dependent });
                }
            }

            newQuery.setOrderByTerms(query.getOrderByTerms());
            newQuery.setLimit(query.getLimit());
            newQuery.setOffset(query.getOffset());
            query.setOrderByTerms(null);
            query.setLimit(0L);
            query.setOffset(0L);
        }

        // A positive limit or offset on the union itself overrides what came from the first part;
        // zero keeps it.
        if (setup.query.getLimit() > 0L) {
            newQuery.setLimit(setup.query.getLimit());
        }

        if (setup.query.getOffset() > 0L) {
            newQuery.setOffset(setup.query.getOffset());
        }

        // The count and aggregate queries are built by the first part's mapper but against the
        // combined query, so they cover all parts.
        if (firstMapper != null) {
            if (setup.request.shouldRetrieveCount()) {
                firstMapper.addRowCount(retVal, newQuery);
            }

            if (setup.retrievalSchema != null && setup.retrievalSchema.getAggregateRowDefinitions().size() > 0) {
                firstMapper.addAggregateRows(retVal, newQuery);
            }
        }

        return retVal;
    }

    /**
     * Runs the mapping steps in a fixed order, which differs between an entity query, whose
     * primary from element is a FromLocation, and one whose primary element is a subquery. Returns
     * null when applySecurityFilters reports no access condition, otherwise the result of
     * buildSelect.
     */
    private DependentQuery mapQuery() {
        boolean deepFetch = true;

        try {
            boolean entityQuery = fromElement instanceof FromLocation;
            if (entityQuery) {
                applyWhereFilter();
            }

            if (entityQuery) {
                resolveFromLocations();
            } else {
                resolveJoinLocations();
            }

            // These steps run only for entity queries: access ids are collected first, then
            // grouping, having, ordering and join conditions are rewritten, and finally path
            // locations in the from clause become inner joins.
            if (entityQuery) {
                retrieveAccessIds();
                applyGroupColumns();
                applyHavingFilter();
                applyFilterRewrite();
                rewriteJoinClauses();
                moveFromLocationsToJoins();
            }

            // Join processing runs for both kinds of query, after all rewrites have registered
            // their joins.
            joinRegistry.processJoins();
            if (!entityQuery) {
                deepFetch = true;
            } else {
                // Security filters are skipped when the retrieval schema asks for declared members
                // only; non-entity queries skip them as well.
                boolean optitional = getRetrievalSchema() != null && getRetrievalSchema().useOnlyDeclaredMembers();
                if (optitional) {
                    deepFetch = true;
                } else {
                    deepFetch = applySecurityFilters();
                }
            }

            // Runs last because only now is it known which sources had their id column referenced,
            // that is, marked.
            mergeJoinedLocations();
        } catch (ConnectionBusRuntimeException e) {
            String actualQuery = getQuery().toString();
            throw new ConnectionBusRuntimeException(e.getLocalizedMessage()
                    + ", exception occurred on mapping the following query: " + actualQuery, e);
        }

        DependentQuery result;
        if (deepFetch) {
            result = buildSelect();
        } else {
            result = null;
        }

        return result;
    }

    /**
     * Gathers the ids referenced by the access rules, in join mode with rights skipped and access
     * checked only for inline setups, so getSelectedIds can expose them while grouping and
     * rewriting run. applySecurityFilters later builds them again without skipping rights.
     */
    private void retrieveAccessIds() {
        RetrieveRightsBuilder rs = new RetrieveRightsBuilder(this, options.enabled);
        rs.setJoinMode(true);
        rs.setSkipRights(true);
        rs.setCheckAccess(options.isInline());
        WhereClauseCollector col = rs.buildResult(getMetaObject(), options.getVisitedIds());
        accessIds = col.getReferencedIds();
    }

    /**
     * Returns true when security does not apply or a condition exists, and false when the
     * collector has no condition, which makes mapQuery return null. When a condition exists, the
     * where clause and group columns are constrained by the referenced ids, security case columns
     * may be added, and the collector's where clause is ANDed in as needed.
     */
    private boolean applySecurityFilters() {
        RetrieveRightsBuilder rs = new RetrieveRightsBuilder(this, options.enabled);
        if (!rs.isSecurityApplicable()) {
            return true;
        } else {
            rs.setJoinMode(true);
            rs.setCheckAccess(options.isInline());
            WhereClauseCollector col = rs.buildResult(getMetaObject(), options.getVisitedIds());
            accessIds = col.getReferencedIds();
            // With no referenced ids, the ids already visited by the setup are used; the set
            // returned by the collector is extended in place.
            if (accessIds.size() == 0 && options.getVisitedIds() != null) {
                accessIds.addAll(options.getVisitedIds());
            }

            if (!col.hasCondition()) {
                core.getLogger("ConnectionBus_Security").debug("No access rights to execute query '" + getQuery() + '\'');
                return false;
            } else {
                ConnectionBusMapping mapping;
                // Existing where terms and group columns are tied to the referenced ids before
                // further conditions are added.
                if (whereClause != null) {
                    mapping = this.getColumnBuilder();
                    mapping.applyConstraints(whereClause, col.getReferencedIds());
                }

                if (groupColumns != null) {
                    GroupColumnsRewriter.wrapColumns(this, groupColumns, col.getReferencedIds());
                }

                // apply stays true when options.enabled is off; otherwise it becomes the allowAll
                // result of addSecurityClauses.
                boolean apply = true;
                if (options.enabled) {
                    apply = addSecurityClauses(col, apply);
                }

                // The collector's condition is added unless apply held and the where clause
                // already carries a constraint term for exactly these ids. For example, with apply
                // false the condition is added whenever the collector has items.
                if (col.hasItems() && (!apply || !matchesAccessIds(col.getReferencedIds()))) {
                    this.addWhereItem((WhereClauseItem) col.buildWhereClause());
                }

                return true;
            }
        }
    }

    /**
     * When the select has any aggregate column, aggregate access is handled by hasAggregateColumns
     * and apply is returned unchanged. Otherwise one case column per access key of each group is
     * added to the select, aliased __sec_ plus a fresh join index such as __sec_4, and the result
     * is allowAll.
     */
    private boolean addSecurityClauses(WhereClauseCollector col, boolean apply) {
        if (this.hasAggregateColumns(col)) {
            return apply;
        } else {
            List<ConditionGroup> groups = col.getGroups();
            // allowAll holds when the collector has items and hasMissingRights finds no requested
            // right missing on any key; each case column then yields true unconditionally.
            boolean allowAll = col.hasItems() && this.hasMissingRights(groups);
            Iterator groupIterator = groups.iterator();

            while (groupIterator.hasNext()) {
                ConditionGroup group = (ConditionGroup) groupIterator.next();
                Iterator keyIterator = group.getKeys().iterator();

                while (keyIterator.hasNext()) {
                    MetaObjectAccess key = (MetaObjectAccess) keyIterator.next();
                    SourcedCaseExpr cex = new SourcedCaseExpr(key);
                    if (allowAll) {
                        cex.addWhen(ValueBoolean.getInstanceTrue(), ValueBoolean.getInstanceTrue());
                    } else {
                        WhereClauseItem secureExpr = group.getItem(key);
                        // For a distinct-root group the key's condition only counts for rows of
                        // that group's type: it is ANDed with a term comparing the primary id
                        // selector with the type name.
                        if (group.isDistinctRoot()) {
                            WhereClause whenClause = new WhereClause(WhereClause.WhereClauseOperatorType.AND);
                            WhereTerm matchType = new WhereTerm(WhereTerm.WhereTermOperatorType.EQUAL);
                            matchType.setLeftElementField(this.getCurrentSelector());
                            matchType.setRightElementField(new ValueString(group.getMetaObject().getName()));
                            whenClause.addItem(matchType);
                            whenClause.addItem(secureExpr);
                            secureExpr = whenClause;
                        }

                        // Rows matching the key's condition get true, all others false.
                        cex.addWhen((WhereClauseItem) secureExpr, ValueBoolean.getInstanceTrue());
                        cex.setElseExpr(ValueBoolean.getInstanceFalse());
                    }

                    cex.setAlias("__sec_" + this.getJoinIndex());
                    this.addSelectColumn(cex);
                }
            }

            return allowAll;
        }
    }

    /**
     * Returns true when any select column is an AggregateExpr and applies aggregate access to each
     * of them on the way; caches carries the id sets already handled from one aggregate to the
     * next.
     */
    private boolean hasAggregateColumns(WhereClauseCollector col) {
        boolean fail = false;
        Set caches = null;
        ListIterator index = this.selectColumns.listIterator();

        while (index.hasNext()) {
            SelectColumn column = (SelectColumn) index.next();
            if (column instanceof AggregateExpr) {
                fail = true;
                caches = this.applyAggregateAccess(col, caches, index, (AggregateExpr) column);
            }
        }

        return fail;
    }

    /**
     * Asks a rights builder created with the enabled flag false for the aggregate's access filter.
     * A filter whose id sets were not seen before becomes the mapper's where clause and its id
     * sets are remembered; a repeated id set leaves the where clause alone. The cache set is
     * created on first use and returned so the caller can pass it on.
     */
    private Set<Set<Set<UUID>>> applyAggregateAccess(WhereClauseCollector col, Set<Set<Set<UUID>>> caches,
            ListIterator<SelectColumn> index, AggregateExpr column) {
        RetrieveRightsBuilder test = new RetrieveRightsBuilder(this, false);

        try {
            AccessFilter filter = test.filterAggregate(column, col.getReferencedIds());
            if (filter != null && filter.getWhereClause() != null) {
                Set idSets = filter.getIdSets();
                if (caches == null || !caches.contains(idSets)) {
                    this.setWhereClause(filter.getWhereClause());
                    if (caches == null) {
                        caches = new HashSet<>();
                    }

                    caches.add(idSets);
                }
            }
        } catch (SecurityRuntimeException e) {
            // Without access the aggregate is replaced by a null value
            ValueNull value;
            // An aliased aggregate hands its unique name to the null value, so the column keeps
            // its name; index.set swaps the value in place without disturbing the iteration.
            if (column.getAlias() != null) {
                value = new ValueNull(column.getUniqueName());
            } else {
                value = ValueNull.getInstance();
            }

            index.set(value);
        }

        // Runs whether or not access was granted.
        column.setAccessToAll();
        return caches;
    }

    /**
     * Returns true only when the context is not sudo, the setup is not cascading, and no access
     * key in any group lacks a requested right; sudo or cascade setups always get false. All three
     * checks are requested when the request asks for all rights, else each follows the request's
     * own flag. A key lacks a right when delete is requested but not allowed, or when a requested
     * read or write check fails on a primitive or parent association of the primary meta object.
     */
    private boolean hasMissingRights(List<ConditionGroup> groups) {
        if (!this.getContext().isSudo() && !this.getSetup().isCascade()) {
            boolean found = false;
            IMetaObject info = this.getMetaObject();
            boolean readCheck = false;
            boolean writeCheck = false;
            boolean deleteCheck = false;
            if (this.getRequest().mustRetrieveAllAccessRights()) {
                writeCheck = true;
                readCheck = true;
                deleteCheck = true;
            } else {
                writeCheck = this.getRequest().mustRetrieveAccessRight(1);
                readCheck = this.getRequest().mustRetrieveAccessRight(2);
                deleteCheck = this.getRequest().mustRetrieveAccessRight(8);
            }

            Iterator groupIterator = groups.iterator();

            groupLoop: while (groupIterator.hasNext()) {
                ConditionGroup col = (ConditionGroup) groupIterator.next();
                Iterator keyIterator = col.getKeys().iterator();

                while (keyIterator.hasNext()) {
                    MetaObjectAccess alias = (MetaObjectAccess) keyIterator.next();
                    // The first missing right ends the whole scan through the labelled break.
                    if (deleteCheck && !alias.isAllowDelete()) {
                        found = true;
                        break groupLoop;
                    }

                    Iterator memberIterator;
                    IMetaPrimitive mp;
                    // Read access is checked first, then write access when it is requested and
                    // nothing is missing yet.
                    if (readCheck) {
                        memberIterator = info.getMetaPrimitives().iterator();

                        while (memberIterator.hasNext()) {
                            mp = (IMetaPrimitive) memberIterator.next();
                            if (!alias.hasReadAccess(mp.getName())) {
                                found = true;
                                break;
                            }
                        }

                        // Associations are checked only while no primitive has failed.
                        if (!found) {
                            memberIterator = info.getMetaAssociationsParent().iterator();

                            while (memberIterator.hasNext()) {
                                IMetaAssociation dravivoAssociation = (IMetaAssociation) memberIterator.next();
                                if (!alias.hasReadAccess(dravivoAssociation.getName())) {
                                    found = true;
                                    break;
                                }
                            }
                        }
                    }

                    if (writeCheck && !found) {
                        memberIterator = info.getMetaPrimitives().iterator();

                        while (memberIterator.hasNext()) {
                            mp = (IMetaPrimitive) memberIterator.next();
                            if (!alias.hasWriteAccess(mp.getName())) {
                                found = true;
                                break;
                            }
                        }

                        if (!found) {
                            memberIterator = info.getMetaAssociationsParent().iterator();

                            while (memberIterator.hasNext()) {
                                IMetaAssociation dravivoAssociation = (IMetaAssociation) memberIterator.next();
                                if (!alias.hasWriteAccess(dravivoAssociation.getName())) {
                                    found = true;
                                    break;
                                }
                            }
                        }
                    }

                    if (found) {
                        break groupLoop;
                    }
                }
            }

            // found means something is missing, so the result is its negation.
            return !found;
        } else {
            return false;
        }
    }

    /**
     * False when there is no where clause; otherwise true when matchesClause finds the referenced
     * ids already constrained.
     */
    private boolean matchesAccessIds(Set<UUID> referencedIds) {
        return this.whereClause != null && this.matchesClause(referencedIds, this.whereClause);
    }

    // For AND clauses one matching item suffices, for OR clauses every item has to match
    private boolean matchesClause(Set<UUID> referencedIds, WhereClause whereClause) {
        boolean isOr = WhereClause.WhereClauseOperatorType.OR.equals(whereClause.getWhereClauseOperatorType());
        boolean match = false;
        Iterator itemIterator = whereClause.getItems().iterator();

        while (itemIterator.hasNext()) {
            WhereClauseItem item = (WhereClauseItem) itemIterator.next();
            if (item instanceof WhereClause) {
                match = this.matchesClause(referencedIds, (WhereClause) item);
            } else {
                match = this.matchesTerm(referencedIds, (WhereTerm) item);
            }

            // Stops at the first item that decides the result: for AND with items [false, true,
            // false] it stops at the second and returns true, for OR with [true, false, true] it
            // stops at the second and returns false. An empty clause returns false.
            if (match ? !isOr : isOr) {
                break;
            }
        }

        return match;
    }

    /**
     * Only constraint terms can match, and only when their meta-object access ids equal the given
     * set; ObjectUtils.equals treats two nulls as equal.
     */
    private boolean matchesTerm(Set<UUID> referencedIds, WhereTerm term) {
        boolean retValue;
        if (term.isConstraintsQueryTerm()) {
            retValue = ObjectUtils.equals(referencedIds, term.getMetaobjectAccessIds());
        } else {
            retValue = false;
        }

        return retValue;
    }

    /**
     * ANDs term into the mapper's where clause. An AND clause with items gets term appended; an OR
     * clause with items is wrapped, so (a OR b) plus t becomes ((a OR b) AND t). With no clause or
     * an empty one, a WhereClause term becomes the clause and any other term is wrapped in a new
     * AND clause.
     */
    protected void addWhereItem(WhereClauseItem term) {
        WhereClause where = this.getWhereClause();
        if (where != null && where.getItems().size() != 0) {
            if (WhereClause.WhereClauseOperatorType.AND.equals(where.getWhereClauseOperatorType())) {
                where.addItem(term);
            } else {
                WhereClause newWhere = new WhereClause(WhereClause.WhereClauseOperatorType.AND);
                newWhere.addItem(where);
                newWhere.addItem(term);
                this.setWhereClause(newWhere);
            }
        } else if (term instanceof WhereClause) {
            this.setWhereClause((WhereClause) term);
        } else {
            where = new WhereClause(WhereClause.WhereClauseOperatorType.AND);
            where.addItem(term);
            this.setWhereClause(where);
        }

    }

    /**
     * Assembles a fresh SelectQuery from the original query's distinct flag, dependent term, from
     * clause, ordering, offset and limit, and from the mapper's own select columns, joins, where
     * clause, group columns and having clause. AssociationQueryBuilder turns it into the returned
     * DependentQuery, which then receives the count query, aggregate queries, access ids and
     * retrieval schema.
     */
    private DependentQuery buildSelect() {
        SelectQuery query = this.getQuery();
        SelectQuery retVal = new SelectQuery();
        JoinClause joins = joinRegistry.getJoinClause();
        if (query.isDistinct()) {
            retVal.setDistinct(true);
        }

        IMetaObject objectType = this.getMetaObject();
        // A query whose primary element is a subquery has no meta object and leaves the name
        // unset.
        if (objectType != null) {
            retVal.setName(objectType.getName());
        }

        retVal.setDependentWhereTerm(query.getDependentWhereTerm());
        retVal.setSelectColumns(this.getSelectColumns());
        retVal.setFrom(query.getFrom());
        retVal.setJoin(joins);
        retVal.setWhere(this.getWhereClause());
        retVal.setOrderByTerms(query.getOrderByTerms());
        retVal.setGroupColumns(this.getGroupColumns());
        retVal.setHaving(this.getHavingClause());
        retVal.setOffset(query.getOffset());
        retVal.setLimit(query.getLimit());
        DependentQuery queryBuilder = (new AssociationQueryBuilder(this)).createRetrievalQuery(retVal, objectType);
        // extraFlag decides the count query here, while translateUnion checks the request's
        // shouldRetrieveCount.
        if (options.extraFlag) {
            this.addRowCount(queryBuilder, retVal);
        }

        if (options.retrievalSchema != null && options.retrievalSchema.getAggregateRowDefinitions().size() > 0) {
            this.addAggregateRows(queryBuilder, retVal);
        }

        queryBuilder.setIds(accessIds);
        queryBuilder.setSchema(this.getRetrievalSchema());
        return queryBuilder;
    }

    /**
     * Every aggregate query created for the given query is added to queryBuilder in the order the
     * builder returns them.
     */
    private void addAggregateRows(DependentQuery queryBuilder, SelectQuery query) {
        AggregateQueryBuilder builder = new AggregateQueryBuilder(this);
        Iterator aggregateIterator = builder.createAggregateQueries(query).iterator();

        while (aggregateIterator.hasNext()) {
            SelectQuery aggregate = (SelectQuery) aggregateIterator.next();
            queryBuilder.addQuery(aggregate);
        }

    }

    /**
     * Sets the count query of queryBuilder to one derived from the given query.
     */
    private void addRowCount(DependentQuery queryBuilder, SelectQuery query) {
        AggregateQueryBuilder builder = new AggregateQueryBuilder(this);
        queryBuilder.setCountQuery(builder.createCountQuery(query));
    }

    @Override
    public void markReferenced(String alias) {
        Iterable<JoinClauseElement> joins = joinFinder.removeJoins(alias);
        if (joins != null) {
            Iterator joinIterator = joins.iterator();

            while (joinIterator.hasNext()) {
                JoinClauseElement join = (JoinClauseElement) joinIterator.next();
                joinRegistry.addJoinClauseElement(join);
            }
        }

    }

    @Override
    public void addJoinElement(JoinClauseElement join) {
        joinRegistry.resolveJoinElement(join);
    }

    /**
     * Turns each Location in the original from clause into inner joins. JoinPathBuilder receives
     * the joins built so far and returns the extended list; when a path was built, the location is
     * renamed to its first element.
     */
    private void moveFromLocationsToJoins() {
        SelectQuery query = this.getQuery();
        FromClause from = query.getFrom();
        if (from != null) {
            List<JoinClauseElement> nJoins = null;
            Iterator elementIterator = from.getElements().iterator();

            while (elementIterator.hasNext()) {
                FromClauseElement element = (FromClauseElement) elementIterator.next();
                if (element instanceof Location) {
                    Location location = (Location) element;
                    JoinPathBuilder path = new JoinPathBuilder(this, JoinOperator.JoinOperatorType.INNER, location,
                            nJoins);
                    nJoins = path.buildJoins();
                    if (path.isBuilt()) {
                        String firstName = location.get(0);
                        location.setName(firstName);
                    }
                }
            }

            if (nJoins != null) {
                // A query without a join clause of its own gets one for the path joins.
                if (query.getJoin() == null) {
                    query.setJoin(new JoinClause());
                }
                // Inserted at index 0, so path joins precede any joins the query already had.
                query.getJoin().getElements().addAll(0, nJoins);
            }
        }

    }

    // Removes joins to sources whose id column is never referenced and rewires their selectors
    private void mergeJoinedLocations() {
        // Nothing is merged unless selectors have been registered and the join builder has a join
        // clause.
        if (aliasedSelectors != null && joinRegistry.getJoinClause() != null) {
            // Join sources override from sources of the same name in this combined map; the fields
            // themselves are not changed.
            Map<String, FromEntry> compiledJoins = new HashMap<>(this.getFromsByName());
            if (joinSources != null) {
                compiledJoins.putAll(joinSources);
            }

            JoinClause clause = joinRegistry.getJoinClause();
            Iterator entryIterator = compiledJoins.values().iterator();

            while (entryIterator.hasNext()) {
                FromEntry me = (FromEntry) entryIterator.next();
                // A marked entry had its id column requested through getCurrentSelector,
                // getLocationFor or getMemberLocation and is kept.
                if (!me.isMarked()) {
                    SecureSelectorLocation aliasC = me.getIdColumn();
                    String effectiveAlias = me.getEffectiveAlias();
                    // tryInlineJoin returns true for any alias that names a from element, so the
                    // join search below runs only for aliases of joined sources.
                    if (!this.tryInlineJoin(clause, effectiveAlias, aliasC) && clause != null) {
                        JoinClauseElement previous = null;
                        Iterator joinIterator = clause.iterator();

                        while (joinIterator.hasNext()) {
                            JoinClauseElement element = (JoinClauseElement) joinIterator.next();
                            FromLocation loc = element.getFromLocation();
                            String uniqueName = loc.getUniqueName();
                            // For the matching join, every selector registered under the entry's
                            // id column is renamed to the column on the right of the join's first
                            // condition and re-registered under its new key; then the join's extra
                            // conditions are moved and the join is removed.
                            if (effectiveAlias.equals(uniqueName)) {
                                WhereTerm whereTerm = element.getWhereClause().getFirstWhereTerm();
                                SelectorLocation col = (SelectorLocation) whereTerm.getRightElementField();
                                Iterator selectorIterator = this.getRegisteredSelectors(aliasC).iterator();

                                while (selectorIterator.hasNext()) {
                                    SelectorLocation rep = (SelectorLocation) selectorIterator.next();
                                    rep.setName(col.getName());
                                    selectorIterator.remove();
                                    this.addSelector(rep);
                                }

                                this.mergeWhereClauses(element, previous);
                                joinIterator.remove();
                                break;
                            }

                            previous = element;
                        }
                    }
                }
            }
        }

    }

    // Replaces the from element with the source of an inner join on its id column, if there is one
    private boolean tryInlineJoin(JoinClause clause, String alias, SecureSelectorLocation aliasC) {
        FromClause from = this.getQuery().getFrom();
        boolean inlined = false;
        ListIterator it = from.getElements().listIterator();

        while (it.hasNext()) {
            FromClauseElement el = (FromClauseElement) it.next();
            String from2 = el.getUniqueName();
            // Only the from element whose unique name equals the alias is considered; the method
            // returns true once it is found, whether or not an inner join on its id column exists.
            if (alias.equals(from2)) {
                Iterator joinIterator = clause.iterator();

                while (joinIterator.hasNext()) {
                    JoinClauseElement jel = (JoinClauseElement) joinIterator.next();
                    WhereTerm whereTerm = jel.getWhereClause().getFirstWhereTerm();
                    SelectorLocation col = (SelectorLocation) whereTerm.getRightElementField();
                    // A candidate join is inner and its first condition's right side is the
                    // entry's id column; its left side is the column that takes over.
                    if (JoinOperator.JoinOperatorType.INNER.equals(jel.getOperator().getType())
                            && aliasC.getUniqueName().equals(col.getUniqueName())) {
                        SelectorLocation first = (SelectorLocation) whereTerm.getLeftElementField();
                        first.setAccessToAll();
                        // If the first select column is a selector rooted at the alias, the select
                        // list is rebuilt from the replacement column; a secure column keeps its
                        // hidden, secured and full-name settings.
                        if (selectColumns.get(0) instanceof SelectorLocation) {
                            SelectorLocation selectLoc = (SelectorLocation) selectColumns.get(0);
                            if (alias.equals(selectLoc.getFirstElement())) {
                                if (selectLoc instanceof SecureSelectorLocation) {
                                    SecureSelectorLocation replacement = (SecureSelectorLocation) selectLoc;
                                    SecureSelectorLocation castLoc = new SecureSelectorLocation(first.getName(),
                                            first.getAlias());
                                    castLoc.setHidden(replacement.getHidden());
                                    castLoc.setSecured(replacement.getSecured());
                                    castLoc.setFullName(replacement.getFullName());
                                    castLoc.setAccessToAll();
                                    selectColumns = new SelectColumns(castLoc);
                                } else {
                                    selectColumns = new SelectColumns(first);
                                }
                            }
                        }

                        // The join's source takes the from element's place and the join is
                        // dropped; selectors registered under the id column are then renamed to
                        // the replacement column.
                        it.set(jel.getFromLocation());
                        joinIterator.remove();
                        Iterator selectorIterator = this.getRegisteredSelectors(aliasC).iterator();

                        while (selectorIterator.hasNext()) {
                            SelectorLocation typedRight = (SelectorLocation) selectorIterator.next();
                            typedRight.setName(first.getName());
                            selectorIterator.remove();
                            this.addSelector(typedRight);
                        }

                        inlined = true;
                        break;
                    }
                }

                inlined = true;
                break;
            }
        }

        return inlined;
    }

    /**
     * Moves every condition of me after its first one, the join condition, to previous's where
     * clause, or to the mapper's where clause when there is no previous join or it has none. A
     * null mapper clause is replaced by a new one, an AND clause is reused and any other clause is
     * wrapped. For example ON x.id = y.ref AND y.active = true moves only y.active = true; joins
     * with at most one condition move nothing.
     */
    private void mergeWhereClauses(JoinClauseElement me, JoinClauseElement previous) {
        WhereClause where2 = me.getWhereClause();
        if (where2 != null && where2.getItems().size() > 1) {
            WhereClause where1 = previous != null ? previous.getWhereClause() : null;
            if (where1 == null) {
                if (whereClause == null) {
                    where1 = whereClause = new WhereClause();
                } else if (WhereClause.WhereClauseOperatorType.AND.equals(whereClause.getWhereClauseOperatorType())) {
                    where1 = whereClause;
                } else {
                    where1 = new WhereClause();
                    where1.addItem(whereClause);
                    whereClause = where1;
                }
            }

            for (int i = 1; i < where2.getItems().size(); ++i) {
                WhereClauseItem item = (WhereClauseItem) where2.getItems().get(i);
                where1.addItem(item);
            }
        }

    }

    private void resolveFromLocations() {
        locationResolver.resolveFromLocations();
    }

    private void resolveJoinLocations() {
        locationResolver.resolveJoinLocations();
    }

    /**
     * Replaces the mapper's where clause with the column builder's filtered result for the query's
     * where; the second argument is true here and false for having.
     */
    private void applyWhereFilter() {
        WhereClause whereClause = this.getQuery().getWhere();
        if (whereClause != null) {
            whereClause = this.getColumnBuilder().filterClause(whereClause, true);
            this.setWhereClause(whereClause);
        }

    }

    /**
     * Delegates to GroupColumnsRewriter only when the query groups by at least one column.
     */
    private void applyGroupColumns() {
        SelectColumns columns = options.query.getGroupColumns();
        if (columns != null && columns.size() > 0) {
            GroupColumnsRewriter.apply(this);
        }

    }

    /**
     * Like applyWhereFilter, but for the having clause and with false passed to filterClause; the
     * result goes to havingClause.
     */
    private void applyHavingFilter() {
        WhereClause whereClause = this.getQuery().getHaving();
        if (whereClause != null) {
            whereClause = this.getColumnBuilder().filterClause(whereClause, false);
            this.setHavingClause(whereClause);
        }

    }

    private void applyFilterRewrite() {
        OrderByRewriter.process(this);
    }

    /**
     * Filters each join's where clause through the shared column builder. When filtering leaves
     * the builder with a join element of its own, the filtered clause goes onto that element and
     * the original join loses its clause; otherwise the original join takes it.
     */
    private void rewriteJoinClauses() {
        JoinClause joins = this.getQuery().getJoin();
        if (joins != null) {
            ConnectionBusMapping builder = this.getColumnBuilder();
            Iterator joinIterator = joins.getElements().iterator();

            while (joinIterator.hasNext()) {
                JoinClauseElement join = (JoinClauseElement) joinIterator.next();
                WhereClause whereClause = join.getWhereClause();
                if (whereClause != null) {
                    WhereClause newClause = builder.filterClause(whereClause, true);
                    JoinClauseElement nJoin = builder.getJoinElement();
                    if (nJoin == null) {
                        join.setWhereClause(newClause);
                    } else {
                        nJoin.setWhereClause(newClause);
                        join.setWhereClause(null);
                    }
                }
            }

        }
    }

    @Override
    public NameGenerator getNames() {
        return nameGenerator;
    }

    /**
     * Registers every source of the original query under its unique name. From locations and join
     * locations are cloned; subqueries are translated right away by a nested mapper with this
     * mapper as parent, association depth -1 and the same security setting, and their query is
     * replaced inside the subquery element. Any other from element type is rejected. The first
     * from element becomes the primary one; on duplicate names the later entry takes the map slot.
     */
    private void initFromSources(SelectQuery query) {
        NameGenerator names = this.getNames();
        LinkedHashMap<String, FromEntry> map = new LinkedHashMap<>();
        fromSources = map;
        FromClause from = query.getFrom();
        FromClauseElement primaryEl = null;

        for (FromClauseElement el : from.getElements()) {
            if (el instanceof FromLocation) {
                el = el.clone();
            } else if (el instanceof SubQuery) {
                SubQuery subQuery = (SubQuery) el;
                SelectQuery subSelect = subQuery.getQuery();
                RetrievalSchemaImpl schema = new RetrievalSchemaImpl();
                schema.setAssociationDepth(-1);
                QueryOptions subSetup = new QueryOptions(this, subSelect);
                subSetup.setRetrievalSchema(schema);
                subSetup.setSecurityDisabled(options.securityDisabled);
                SelectQuery columns = translate(subSetup).getQuery();
                subQuery.setQuery(columns);
            } else {
                throw new ConnectionBusRuntimeException(
                        "Unknown from element type on this location ('" + el + "'.");
            }

            map.put(el.getUniqueName(), new FromEntry(core, names, el));
            if (primaryEl == null) {
                primaryEl = el;
            }
        }

        fromElement = primaryEl;
        // Join locations go into the same map, so getFromsByName covers both kinds.
        JoinClause joins = query.getJoin();
        if (joins != null) {
            Iterator joinIterator = joins.getElements().iterator();

            while (joinIterator.hasNext()) {
                JoinClauseElement join = (JoinClauseElement) joinIterator.next();
                FromLocation loc = join.getFromLocation();
                FromLocation nLoc = loc.clone();
                FromEntry entry = new FromEntry(core, names, nLoc);
                map.put(nLoc.getUniqueName(), entry);
            }
        }

    }

    @Override
    public Map<String, FromEntry> getFromsByName() {
        // Throws until initFromSources has run; the constructor runs it first, so this matters
        // only for code reached during construction.
        if (fromSources == null) {
            throw new IllegalStateException("Original query from locations not yet initialized.");
        } else {
            return fromSources;
        }
    }

    @Override
    public void putFromLocation(String cursorName, FromLocation location) {
        FromLocation nLoc = location.clone();
        FromEntry entry = new FromEntry(core, this.getNames(), nLoc);
        fromSources.put(cursorName, entry);
        if (fromElement == null || fromElement.getUniqueName().equals("?")) {
            fromElement = nLoc;
        }

    }

    @Override
    public void addFromLocation(String cursorName, FromLocation location) {
        if (joinSources == null) {
            joinSources = new LinkedHashMap<>();
        }

        FromLocation nLoc = location.clone();
        FromEntry entry = new FromEntry(core, this.getNames(), nLoc);
        joinSources.put(cursorName, entry);
    }

    @Override
    public FromEntry getFromCursor(String cursorName) {
        return joinSources != null ? joinSources.get(cursorName) : null;
    }

    @Override
    public QueryOptions getSetup() {
        return options;
    }

    @Override
    public SelectQuery getQuery() {
        return options.query;
    }

    @Override
    public IContext getContext() {
        return options.context;
    }

    private WhereClause getWhereClause() {
        return whereClause;
    }

    private void setWhereClause(WhereClause whereClause) {
        this.whereClause = whereClause;
    }

    private WhereClause getHavingClause() {
        return havingClause;
    }

    private void setHavingClause(WhereClause havingClause) {
        this.havingClause = havingClause;
    }

    @Override
    public SelectColumnInfo getColumnInfo(String alias) {
        return joinRegistry.getSecurityColumn(alias);
    }

    @Override
    public void addSelectColumn(SelectColumn column) {
        if (selectColumns == null) {
            selectColumns = new SelectColumns();
            selectColumnsByAlias = new HashMap<>();
        }

        selectColumns.addColumns(column);
        if (column instanceof Location) {
            Location location = (Location) column;
            selectColumnsByAlias.put(location.getUniqueName(), column);
        } else if (column.getAlias() != null) {
            selectColumnsByAlias.put(column.getAlias(), column);
        }

    }

    @Override
    public void addPrimitiveColumn(FromLocation fromLocation, IMetaPrimitive primitive,
            SecureSelectorLocation columnLoc) {
        // Binds the primitive under "<from unique name>:<primitive name>", e.g. "o:Amount" for
        // primitive Amount on source o, then selects columnLoc.
        String key = fromLocation.getUniqueName() + ":" + primitive.getName();
        ColumnReference reference = new ColumnReference(columnLoc, null);
        columnBindings.put(key, reference);
        this.addSelectColumn(columnLoc);
    }

    @Override
    public SelectColumns getSelectColumns() {
        return selectColumns;
    }

    @Override
    public SelectColumn findSelectColumn(String alias) {
        return selectColumnsByAlias == null ? null : selectColumnsByAlias.get(alias);
    }

    @Override
    public void replaceSelectColumn(SelectColumn column) {
        if (groupColumns == null) {
            groupColumns = new SelectColumns();
            groupColumnsByAlias = new HashMap<>();
        }

        String alias = column.getAlias();
        if (alias == null && column instanceof SelectorLocation) {
            SelectorLocation location = (SelectorLocation) column;
            alias = location.getName();
        }

        if (alias == null) {
            groupColumns.addColumns(column);
        } else if (!groupColumnsByAlias.containsKey(alias)) {
            groupColumns.addColumns(column);
            groupColumnsByAlias.put(alias, column);
        }

    }

    private SelectColumns getGroupColumns() {
        return groupColumns;
    }

    @Override
    public IRetrievalSchema getRetrievalSchema() {
        return options.retrievalSchema;
    }

    /**
     * Resolved lazily from the primary element through a FromEntry and cached once found. A
     * subquery primary or one named "?" yields null, and null is not cached, so a later
     * putFromLocation can still supply a meta object.
     */
    public final IMetaObject getMetaObject() {
        if (metaObject == null) {
            FromClauseElement el = fromElement;
            if (el != null && el instanceof FromLocation) {
                FromLocation location = (FromLocation) el;
                String name = location.getName();
                if (!name.equals("?")) {
                    FromEntry entry = new FromEntry(core, this.getNames(), location);
                    metaObject = entry.getMetaObject();
                }
            }
        }

        return metaObject;
    }

    @Override
    public final FromClauseElement getCurrentFrom() {
        return fromElement;
    }

    @Override
    public SelectorLocation getCurrentSelector() {
        String name;
        if (primarySelector == null) {
            FromEntry fromCursor = getFromsByName().get(this.getCurrentFrom().getUniqueName());
            if (fromCursor == null) {
                fromCursor = new FromEntry(core, this.getNames(), this.getCurrentFrom());
            }

            name = fromCursor.getEffectiveAlias() + '.' + nameGenerator.getIdColumnName();
            primarySelector = new SelectorLocation(name);
            primarySelector.setAccessToAll();
            fromCursor.mark();
        }

        return primarySelector;
    }

    @Override
    public SelectorLocation getLocationFor(IMetaObject objectType, String capturedLink) {
        String localId;
        FromEntry fromCursor;
        if (objectType.getSuperObject() == null) {
            localId = capturedLink + '.' + nameGenerator.getIdColumnName();
            SelectorLocation localIdLocation = new SelectorLocation(localId);
            if (nameGenerator.getAliasFor(objectType.getName()).equals(capturedLink)) {
                fromCursor = getFromsByName().get(objectType.getName());
            } else {
                fromCursor = getFromsByName().get(capturedLink);
            }

            localIdLocation.setAccessToAll();
            if (fromCursor != null) {
                fromCursor.mark();
            }

            return localIdLocation;
        } else {
            IMetaObject dravivoRoot = objectType;

            while (dravivoRoot.getSuperObject() != null) {
                dravivoRoot = dravivoRoot.getSuperObject();
            }

            JoinRegistry resolver = this.getJoins();
            JoinClauseElement join = resolver.getOrCreateJoin(objectType, dravivoRoot, capturedLink);
            localId = join.getFromLocation().getUniqueName();
            SelectorLocation localIdLocation = new SelectorLocation(localId + '.' + nameGenerator.getIdColumnName());
            if (!resolver.isReused()) {
                joinRegistry.addJoinClauseElement(join);
            }

            fromCursor = getFromsByName().get(localId);
            localIdLocation.setAccessToAll();
            if (fromCursor != null) {
                fromCursor.mark();
            }

            return localIdLocation;
        }
    }

    @Override
    public SelectorLocation getMemberLocation(IMetaObject objectType, String localId,
            IMetaAssociation localAssociation) {
        IMetaObject dravivoRoot = objectType;

        while (dravivoRoot.getSuperObject() != null) {
            dravivoRoot = dravivoRoot.getSuperObject();
        }

        String rootAlias = nameGenerator.getRootAlias(dravivoRoot);
        StringBuilder builder = new StringBuilder();
        builder.append("sec");
        builder.append(this.getJoinIndex());
        builder.append(dravivoRoot.getName());
        String rootSecureId = nameGenerator.makeUnique(builder.toString());
        FromLocation location = new FromLocation(rootAlias, rootSecureId);
        AssociationIdColumn associationIdColumn = new AssociationIdColumn(core, nameGenerator, localAssociation,
                objectType);
        WhereClause clause = new WhereClause();
        String rootIdColumn = nameGenerator.getColumnName(dravivoRoot.getName(), "id");
        SelectorLocation rootLocation = new SelectorLocation(rootSecureId + '.' + rootIdColumn);
        SelectorLocation internalIdLocation = new SelectorLocation(localId + '.' + associationIdColumn.getColumnName());
        this.addSelector(internalIdLocation);
        WhereTerm startTerm = new WhereTerm(WhereTerm.WhereTermOperatorType.EQUAL, rootLocation, internalIdLocation);
        clause.addItem(startTerm);
        JoinClauseElement queryJoinElement = new JoinClauseElement(
                JoinOperator.JoinOperatorType.LEFT_OUTER, location, clause);
        joinRegistry.addJoinClauseElement(queryJoinElement);
        SelectorLocation secureIdLocation = new SelectorLocation(
                rootSecureId + '.' + nameGenerator.getIdColumnName());
        secureIdLocation.setAccessToAll();
        // The new alias is looked up among the from sources and marked only if present there.
        FromEntry entry = this.getFromsByName().get(rootSecureId);
        if (entry != null) {
            entry.mark();
        }

        return secureIdLocation;
    }

    @Override
    public Map<String, ColumnReference> getLocationsByName() {
        return columnBindings;
    }

    @Override
    public JoinRegistry getJoins() {
        return joinFinder;
    }

    @Override
    public final LocationResolver getLimitInfo() {
        return locationResolver;
    }

    @Override
    public final ConnectionBusMapping getColumnBuilder() {
        if (clauseRewriter == null) {
            clauseRewriter = new ConnectionBusMapping(this);
        }

        return clauseRewriter;
    }

    @Override
    public final boolean isOuterJoined() {
        if (entityResult == null) {
            entityResult = (options.resultType == null ? true : options.resultType == ResultType.ENTITY);
        }

        return entityResult;
    }

    // Nested mappers share the counter of their parent so generated aliases stay unique
    @Override
    public final int getJoinIndex() {
        // A mapper without a parent pre-increments its counter, so the first index is 1 and
        // indexes do not repeat within one mapping tree.
        return options.parent != null ? options.parent.getJoinIndex() : ++aliasCounter;
    }

    @Override
    public IGetRequest getRequest() {
        return options.request;
    }

    @Override
    public QueryContext getParent() {
        return options.parent;
    }

    @Override
    public void addSelector(SelectorLocation internalIdLocation) {
        if (aliasedSelectors == null) {
            aliasedSelectors = ArrayListMultimap.create();
        }

        String key = internalIdLocation.getAlias() != null ? internalIdLocation.getAlias()
                : internalIdLocation.getName();
        aliasedSelectors.put(key, internalIdLocation);
    }

    /**
     * Returns Guava's live view for the key, so removing through its iterator unregisters the
     * selector; with no registry yet an empty list is returned.
     */
    public Collection<SelectorLocation> getRegisteredSelectors(SelectorLocation key) {
        if (aliasedSelectors != null) {
            String alias = key.getAlias() != null ? key.getAlias() : key.getName();
            return aliasedSelectors.get(alias);
        } else {
            return new ArrayList<>(0);
        }
    }

    @Override
    public Set<UUID> getSelectedIds() {
        return accessIds;
    }

    @Override
    public ICore getCore() {
        return core;
    }

    @Override
    public QueryParser getParser() {
        return options.getQueryParser();
    }
}
