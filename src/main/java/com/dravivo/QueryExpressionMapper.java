/*
 * Maps a parsed query expression into a MappedQuery for retrieval. The constructor copies the from
 * locations, mapping any subquery in the from list first through a nested mapper. execute then
 * maps the where clause, select list, group by, having, custom filters and join conditions, lets
 * the join rewriter rebuild the joins, applies access rights, merges unused locations and
 * assembles the result. Union queries are split so that each part gets its own mapper, and the
 * first part's order, limit, offset and dependent queries move to an outer union query. The mapper
 * is also the AccessContext that its helpers call back into, so they share its element list, where
 * clause, group-by list, alias multimap and from-location caches.
 */
package com.dravivo;

import com.dravivo.core.objectmanagement.meta.metamodel.MetaObjectAccess;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.dravivo.ComparisonCondition.ComparisonOperator;
import com.dravivo.CompoundCondition.BooleanOperator;
import com.dravivo.JoinSpec.JoinType;
import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.core.component.ICore;
import com.dravivo.core.objectmanagement.SecurityRuntimeException;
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

public class QueryExpressionMapper implements AccessContext {

	/**
	 * Source of the scope, schema, request, core and flags. Its scope is the unmapped query that
	 * getQuery returns.
	 */
	private final QueryContext input;

	private final SqlNameMapper aliasFactory;
	private final ICore core;

	/**
	 * Cached from locations keyed by alias, in insertion order. Filled from the from list and join
	 * targets by initFromLocations, and later by addFromLocation.
	 */
	private LinkedHashMap<String, CachedQuery> originalFromLocations;
	/**
	 * Created lazily by addOptionalLocation. Read by getOptionalLocation and, together with the
	 * original locations, by mergeUnusedLocations.
	 */
	private LinkedHashMap<String, CachedQuery> optionalFromLocations;
	private final JoinResolver joinResolver;
	/**
	 * Keyed as table name, a colon, then the primitive name; filled by addPrimitiveBinding.
	 */
	private final Map<String, PrimitiveBinding> primitiveBindings;

	private final SelectListMapper selectListMapper;
	private ConnectionBusMapping conditionBuilder;
	/** Elements that must be selected (attributes, references). */
	private ExpressionList elements;
	/**
	 * Lookup for the select elements, keyed by name for column sources and by alias otherwise. It
	 * is created together with elements, so both are null until the first addElement.
	 */
	private Map<String, Expression> elementsByName;
	/** Where clause. */
	private CompoundCondition where;
	/** Elements to group by. */
	private ExpressionList filterElements;
	/**
	 * Mapped having clause, set by mapHaving and handed to the result query.
	 */
	private CompoundCondition having;
	/**
	 * Deduplication index for filterElements, keyed by alias or full column name.
	 */
	private Map<String, Expression> filterElementsByName;
	/**
	 * Built lazily by getSelfAlias and then reused for the rest of the mapping.
	 */
	private SelectColumn selfAlias;
	/**
	 * Member ids from access evaluation. loadAccessIds sets them, applyAccessRights may overwrite
	 * them, and buildQueryResult copies them into the result.
	 */
	private Set<UUID> accessIds;
	private final JoinRewriter joinManager;

	private IMetaObject metaObject;
	/**
	 * First from item. A TableName selects the full table mapping path in execute, while a
	 * subquery selects the subquery-column path.
	 */
	private NamedItem mainFrom;
	/**
	 * Created by the first registerAlias call. While it is null, mergeUnusedLocations returns
	 * without merging anything.
	 */
	private Multimap<String, SelectColumn> aliasMultimap;
	/** Index used in creating unique names. */
	private int aliasCounter;
	/**
	 * Cached answer of isEntityResult; null until the first call.
	 */
	private Boolean entityResult;

	private QueryExpressionMapper(final QueryContext context) {
		this.input = context;
		this.core = context.getCore();
		this.aliasFactory = context.cursor;

		/* Build a copy of the from locations. This collection is the starting point from which
		 * table names are mapped and joins are added.
		 */
		initFromLocations(context.scope);
		// initFromLocations above reads aliasFactory through getNameMapper, so that field must be
		// assigned first. The helpers are built afterwards and receive this mapper with mainFrom
		// and the from locations already in place.
		this.joinResolver = new JoinResolver(this);
		this.primitiveBindings = new HashMap<String, PrimitiveBinding>();
		this.selectListMapper = new SelectListMapper(this);
		this.joinManager = new JoinRewriter(this);
	}

	/**
	 * A non-union query is mapped by a single mapper, whose execute returns null when access is
	 * denied, so callers may receive null.
	 */
	public static MappedQuery create(final QueryContext queryContext) {
		MappedQuery ret;
		if (queryContext.scope.isUnion()) {
			ret = createUnion(queryContext);
		} else {
			ret = new QueryExpressionMapper(queryContext).execute();
		}
		return ret;
	}

	/**
	 * Each union part is mapped by its own mapper. The ordering, limit and offset end up on a new
	 * master query that holds the mapped parts as subqueries. At least two parts are required.
	 */
	private static MappedQuery createUnion(final QueryContext context) {
		final List<QueryExpression> unionQueries = context.scope.getSubQueries();
		if (unionQueries == null) {
			throw new ConnectionBusRuntimeException("Query is a union query, but no union parts are specified.");
		}
		if (unionQueries.size() <= 1) {
			throw new ConnectionBusRuntimeException(
					"Query is a union query, but 0 or 1 union parts are specified.");
		}
		if (context.scope.getOrderBy() != null) {
			// Set order to the first element.
			unionQueries.get(0).setOrderBy(context.scope.getOrderBy());
		}
		// When only the last part is ordered, its order is copied to the first part. The loop
		// below then clears it on every later part. Example: parts A, B and C with an order only
		// on C leave A ordered by C's order, and B and C unordered.
		final QueryExpression lastQuery = unionQueries.get(unionQueries.size() - 1);
		if (unionQueries.get(0).getOrderBy() == null && lastQuery.getOrderBy() != null) {
			unionQueries.get(0).setOrderBy(lastQuery.getOrderBy());
		}
		final QueryExpression masterQuery = new QueryExpression();
		MappedQuery first = null;
		masterQuery.setUnion(true);
		QueryExpressionMapper firstMapping = null;
		for (QueryExpression query: unionQueries) {
			if (first != null) {
				query.setOrderBy(null);
			}
			// Every part shares the outer query's parameters. Each part also gets its own copied
			// context whose scope is that part, so the mappers do not share a scope.
			query.setParameters(context.scope.getParameters());
			final QueryContext copiedContext = context.copy();
			copiedContext.scope = query;
			QueryExpressionMapper mapper = new QueryExpressionMapper(copiedContext);
			final MappedQuery map = mapper.execute();
			if (first == null) {
				firstMapping = mapper;
				first = map;
			}
			QueryExpression realUnionQuery = map.getMainQuery();
			masterQuery.addSubQuery(realUnionQuery);
			if (query.isUnionAll()) {
				realUnionQuery.setUnionAll(true);
			}
		}
		MappedQuery mappedQuery = new MappedQuery();
		mappedQuery.setQuery(masterQuery);
		if (first != null) {
			// The first part's result table name, order, limit and offset move to the master
			// query. They are then reset to null and 0 on the part itself so that they apply to
			// the whole union and not to the first part alone.
			QueryExpression firstSub = first.getMainQuery();
			masterQuery.setResultTableName(firstSub.getResultTableName());
			if (first.getSubQueries() != null) {
				for (MappedQuery sub: first.getDependentQueries()) {
					mappedQuery.addDependentQueries(sub);
				}
			}
			masterQuery.setOrderBy(firstSub.getOrderBy());
			masterQuery.setLimit(firstSub.getLimit());
			masterQuery.setOffset(firstSub.getOffset());
			firstSub.setOrderBy(null);
			firstSub.setLimit(0L);
			firstSub.setOffset(0L);
		}
		// An outer limit or offset overrides the first part's value only when it is positive; 0
		// keeps the value taken over from the first part.
		if (context.scope.getLimit() > 0) {
			masterQuery.setLimit(context.scope.getLimit());
		}
		if (context.scope.getOffset() > 0) {
			masterQuery.setOffset(context.scope.getOffset());
		}
		// Count and aggregate queries are built by the first part's mapper, but over the master
		// union query.
		if (firstMapping != null) {
			if (context.request.shouldRetrieveCount()) {
				firstMapping.addCounts(mappedQuery, masterQuery);
			}
			if (context.schema != null && context.schema.getAggregateRowDefinitions().size() > 0) {
				firstMapping.addAggregates(mappedQuery, masterQuery);
			}
		}
		return mappedQuery;
	}

	/**
	 * Runs the mapping steps in a fixed order: the where clause and select list are mapped before
	 * access ids, group by, having, filters and join conditions, because those later steps build
	 * on the mapped elements and the where clause. Access rights are applied only after the join
	 * rewrite, and unused locations are merged last.
	 */
	private MappedQuery execute() {
		boolean hasAccess;
		try {
			// A subquery in the from position only gets its subquery columns mapped, and access is
			// treated as granted for it.
			final boolean isTableReference = this.mainFrom instanceof TableName;
			if (isTableReference) {
				mapWhere();
			}
			if (isTableReference) {
				runPreRetrieval();
			} else {
				runPostRetrieval();
			}
			if (isTableReference) {
				loadAccessIds();
				mapGroupBy();
				mapHaving();
				applyCustomFilters();
				resolveJoinConditions();
				applyInnerJoinFilters();
			}

			// Runs for both paths, so joins gathered from the from locations and resolvers are
			// rewritten even for subquery sources.
			joinManager.rewrite();

			if (isTableReference) {
				// A schema that uses only declared members skips the access-rights step entirely,
				// and the query is treated as accessible.
				if (this.getRetrievalSchema() != null && getRetrievalSchema().useOnlyDeclaredMembers()) {
					hasAccess = true;
				} else {
					hasAccess = applyAccessRights();
				}
			} else {
				hasAccess = true;
			}
			mergeUnusedLocations();
		} catch (ConnectionBusRuntimeException e) {
			final String sql = getQuery().toString();
			throw new ConnectionBusRuntimeException(e.getLocalizedMessage()
					+ ", exception occurred on mapping the following query: " + sql, e);
		}
		MappedQuery ret;
		// When access is denied, null is returned instead of a result, and no count or aggregate
		// queries are built.
		if (hasAccess) {
			ret = buildQueryResult();
		} else {
			ret = null;
		}
		return ret;
	}

	/**
	 * Evaluates object access for ids only and without retrieval, so later mapping steps can read
	 * the member ids through getAccessIds before the full rights check runs.
	 */
	private void loadAccessIds() {
		final AccessEvaluator evaluator = new AccessEvaluator(this, this.input.retrieveAll);
		evaluator.setIdOnly(true);
		evaluator.setNoRetrieval(true);
		evaluator.setAccessChecked(this.input.isMarked());

		this.accessIds = evaluator.evaluateObjectAccess(getMetaObject(), this.input.getObjectIds()).getMemberIds();
	}

	/**
	 * Returns true at once when security is not enforced, which leaves accessIds as loadAccessIds
	 * set them. Otherwise it narrows the where clause and the group-by list with the member ids,
	 * may add security columns, and adds the access constraint to the where clause.
	 */
	private boolean applyAccessRights() {
		final AccessEvaluator evaluator = new AccessEvaluator(this, this.input.retrieveAll);
		if (!evaluator.isSecurityEnforced()) {
			return true;
		}
		evaluator.setIdOnly(true);
		evaluator.setAccessChecked(this.input.isMarked());

		final AccessResult accessResult = evaluator.evaluateObjectAccess(getMetaObject(), this.input.getObjectIds());
		this.accessIds = accessResult.getMemberIds();
		// When evaluation yields no member ids, the requested object ids are added so that the
		// result still carries ids.
		if (this.accessIds.size() == 0 && this.input.getObjectIds() != null) {
			accessIds.addAll(this.input.getObjectIds());
		}
		if (!accessResult.hasAccess()) {
			this.core.getLogger("ConnectionBus_Security").debug("No access rights to execute query '" + getQuery() + '\'');
			return false;
		}
		if (this.where != null) {
			getConditionBuilder().applyCommonFilter(this.where, accessResult.getMemberIds());
		}
		if (this.filterElements != null) {
			RightsSetter.resolveList(this, filterElements, accessResult.getMemberIds());
		}
		boolean useMemberIds = true;
		if (this.input.retrieveAll) {
			useMemberIds = applySecurityRules(accessResult, useMemberIds);
		}
		// The access constraint is skipped only when useMemberIds is still true and the where
		// clause already holds a flag comparison on exactly these member ids. Without retrieveAll,
		// useMemberIds stays true, so only the where-clause match decides.
		if (accessResult.hasConstraints()) {
			if (!useMemberIds || !matchesWhereClause(accessResult.getMemberIds())) {
				addWhereCondition(accessResult.toCondition());
			}
		}

		return true;
	}

	/**
	 * When no aggregate element is selected yet, adds one CASE-style column aliased __sec_ plus
	 * the next alias index for each member right of each object result. With the exception query,
	 * every column is a constant true. Otherwise a column is true when the right's condition
	 * holds, and for object-scoped results only when the self column also equals the object's
	 * name; in every other case it is false. If aggregates are present, the flag passed in is
	 * returned unchanged.
	 */
	private boolean applySecurityRules(final AccessResult accessResult, final boolean useMemberIds) {
		boolean ret = useMemberIds;
		// Only add security column if none yet exist.
		if (!hasSecurityElements(accessResult)) {
			final List<ObjectAccessResult> objResults = accessResult.getObjectResults();
			boolean runExceptionQuery = accessResult.hasConstraints() && hasMissingAccessRights(objResults);
			for (ObjectAccessResult objectResult: objResults) {
				for (MetaObjectAccess right: objectResult.getMemberRights()) {
					final SecurityTermBuilder termBuilder = new SecurityTermBuilder(right);
					if (runExceptionQuery) {
						termBuilder.addWhenClause(BooleanLiteral.getTrue(), BooleanLiteral.getTrue());
					} else {
						final ConditionExpression constraint = objectResult.buildCondition(right);
						ConditionExpression condition;
						if (objectResult.hasObjectScope()) {
							final CompoundCondition selfRestriction = new CompoundCondition(BooleanOperator.AND);
							final ComparisonCondition self = new ComparisonCondition(
									ComparisonOperator.EQUAL);
							self.setLeft(getSelfAlias());
							self.setRight(new StringLiteral(objectResult.getObject().getName()));
							selfRestriction.add(self);

							selfRestriction.add(constraint);
							condition = selfRestriction;
						} else {
							condition = constraint;
						}

						termBuilder.addWhenClause(
								condition, BooleanLiteral.getTrue());
						termBuilder.setElseExpression(BooleanLiteral.getFalse());
					}
					termBuilder.setAlias("__sec_" + nextAliasIndex());
					addElement(termBuilder);
				}
			}
			// The returned flag tells the caller whether a where clause that already compares the
			// member ids may stand in for the constraint. That holds only when the exception query
			// runs, since every security column is then a constant true.
			ret = runExceptionQuery;
		}
		return ret;
	}

	/**
	 * Treats every AggregateExpression in the select list as a security element and processes it
	 * in place through the list iterator. The set of processed permissions is threaded through
	 * each call so that identical id groups add one where condition only.
	 */
	private boolean hasSecurityElements(final AccessResult accessResult) {
		boolean hasSecurityElement = false;
		Set<Set<Set<UUID>>> processedPermissions = null;

		for (final ListIterator<Expression> iter = this.elements.listIterator(); iter.hasNext();) {
			final Expression e = iter.next();
			if (e instanceof AggregateExpression) {
				hasSecurityElement = true;
				processedPermissions = applySecurityElement(accessResult, processedPermissions, iter,
						(AggregateExpression) e);
			}
		}

		return hasSecurityElement;
	}

	/**
	 * @param processedPermissions The processed permission, may be <code>null</code>.
	 * @return The (updated) processed permissions.
	 */
	private Set<Set<Set<UUID>>> applySecurityElement(final AccessResult accessResult,
			Set<Set<Set<UUID>>> processedPermissions, final ListIterator<Expression> iter,
			final AggregateExpression elem) {
		// A new evaluator is created with retrieveAll off, independent of the input's flag.
		final AccessEvaluator access = new AccessEvaluator(this, false);
		try {
			final AccessRule rule = access.evaluateRequestAccess(elem, accessResult.getMemberIds());
			if (rule != null && rule.getCondition() != null) {
				// Permissions are compared as sets of id groups, so two aggregates with equal
				// groups share one where condition.
				final Set<Set<UUID>> permissions = rule.getIdGroups();
				if (processedPermissions == null || !processedPermissions.contains(permissions)) {
					/*
					 * Only add a security constraint when it wasn't yet processed (might be equal to another selected
					 * aggregate)
					 */
					addWhereCondition(rule.getCondition());
					if (processedPermissions == null) {
						processedPermissions = new HashSet<Set<Set<UUID>>>();
					}
					processedPermissions.add(permissions);
				}
			}
		} catch (final SecurityRuntimeException e) {
			// An aggregate the caller may not see is replaced in the select list by a null
			// literal. When the aggregate has an alias, the literal takes the aggregate's name so
			// the column stays addressable.
			NullLiteral replacement;
			if (elem.getAlias() != null) {
				replacement = new NullLiteral(elem.getName());
			} else {
				replacement = NullLiteral.getInstance();
			}
			iter.set(replacement);
		}
		// Runs on both the success and the failure path.
		elem.resetReferencedColumns();
		return processedPermissions;
	}

	/**
	 * Sudo contexts and subqueries return false at once. Otherwise the rights to check follow the
	 * request: all three when every access right is requested, else each one separately. The write
	 * check takes precedence, so read access is examined only when write access is not requested.
	 */
	private boolean hasMissingAccessRights(final List<ObjectAccessResult> objResults) {
		final boolean isSpecialQuery = getContext().isSudo() || getQueryContext().isSubQuery();
		if (isSpecialQuery) {
			return false;
		}
		final IMetaObject metaObject = getMetaObject();
 		boolean hasMissing = false;
		boolean validateDelete;
		boolean validateWrite;
		boolean validateRead;
		if (getRequest().mustRetrieveAllAccessRights()) {
			validateDelete = true;
			validateWrite = true;
			validateRead = true;
		} else {
			validateRead = getRequest().mustRetrieveAccessRight(1);
			validateWrite = getRequest().mustRetrieveAccessRight(2);
			validateDelete = getRequest().mustRetrieveAccessRight(8);
		}

		// Check all member rights for incomplete sets.
		outer: for (final ObjectAccessResult res: objResults) {
			for (final MetaObjectAccess right: res.getMemberRights()) {
				if (validateDelete) {
					if (!right.isAllowDelete()) {
						hasMissing = true;
						break outer;
					}
				}
				if (validateWrite) {
					for (final IMetaPrimitive prim: metaObject.getMetaPrimitives()) {
						if (!right.providesWriteAccess(prim.getName())) {
							hasMissing = true;
							break outer;
						}
					}
					for (final IMetaAssociation mf: metaObject.getMetaAssociationsParent()) {
						if (!right.providesWriteAccess(mf.getName())) {
							hasMissing = true;
							break outer;
						}
					}
				} else if (validateRead) {
					for (final IMetaPrimitive prim: metaObject.getMetaPrimitives()) {
						if (!right.providesReadAccess(prim.getName())) {
							hasMissing = true;
							break outer;
						}
					}
					for (final IMetaAssociation mf: metaObject.getMetaAssociationsParent()) {
						if (!right.providesReadAccess(mf.getName())) {
							hasMissing = true;
							break outer;
						}
					}
				}
			}
		}

		return !hasMissing;
	}

	private boolean matchesWhereClause(final Set<UUID> memberIds) {
		boolean hasMatch;
		if (where != null) {
			hasMatch = matchesConditionGroup(memberIds, this.where);
		} else {
			hasMatch = false;
		}
		return hasMatch;
	}

	private boolean matchesConditionGroup(final Set<UUID> memberIds, final CompoundCondition condition) {
		final boolean isOrGroup = BooleanOperator.OR.equals(condition.getBooleanOperator());
		boolean ret = false;
		for (final ConditionExpression sub: condition.getConditions()) {
			if (sub instanceof CompoundCondition) {
				ret = matchesConditionGroup(memberIds, (CompoundCondition) sub);
			} else {
				ret = matchesComparison(memberIds, (ComparisonCondition) sub);
			}
			// One matching part is enough for an AND group, while an OR group needs every part to
			// match: a true part ends an AND group and a false part ends an OR group. The result is
			// the last evaluated part, so an empty group yields false.
			if (ret ? !isOrGroup : isOrGroup) {
				break;
			}
		}
		return ret;
	}

	/**
	 * Only flag comparisons can match. Their ids must equal the member id set, and
	 * ObjectUtils.equals also treats two nulls as equal.
	 */
	private boolean matchesComparison(final Set<UUID> memberIds, final ComparisonCondition condition) {
		boolean matches;
		if (condition.isFlag()) {
			matches = ObjectUtils.equals(memberIds, condition.getIds());
		} else {
			matches = false;
		}
		return matches;
	}

	/**
	 * A null or empty where clause is replaced by the condition, wrapped in an AND group unless it
	 * is already a compound. An AND where clause gets the condition appended. Any other operator
	 * is wrapped, for example OR(a, b) plus c becomes AND(OR(a, b), c).
	 */
	protected void addWhereCondition(final ConditionExpression condition) {
		final CompoundCondition oldWhere = getWhere();
		if (oldWhere == null || oldWhere.getConditions().size() == 0) {
			if (condition instanceof CompoundCondition) {
				setWhere((CompoundCondition) condition);
			} else {
				final CompoundCondition where = new CompoundCondition(BooleanOperator.AND);
				where.add(condition);
				setWhere(where);
			}
		} else {
			if (BooleanOperator.AND.equals(oldWhere.getBooleanOperator())) {
				oldWhere.add(condition);
			} else {
				final CompoundCondition newWhere = new CompoundCondition(BooleanOperator.AND);
				newWhere.add(oldWhere);
				newWhere.add(condition);
				setWhere(newWhere);
			}
		}
	}

	/**
	 * Builds a new query from the mapped parts. The from list comes from the scope, which
	 * isFromLocationMerged may have edited, and the joins come from the join rewriter. The
	 * retrieval builder then turns that query into the MappedQuery, and count and aggregate
	 * queries are added on top.
	 */
	private MappedQuery buildQueryResult() {
		final QueryExpression scope = getQuery();
		final QueryExpression resultScope = new QueryExpression();
		final FromClause joins = this.joinManager.getJoins();
		if (scope.isDistinct()) {
			resultScope.setDistinct(true);
		}
		final IMetaObject metaObject = getMetaObject();
		if (metaObject != null) {
			resultScope.setResultTableName(metaObject.getName());
		}
		resultScope.setKeyCondition(scope.getKeyCondition());
		resultScope.setColumns(getElements());
		resultScope.setFrom(scope.getFrom());
		resultScope.setJoins(joins);
		resultScope.setWhere(getWhere());
		resultScope.setOrderBy(scope.getOrderBy());
		resultScope.setGroupBy(getFilterElements());
		resultScope.setHaving(getHaving());

		resultScope.setOffset(scope.getOffset());
		resultScope.setLimit(scope.getLimit());
		final RetrievalBuilder builder = new RetrievalBuilder(this);
		final MappedQuery result = builder.buildRetrieval(resultScope, metaObject);
		// The count query is added when the input's distinct flag is set.
		if (this.input.distinct) {
			this.addCounts(result, resultScope);
		}
		if (this.input.schema != null && this.input.schema.getAggregateRowDefinitions().size() > 0) {
			addAggregates(result, resultScope);
		}
		result.setObjectIds(this.accessIds);
		/*
		 * Make sure the correct schema is in the result
		 */
		result.setSchema(getRetrievalSchema());
		return result;
	}

	private void addAggregates(final MappedQuery result, final QueryExpression resultScope) {
		// Adds one aggregate query per query created by the fetcher over the result scope.
		final List<QueryExpression> aggregates = new AggregateFetcher(this).createAggregateQueries(resultScope);
		for (final QueryExpression aggregate: aggregates) {
			result.addAggregate(aggregate);
		}
	}

	private void addCounts(final MappedQuery result, final QueryExpression resultScope) {
		final QueryExpression aggregate = new AggregateFetcher(this).createCountQuery(resultScope);
		result.setCountQuery(aggregate);
	}

	@Override
	public void removeFromLocation(final String alias) {
		final Iterable<Join> resolved = joinResolver.takeJoins(alias);
		if (resolved != null) {
			for (final Join join: resolved) {
				this.joinManager.addJoin(join);
			}
		}
	}

	@Override
	public void addJoin(final Join join) {
		this.joinManager.expandJoinElement(join);
	}

	/**
	 * Each column source in the from list gets an inner-join mapper. The join list built so far is
	 * passed into every mapper, so the joins accumulate across items.
	 */
	private void applyInnerJoinFilters() {
		final QueryExpression scope = getQuery();
		final SelectItemList locs = scope.getFrom();
		if (locs != null) {
			List<Join> joins = null;
			for (final NamedItem item: locs.getItems()) {
				if (item instanceof ColumnSource) {
					final ColumnSource table = (ColumnSource) item;
					final InnerJoinMapper mapper = new InnerJoinMapper(this, JoinType.INNER, table,
							joins);
					joins = mapper.buildJoins();
					if (mapper.isBuilt()) {
						// Reset the table name, we are using the first column instead now.
						table.setName(table.getColumn(0));
					}
				}
			}
			if (joins != null) {
				// A query without joins of its own gets a join list for them.
				if (scope.getJoins() == null) {
					scope.setJoins(new FromClause());
				}
				List<Join> existingJoins = scope.getJoins().getItems();
				// The built joins are inserted at index 0, so they come before the joins the query
				// already had.
				existingJoins.addAll(0, joins);
			}
		}
	}

	/**
	 * Handles every cached location, optional ones included, that no mapping step marked as
	 * resolved. A location named in the from list is merged there by isFromLocationMerged. A
	 * location that is only a join target has its join removed: columns registered for the
	 * location's id member are renamed to the join's parent column, and the join's remaining
	 * conditions move to the previous join or to the where clause.
	 */
	private void mergeUnusedLocations() {
		/*
		 * Merge unused from locations into joins.
		 */
		if (aliasMultimap == null) {
			return;
		} else if (joinManager.getJoins() == null) {
			return;
		}
		final Map<String, CachedQuery> allLocs = new HashMap<String, CachedQuery>(
				this.getFromLocations());
		if (this.optionalFromLocations != null) {
			allLocs.putAll(optionalFromLocations);
		}
		final FromClause joins = joinManager.getJoins();
		// The locations are copied into a HashMap first, so they are visited in no particular
		// order.
		for (final CachedQuery query: allLocs.values()) {
			// Locations that are used (resolved) are never merged.
			if (query.isResolved()) {
				continue;
			}
			final MappedColumn ref = query.getIdMember();
			final String alias = query.getAlias();
			if (isFromLocationMerged(joins, alias, ref)) {
				continue;
			}
			if (joins != null) {
				Join previous = null;
				for (final Iterator<Join> iter = joins.iterator(); iter.hasNext();) {
					final Join join = iter.next();
					final String joinAlias = join.getFrom().getName();
					if (alias.equals(joinAlias)) {
						final ComparisonCondition condition = join.getOn().getComparison();
						final SelectColumn parentColumn = (SelectColumn) condition.getRight();
						for (final Iterator<SelectColumn> inIter = findAliases(ref).iterator(); inIter.hasNext();) {
							final SelectColumn sourceAlias = inIter.next();
							// Each column is removed from the multimap's live view and registered
							// again. With no alias, its key is its full name, which has just
							// changed.
							sourceAlias.setName(parentColumn.getFullName());
							inIter.remove();
							this.registerAlias(sourceAlias);
						}
						mergeJoinConditions(join, previous);
						// Remove the join
						iter.remove();
						break;
					}
					previous = join;
				}
			}
		}
	}

	/**
	 * Returns true whenever the alias names a from item, even if no inner join on the id member is
	 * found. When such a join exists, the from item is replaced by the join's table, the join is
	 * removed, and columns registered for the id member are renamed to the join's left column. If
	 * the first selected element is the self column of that alias, the select list becomes that
	 * column alone.
	 */
	private boolean isFromLocationMerged(
 			final FromClause joins, final String alias,
			final MappedColumn ref) {
		final SelectItemList from = getQuery().getFrom();
		boolean ret = false;
		for (final ListIterator<NamedItem> iter = from.getItems().listIterator(); iter.hasNext();) {
			final NamedItem fromItem = iter.next();
			if (alias.equals(fromItem.getName())) {
				// Find corresponding join
				for (final Iterator<Join> joinIter = joins.iterator(); joinIter.hasNext();) {
					final Join join = joinIter.next();
					final ComparisonCondition condition = join.getOn().getComparison();
					final SelectColumn parentColumn = (SelectColumn) condition.getRight();
					if (JoinType.INNER.equals(join.getJoinType().getKind()) && ref.getName().equals(
							parentColumn.getName())) {
						final SelectColumn sysIdCol = (SelectColumn) condition.getLeft();
						sysIdCol.markResolved();
						// The replacement keeps the label, path name and direct flag of the old
						// self column, so result mapping on the first column is unchanged.
						if (elements.get(0) instanceof SelectColumn) {
							SelectColumn selfAlias = (SelectColumn) elements.get(0);
							if (alias.equals(selfAlias.getSourceAlias())) {
								if (selfAlias instanceof MappedColumn) {
									final MappedColumn selfColumn = (MappedColumn) selfAlias;
									final MappedColumn newRef = new MappedColumn(sysIdCol
											.getFullName(), sysIdCol.getAlias());
									newRef.setLabel(selfColumn.getLabel());
									newRef.setPathName(selfColumn.getPathName());
									newRef.setDirect(selfColumn.isDirect());
									newRef.markResolved();
									elements = new ExpressionList(newRef);
								} else {
									elements = new ExpressionList(sysIdCol);
								}
							}
						}
						iter.set(join.getFrom());
						// Remove the join
						joinIter.remove();
						for (final Iterator<SelectColumn> inIter = findAliases(ref).iterator(); inIter.hasNext();) {
							final SelectColumn sourceAlias = inIter.next();
							sourceAlias.setName(sysIdCol.getFullName());
							inIter.remove();
							this.registerAlias(sourceAlias);
						}
						break;
					}
				}
				ret = true;
				break;
			}
		}
		return ret;
	}

	/**
	 * Acts only when the join has more than one condition. All conditions except the first are
	 * copied into the previous join's on clause. Without a previous join they go into the where
	 * clause, which is wrapped in a new group when it is not an AND group.
	 */
	private void mergeJoinConditions(final Join join, final Join parentJoin) {
			final CompoundCondition condition = join.getOn();
			if (condition != null && condition.getConditions().size() > 1) {
				CompoundCondition parentCondition = (parentJoin != null ? parentJoin.getOn() : null);
				// Add the condition
				if (parentCondition == null) {
					// Fall back to the where clause
					if (where == null) {
						parentCondition = new CompoundCondition();
						where = parentCondition;
					} else if (BooleanOperator.AND.equals(where.getBooleanOperator())) {
						parentCondition = where;
					} else {
						parentCondition = new CompoundCondition();
						parentCondition.add(where);
						where = parentCondition;
					}
				}
				// Start at 1, we assume 0 = id
				for (int a = 1; a < condition.getConditions().size(); a++) {
					parentCondition.add(condition.getConditions().get(a));
				}
			}
	}

	private void runPreRetrieval() {
		selectListMapper.mapAll();
	}

	private void runPostRetrieval() {
		selectListMapper.mapSubQueryColumns();
	}

	/**
	 * The second argument to mapGroup is true for where and join conditions and false for having.
	 */
	private void mapWhere() {
		final CompoundCondition where = getQuery().getWhere();
		if (where != null) {
			final CompoundCondition mappedWhere = getConditionBuilder().mapGroup(where, true);
			setWhere(mappedWhere);
		}
	}

	/**
	 * Only a non-empty group-by list is processed, through RightsSetter.
	 */
	private void mapGroupBy() {
		final ExpressionList by = input.scope.getGroupBy();
		if (by != null && by.size() > 0) {
			RightsSetter.apply(this);
		}
	}

	private void mapHaving() {
		final CompoundCondition having = getQuery().getHaving();
		if (having != null) {
			setHaving(getConditionBuilder().mapGroup(having, false));
		}
	}

	private void applyCustomFilters() {
		PostProcessor.apply(this);
	}

	/**
	 * getRoot is read right after each mapGroup call. When it returns a join, the mapped condition
	 * is attached to that join, and the original join loses its on clause.
	 */
	private void resolveJoinConditions() {
		final FromClause joins = getQuery().getJoins();
		if (joins != null) {
			final ConnectionBusMapping builder = getConditionBuilder();
			for (final Join join: joins.getItems()) {
				final CompoundCondition condition = join.getOn();
				if (condition != null) {
					final CompoundCondition mappedCondition = builder.mapGroup(condition, true);
					final Join substitute = builder.getRoot();
					if (substitute != null) {
						substitute.setOn(mappedCondition);
						join.setOn(null);
					} else {
						join.setOn(mappedCondition);
					}
				}
			}
		}
	}

	@Override
	public SqlNameMapper getNameMapper() {
		return aliasFactory;
	}

	/**
	 * Expects the query to have a from list. Table names are stored as copies, while a subquery is
	 * mapped first through a nested mapper whose schema has association depth -1 and whose
	 * security setting follows the input. The first stored item becomes mainFrom. Join targets are
	 * cached as well, keyed by table name, and replace any entry already stored under the same
	 * key.
	 */
	private void initFromLocations(final QueryExpression query) {
		final SqlNameMapper nameMapper = getNameMapper();
		this.originalFromLocations = new LinkedHashMap<String, CachedQuery>();
		final SelectItemList selectList = query.getFrom();
		NamedItem mainFrom = null;
		for (final NamedItem loc: selectList.getItems()) {
			NamedItem stored;
			if (loc instanceof TableName) {
				stored = loc.copy();
			} else if (loc instanceof SubQuery) {
				/*
				 * In case of a subquery, map the inner query first.
				 */
				final SubQuery subQuery = (SubQuery) loc;
				final QueryExpression innerQuery = subQuery.getQuery();
				final RetrievalSchemaImpl schema = new RetrievalSchemaImpl();
				schema.setAssociationDepth(-1);

				final QueryContext subContext = new QueryContext(this.input.context, this.input.getCore(), this.input.cursor, this.input.request, innerQuery);
				subContext.setSchema(schema);
				subContext.setSecurityDisabled(this.input.securityDisabled);

				final MappedQuery mapped = QueryExpressionMapper.create(subContext);
				subQuery.setQuery(mapped.getMainQuery());
				stored = subQuery;
			} else {
				// Only table names and subqueries are supported in the from list; any other item
				// type fails the mapping.
				throw new ConnectionBusRuntimeException("Unknown from element type on this location ('" + loc + "'.");
			}
			final String alias = loc.getName();
			final CachedQuery cache = new CachedQuery(this.core, nameMapper, stored);
			this.originalFromLocations.put(alias, cache);
			if (mainFrom == null) {
				mainFrom = stored;
			}
		}
		this.mainFrom = mainFrom;
		final FromClause joins = query.getJoins();
		if (joins != null) {
			for (final Join join: joins.getItems()) {
				final TableName table = join.getFrom();
				final CachedQuery cache = new CachedQuery(this.core, nameMapper, table.copyTable());
				this.originalFromLocations.put(table.getName(), cache);
			}
		}
	}

	@Override
	public Map<String, CachedQuery> getFromLocations() {
		// Guards calls made before the constructor has run initFromLocations.
		if (this.originalFromLocations == null) {
			throw new IllegalStateException("Original query from locations not yet initialized.");
		}
		return this.originalFromLocations;
	}

	@Override
	public void addFromLocation(final String alias, final TableName table) {
		final TableName newTable = table.copyTable();
		final CachedQuery cache = new CachedQuery(this.core, getNameMapper(), newTable);
		this.originalFromLocations.put(alias, cache);
		if (this.mainFrom == null || this.mainFrom.getName().equals("?")) {
			this.mainFrom = newTable;
		}
	}

	@Override
	public void addOptionalLocation(final String alias, final TableName table) {
		if (this.optionalFromLocations == null) {
			this.optionalFromLocations = new LinkedHashMap<String, CachedQuery>();
		}
		final TableName newTable = table.copyTable();
		final CachedQuery cache = new CachedQuery(this.core, getNameMapper(), newTable);
		cache.setOptional(true);
		this.optionalFromLocations.put(alias, cache);
	}

	@Override
	public CachedQuery getOptionalLocation(final String alias) {
		return (this.optionalFromLocations != null ? this.optionalFromLocations.get(alias) : null);
	}

	@Override
	public QueryExpression getQuery() {
		return this.input.scope;
	}

	@Override
	public IContext getContext() {
		return this.input.context;
	}

	private CompoundCondition getWhere() {
		return this.where;
	}

	private void setWhere(final CompoundCondition where) {
		this.where = where;
	}

	private CompoundCondition getHaving() {
		return this.having;
	}

	private void setHaving(final CompoundCondition having) {
		this.having = having;
	}

	@Override
	public AssociationReference getMemberReference(final String alias) {
		return joinManager.getAlias(alias);
	}

	/**
	 * Column sources are indexed by name, even if they have an alias. A later element with the
	 * same key replaces the map entry, but both elements stay in the list.
	 */
	@Override
	public void addElement(final Expression element) {
		if (this.elements == null) {
			this.elements = new ExpressionList();
			this.elementsByName = new HashMap<String, Expression>();
		}
		this.elements.add(element);
		if (element instanceof ColumnSource) {
			this.elementsByName.put(((ColumnSource)element).getName(), element);
		} else if (element.getAlias() != null) {
			this.elementsByName.put(element.getAlias(), element);
		}
	}

	@Override
	public void addPrimitiveBinding(final TableName table, final IMetaPrimitive prim, final MappedColumn ref) {
		final String primitiveName = table.getName() + ':' + prim.getName();
		// The binding holds only the mapped column, and the column is also added to the select
		// elements.
		final PrimitiveBinding binding = new PrimitiveBinding(ref, null);
		this.primitiveBindings.put(primitiveName, binding);
		addElement(ref);
	}

	@Override
	public ExpressionList getElements() {
		return this.elements;
	}

	@Override
	public Expression getElementByName(final String name) {
		return (this.elementsByName == null ? null : this.elementsByName.get(name));
	}

	@Override
	public void addFilterElement(final Expression element) {
		if (this.filterElements == null) {
			this.filterElements = new ExpressionList();
			this.filterElementsByName = new HashMap<String, Expression>();
		}
		// Elements are deduplicated by alias, or by full name for select columns, and the first
		// one wins. Elements with neither are always appended.
		String alias = element.getAlias();
		if (alias == null && element instanceof SelectColumn) {
			alias = ((SelectColumn) element).getFullName();
		}
		if (alias == null) {
			this.filterElements.add(element);
		} else {
			if (!this.filterElementsByName.containsKey(alias)) {
				this.filterElements.add(element);
				this.filterElementsByName.put(alias, element);
			}
		}
	}

	private ExpressionList getFilterElements() {
		return this.filterElements;
	}

	@Override
	public IRetrievalSchema getRetrievalSchema() {
		return this.input.schema;
	}

	/**
	 * Computed lazily from mainFrom. It stays null for a subquery source or a table named '?', and
	 * is then evaluated again on every call.
	 */
	@Override
	public final IMetaObject getMetaObject() {
		if (this.metaObject == null) {
			if (this.mainFrom != null) {
				if (this.mainFrom instanceof TableName) {
					final TableName table = (TableName) this.mainFrom;
					if (!table.getFullName().equals("?")) {
						final CachedQuery cache = new CachedQuery(this.core, this.getNameMapper(), table);
						this.metaObject = cache.getMetaObject();
					}
				}
			}
		}
		return this.metaObject;
	}

	@Override
	public final NamedItem getMainFrom() {
		return this.mainFrom;
	}

	/**
	 * Built once, as the alias of the main from location followed by a dot and the sub-meta-object
	 * column name; for example alias t1 gives t1. plus that column name. Marking the location
	 * resolved keeps mergeUnusedLocations from merging it.
	 */
	@Override
	public SelectColumn getSelfAlias() {
		if (this.selfAlias == null) {
			final Map<String, CachedQuery> cache = this.getFromLocations();
			final String key = this.getMainFrom().getName();
			CachedQuery query = cache.get(key);
			if (query == null) {
				query = new CachedQuery(this.core, this.getNameMapper(), this.getMainFrom());
			}
			final String value = query.getAlias() + '.' + this.aliasFactory.getSubMetaObjectColumnName();
			this.selfAlias = new SelectColumn(value);
			this.selfAlias.markResolved();
			query.markResolved();
		}
		return this.selfAlias;
	}

	/**
	 * For a root entity, the column sits on fromLocation itself, and the cache is looked up by
	 * entity name when the entity's mapped table name equals fromLocation, else by fromLocation.
	 * For a specialization, the resolver joins to the root object and the column sits on that
	 * join's table. Marking the location resolved keeps it out of mergeUnusedLocations.
	 */
	@Override
	public SelectColumn resolveAttributeAlias(final IMetaObject entity, final String fromLocation) {
		SelectColumn ret;
		final CachedQuery cache;
		if (entity.getSuperObject() == null) {
			/* The attribute only exists in the specified object. If the object is not different, get its real name.
			 * Otherwise it refers to an object via an alias.
			 */
			ret = new SelectColumn(fromLocation + '.' + this.aliasFactory.getSubMetaObjectColumnName());
			if (this.aliasFactory.getMappedTableName(entity.getName()).equals(
					fromLocation)) {
				cache = this.getFromLocations().get(entity.getName());
			} else {
				cache = this.getFromLocations().get(fromLocation);
			}
		} else {
			/* The object is a specialization; resolve the join to its root object.
			 */
			IMetaObject superObject = entity;
			while (superObject.getSuperObject() != null) {
				superObject = superObject.getSuperObject();
			}
			final JoinResolver joinResolver = getJoinResolver();
			final Join join = joinResolver.resolve(entity, superObject, fromLocation);
			final String mappedTableName = join.getFrom().getName();
			ret = new SelectColumn(mappedTableName + '.'
					+ this.aliasFactory.getSubMetaObjectColumnName());
			/*
			 * Add the join only when the resolver did not resolve it already.
			 */
			if (!joinResolver.isReused()) {
				this.joinManager.addJoin(join);
			}
			cache = this.getFromLocations().get(mappedTableName);
		}
		ret.markResolved();
		if (cache != null) {
			cache.markResolved();
		}
		return ret;
	}

	/**
	 * Joins the association's root object table with a left outer join under a fresh alias and
	 * returns that table's sub-meta-object column. For alias index 3 and root object Person, the
	 * alias is toDbName applied to sec3Person, and the join matches its id column against the
	 * association's source column on fromLoc.
	 */
	@Override
	public SelectColumn resolveAssociationAlias(final IMetaObject fromObject, final String fromLoc, final IMetaAssociation assoc) {
		IMetaObject rootObject = fromObject;
		while (rootObject.getSuperObject() != null) {
			rootObject = rootObject.getSuperObject();
		}
		// Lookup the table name
		final String tableName = this.aliasFactory.findTableName(rootObject);
		// Create an alias
		final StringBuilder aliasBuf = new StringBuilder();
		aliasBuf.append("sec");
		aliasBuf.append(nextAliasIndex());
		aliasBuf.append(rootObject.getName());
		final String secAlias = this.aliasFactory.toDbName(aliasBuf.toString());
		// Add a left outer join to the table
		final TableName joinTable = new TableName(tableName, secAlias);
		final AssociationEnd nonSecurityEnd = new AssociationEnd(this.core, this.aliasFactory, assoc, fromObject);
		final CompoundCondition condition = new CompoundCondition();
		final String idColumn = aliasFactory.getColumnName(rootObject.getName(), "id");
		final SelectColumn securityId = new SelectColumn(secAlias + '.' + idColumn);
		final SelectColumn nonSecurityId = new SelectColumn(fromLoc + '.'
				+ nonSecurityEnd.getSourceColumn());
		// The source-side column is registered so that mergeUnusedLocations can rename it if its
		// location gets merged.
		this.registerAlias(nonSecurityId);
		condition.add(new ComparisonCondition(ComparisonOperator.EQUAL, securityId, nonSecurityId));
		final Join secJoin = new Join(JoinType.LEFT_OUTER, joinTable, condition);
		this.joinManager.addJoin(secJoin);
		final SelectColumn secCol = new SelectColumn(secAlias + '.'
				+ this.aliasFactory.getSubMetaObjectColumnName());
		secCol.markResolved();
		final CachedQuery cachedQuery = this.getFromLocations().get(secAlias);
		if (cachedQuery != null) {
			cachedQuery.markResolved();
		}
		return secCol;
	}

	@Override
	public Map<String, PrimitiveBinding> getPrimitiveBindings() {
		return this.primitiveBindings;
	}

	@Override
	public JoinResolver getJoinResolver() {
		return this.joinResolver;
	}

	@Override
	public final ConnectionBusMapping getConditionBuilder() {
		if (this.conditionBuilder == null) {
			this.conditionBuilder = new ConnectionBusMapping(this);
		}
		return this.conditionBuilder;
	}

	@Override
	public final SelectListMapper getSelectListMapper() {
		return this.selectListMapper;
	}

	@Override
	public final boolean isEntityResult() {
		// A missing result type counts as an entity result.
		if (this.entityResult == null) {
			this.entityResult = (this.input.resultType == null ? true: this.input.resultType == ResultType.ENTITY);
		}
		return this.entityResult;
	}

	@Override
	public final int nextAliasIndex() {
		// Nested mappers draw indexes from their parent mapping, so aliases stay unique across the
		// whole query. Without a parent, the local counter starts at 1.
		if (this.input.mapping != null) {
			return this.input.mapping.nextAliasIndex();
		} else {
			return ++this.aliasCounter;
		}
	}

	@Override
	public IGetRequest getRequest() {
		return this.input.request;
	}

	@Override
	public AccessContext getParentMapping() {
		return this.input.mapping;
	}

	@Override
	public QueryContext getQueryContext() {
		return this.input;
	}

	@Override
	public void registerAlias(final SelectColumn column) {
		// The key is the alias when present, else the full column name; findAliases uses the same
		// rule.
		if (this.aliasMultimap == null) {
			this.aliasMultimap = ArrayListMultimap.create();
		}
		final String key = (column.getAlias() != null ? column.getAlias() : column.getFullName());
		this.aliasMultimap.put(key, column);
	}

	/**
	 * Returns the multimap's live collection, so removing through its iterator also removes the
	 * entry from the multimap. Without any registered alias, it returns an empty list.
	 */
	public Collection<SelectColumn> findAliases(final SelectColumn source) {
		if (this.aliasMultimap != null) {
			final String key = (source.getAlias() != null ? source.getAlias() : source.getFullName());
			return this.aliasMultimap.get(key);
		}
		// There are no aliases
		return new ArrayList<SelectColumn>(0);
	}

	@Override
	public Set<UUID> getAccessIds() {
		return this.accessIds;
	}

	@Override
	public ICore getCore() {
		return this.core;
	}


	@Override
	public boolean isAggregateRequested() {
		// Uses the same test that buildQueryResult applies before adding aggregate queries.
		final IRetrievalSchema schema = getRetrievalSchema();
		return schema != null && schema.getAggregateRowDefinitions().size() > 0;
	}
}
