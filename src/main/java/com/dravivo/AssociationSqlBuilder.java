/*
 * Turns a collection of TableDiff entries that describe association and super-entity changes into
 * SQL commands appended to a caller's list. processReferences is the entry point: it orders the
 * diffs twice, leaves-first by source path and roots-first by target path, and hands each diff to
 * ObjectMigrator, UpgradeDelegate or ReferenceLinkBuilder, which call back into the protected
 * helpers here. The helpers build query objects (inserts fed by selects, updates with subqueries,
 * deletes by key match) and render each one through the data store's QueryRenderer under a new
 * system context. Commands are appended in call order, so each helper's statements land after
 * whatever was appended before it.
 */
package com.dravivo;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.core.component.ICore;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.core.conf.Tokens;
import com.dravivo.util.timezone.TimeZoneUtil;

import java.sql.Timestamp;
import java.sql.Types;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class AssociationSqlBuilder {
	private final QueryRenderer queryRenderer;

	private final DdlDialect dialect;

	private final SqlNameMapper nameMapper;

	private final LocalComponent component;

	private final ICore core;

	/**
	 * Renderer, name mapper and component all come from the same data store, so rendered
	 * statements use its renderer and naming; core is read from that component once and reused to
	 * create system contexts.
	 */
	public AssociationSqlBuilder(JdbcDataStore dataStore, DdlDialect dialect) {
		this.component = dataStore.getComponent();
		this.core = component.core();
		this.queryRenderer = dataStore.getQueryRenderer();
		this.dialect = dialect;
		this.nameMapper = dataStore.getNameMapper();
	}

	/**
	 * Runs two passes over the same diffs. The first, leaves-first by source path, performs
	 * migrations and link inserts; the second, roots-first by target path, applies upgrades and
	 * link deletes. Because the first pass finishes before the second starts, each insert command
	 * for a changed super entity precedes any delete command in the list.
	 */
	protected void processReferences(List<SqlCommand> commands,
			Collection<TableDiff> sorted) {
		ObjectMigrator migrator = new ObjectMigrator(this.component, this);
		UpgradeDelegate upgradeDelegate = new UpgradeDelegate(this);
		ReferenceLinkBuilder linkBuilder = new ReferenceLinkBuilder(this);
		// Diffs that orderDependenciesLast leaves out, such as added roots, are never seen by this
		// loop and so are never migrated.
		for (Iterator<TableDiff> iterator = orderDependenciesLast(sorted)
				.iterator(); iterator.hasNext();) {
			TableDiff ref = iterator.next();
			// A deprecated association is migrated and then still goes through the super-entity-removed
			// or super-entity-changed step below.
			if (ref.isDeprecated()) {
				migrator.migrateAssociation(ref.getSource(), ref.getSourceNode()
						.getParent(), commands);
			}
			if (ref.isSuperEntityRemoved()) {
				migrator.migrateObject(ref, commands);
			} else {
				if (ref.isSuperEntityChanged()) {
					linkBuilder.addInsertLinks(this.dialect, ref, commands);
				}
			}
		}
		// Only diffs kept by orderDependenciesFirst reach this loop; a diff dropped there gets no
		// upgrade and no delete links.
		for (TableDiff ref : orderDependenciesFirst(sorted)) {
			if (ref.isSuperEntityAdded()) {
				upgradeDelegate.applyUpgrade(ref, commands);
			} else {
				if (ref.isSuperEntityChanged()) {
					linkBuilder.addDeleteLinks(this.dialect, ref, commands);
				}
			}
		}
	}

	/**
	 * Orders diffs so each one follows the diff whose target table is its target node's parent
	 * table, keyed by target table name. Example: diffs for targets A (root), B (parent A) and C
	 * (parent B), given as C, B, A: the first loop keeps A; the first pass over [C, B] moves B;
	 * the next pass moves C; the result is A, B, C. Two diffs with the same target table name
	 * share one map entry, the later one replacing the value at the earlier position.
	 */
	private Collection<TableDiff> orderDependenciesFirst(
			Collection<TableDiff> sorted) {
		List<TableDiff> sortedList = Lists.newArrayList(sorted);
		LinkedHashMap<String, TableDiff> orderedRefs = Maps.newLinkedHashMap();
		Iterator<TableDiff> iterator = sortedList.iterator();
		while (iterator.hasNext()) {
			TableDiff reference = iterator.next();
			// Roots are associations with no target node or whose target node has no parent;
			// removed roots are dropped from the result but still removed from the work list.
			if ((reference.getTargetNode() == null)
					|| (reference.getTargetNode().getParent() == null)) {
				if (!reference.isRemoved()) {
					orderedRefs.put(reference.getTarget().getName(), reference);
				}
				iterator.remove();
			}
		}
		Map<String, TableDiff> childRefs = Maps.newLinkedHashMap();
		iterator = sortedList.iterator();
		while (iterator.hasNext()) {
			TableDiff ref = iterator.next();
			// Every diff left here has a target node with a parent, so getParent() is non-null on
			// this line.
			if (orderedRefs.containsKey(ref
					.getTargetNode().getParent().getTable().getName())) {
				childRefs.put(ref.getTarget().getName(), ref);
				iterator.remove();
			}
			// A pass that orders nothing ends the loop, leaving associations whose parent table
			// never gets ordered out of the result.
			if (iterator.hasNext()) {
				continue;
			}
			if (childRefs.isEmpty()) {
				break;
			}
			// A full pass ends here: the children found in it are ordered together and the scan
			// restarts, so each pass adds exactly one more level of depth.
			orderedRefs.putAll(childRefs);
			childRefs.clear();
			iterator = sortedList.iterator();
		}
		return orderedRefs.values();
	}

	/**
	 * Mirror of orderDependenciesFirst over source nodes, with added roots dropped and the result
	 * reversed so leaves come first.
	 */
	private Collection<TableDiff> orderDependenciesLast(
			Collection<TableDiff> sorted) {
		List<TableDiff> sortedList = Lists.newArrayList(sorted);
		LinkedHashMap<String, TableDiff> orderedRefs = Maps
				.newLinkedHashMap();
		Iterator<TableDiff> iterator = sortedList.iterator();
		while (iterator.hasNext()) {
			TableDiff ref = iterator.next();
			if ((ref.getSourceNode() == null)
					|| (ref.getSourceNode().getParent() == null)) {
				// Added roots are left out, and so is any diff whose source parent table is
				// reachable only through them, since its parent name never becomes a key.
				if (!ref.isAdded()) {
					orderedRefs.put(ref.getSource().getName(), ref);
				}
				iterator.remove();
			}
		}
		Map<String, TableDiff> childRefs = Maps.newLinkedHashMap();
		iterator = sortedList.iterator();
		while (iterator.hasNext()) {
			TableDiff ref = iterator.next();
			if (orderedRefs.containsKey(ref.getSourceNode().getParent()
					.getTable().getName())) {
				childRefs.put(ref.getSource().getName(), ref);
				iterator.remove();
			}
			if (iterator.hasNext()) {
				continue;
			}
			if (childRefs.isEmpty()) {
				break;
			}
			orderedRefs.putAll(childRefs);
			childRefs.clear();
			iterator = sortedList.iterator();
		}
		sortedList = Lists.newArrayList(orderedRefs.values());
		// Reversing puts the deepest source paths first and the roots last, e.g. A, B, C becomes
		// C, B, A.
		return Lists.reverse(sortedList);
	}

	/**
	 * Copies changedBy, owner, last-changed and created values from the root table into the child
	 * table, each only when both tables have that column.
	 */
	protected void addCrossTableLinks(PathNode sourceNode,
			List<SqlCommand> commands) {
		Table table = sourceNode.getTable();
		// Both tables must have exactly one primary key column, otherwise getSinglePrimaryKey
		// throws before any command is added.
		Column primaryKey = 
				getSinglePrimaryKey(table);

		Table parentTable = sourceNode.getRoot().getTable();
		Column parentPKey = 
				getSinglePrimaryKey(parentTable);

		// Qualified with table names so the correlated condition parentKey = childKey in
		// addLinkedColumnCopy still tells the two tables apart when both keys have the same column
		// name.
		SelectColumn childPrimaryKey = qualifiedName(
						table.getName(),
				primaryKey.getName());

		SelectColumn linkedParentKey = qualifiedName(
						parentTable.getName(),
				parentPKey.getName());

		// Each of the four copies is its own UPDATE command, so a table pair that has all four
		// columns gets four commands.
		Column parentSystemChangedBy = parentTable
				.getSystemChangedByColumn();
		Column systemChangedBy = table
				.getSystemChangedByColumn();
		if ((parentSystemChangedBy != null) && (systemChangedBy != null)) {
			addLinkedColumnCopy(commands, parentTable, table,
					parentSystemChangedBy, systemChangedBy, linkedParentKey,
					childPrimaryKey);
		}
		Column parentSystemOwner = parentTable
				.getSystemOwnerColumn();
		Column systemOwner = table
				.getSystemOwnerColumn();
		if ((parentSystemOwner != null) && (systemOwner != null)) {
			addLinkedColumnCopy(commands, parentTable, table,
					parentSystemOwner, systemOwner, linkedParentKey,
					childPrimaryKey);
		}
		Column parentLastChanged = parentTable
				.getLastChangedColumn();
		Column lastChanged = table
				.getLastChangedColumn();
		if ((parentLastChanged != null) && (lastChanged != null)) {
			addLinkedColumnCopy(commands, parentTable, table,
					parentLastChanged, lastChanged, linkedParentKey,
					childPrimaryKey);
		}
		Column parentCreated = parentTable
				.getCreatedColumn();
		Column created = table.getCreatedColumn();
		if ((parentCreated != null) && (created != null))
			addLinkedColumnCopy(commands, parentTable, table, parentCreated,
					created, linkedParentKey, childPrimaryKey);
	}

	/**
	 * Builds an UPDATE of the target table that sets targetColumn to a subquery selecting
	 * sourceColumn from the source table where the parent key equals the child key. Because that
	 * subquery is correlated through childPrimaryKey, each target row receives the value from the
	 * source row sharing its key. The outer IN filter limits the update to target rows whose key
	 * appears among the source's parent keys, with that list filtered by a negated comparison of
	 * the parent key against NULL.
	 */
	protected void addLinkedColumnCopy(List<SqlCommand> commands,
			Table sourceTable, Table targetTable, Column sourceColumn,
			Column targetColumn, SelectColumn linkedParentKey,
			SelectColumn childPrimaryKey) {
		UpdateQuery updateQuery = new UpdateQuery(new TableName(
				targetTable.getName()));

		SelectColumn selectColumn = new SelectColumn(
				targetColumn.getName());

		QueryExpression query = new QueryExpression();
		query.setFrom(new SelectItemList(new TableName(sourceTable.getName())));
		query.setColumns(new ExpressionList(qualifiedName(
				sourceTable.getName(),
				sourceColumn.getName())));
		CompoundCondition where = new CompoundCondition();
		ComparisonCondition match = new ComparisonCondition();
		match.setLeft(linkedParentKey);
		match.setRight(childPrimaryKey);
		where.add(match);
		query.setWhere(where);

		SubQuery subquery = new SubQuery(query);
		Assignment assignment = new Assignment(selectColumn, subquery);
		Assignments assignments = new Assignments(assignment);
		updateQuery.setAssignments(assignments);

		CompoundCondition updateWhere = new CompoundCondition();
		ComparisonCondition whereCheck = new ComparisonCondition(
				ComparisonCondition.ComparisonOperator.IN);
		whereCheck.setLeft(childPrimaryKey);
		QueryExpression subQuery = new QueryExpression();
		subQuery.setFrom(new SelectItemList(new TableName(sourceTable.getName())));
		subQuery.setColumns(new ExpressionList(linkedParentKey));

		CompoundCondition subWhere = new CompoundCondition();
		ComparisonCondition subMatch = new ComparisonCondition();
		subMatch.setNegated(true);
		subMatch.setLeft(linkedParentKey);
		subMatch.setRight(NullLiteral.getInstance());

		subWhere.add(subMatch);
		subQuery.addWhereCondition(subWhere);

		whereCheck.setRight(new SubQuery(subQuery));
		updateWhere.add(whereCheck);
		updateQuery.setWhere(updateWhere);

		SqlBuilder statement = this.queryRenderer.renderUpdate(
				this.core.createSystemContext(), updateQuery);
commands.add(new SqlCommand(statement));
	}

	/**
	 * Example: a table with a two-column key throws with "but found 2."; one with no key columns
	 * throws with "but found 0.". Used by the key-matching helpers, which compare one column
	 * against one column.
	 */
	protected static Column getSinglePrimaryKey(Table table) {
		List primaryKeys = table.getPrimaryKey().getColumns();
		if (primaryKeys.size() != 1) {
			throw new ConnectionBusRuntimeException(
					"Expected one primary key column for table "
							+ table.getName() + " but found " + primaryKeys.size()
							+ ".");
		}
		return (Column) primaryKeys.get(0);
	}

	/**
	 * Builds UPDATE target SET targetKey = NULL WHERE targetKey IN (SELECT childKey FROM
	 * childTable), clearing references to link rows instead of deleting the referencing rows.
	 * Subquery columns are unqualified and the subquery reads only the child key column's own
	 * table.
	 */
	private void addNullKeyUpdate(List<SqlCommand> commands, Column childKeyColumn, Table targetTable, Column targetKeyColumn)
	{
		UpdateQuery updateQuery = new UpdateQuery(new TableName(targetTable.getName()));

		SelectColumn selectColumn = new SelectColumn(targetKeyColumn.getName());
		Assignment assignment = new Assignment(selectColumn, NullLiteral.getInstance());
		Assignments assignments = new Assignments(assignment);
		updateQuery.setAssignments(assignments);

		QueryExpression query = new QueryExpression();
		query.setFrom(new SelectItemList(new TableName(childKeyColumn.getTable().getName())));

		SelectColumn childSelect = new SelectColumn(childKeyColumn.getName());
		query.setColumns(new ExpressionList(childSelect));

		CompoundCondition where = new CompoundCondition();
		ComparisonCondition keyMatch = new ComparisonCondition(ComparisonCondition.ComparisonOperator.IN);
		keyMatch.setLeft(new SelectColumn(targetKeyColumn.getName()));
		keyMatch.setRight(new SubQuery(query));
		where.add(keyMatch);
		updateQuery.setWhere(where);

		SqlBuilder statement = this.queryRenderer.renderUpdate(core.createSystemContext(), updateQuery);
		commands.add(new SqlCommand(statement));
	}

	/**
	 * Builds a DELETE on targetTable whose condition ORs one IN test per target key column, each
	 * against its own freshly built subquery of child keys. A row is deleted if any listed column
	 * holds a child key; e.g. target key columns a and b give a two-term OR.
	 */
	protected static DeleteStatement buildPrimaryKeyMatch(
			Column childKeyColumn, String targetTable,
			Column... targetKeyColumns) {
		DeleteStatement deleteStatement = new DeleteStatement();
		deleteStatement.setTable(new TableName(targetTable));
		CompoundCondition where = new CompoundCondition(
				CompoundCondition.BooleanOperator.OR);
		for (Column targetKeyColumn : targetKeyColumns) {
			SelectColumn targetKey = new SelectColumn(targetKeyColumn
					.getName());
			SubQuery subquery = buildPrimaryKeySubquery(childKeyColumn);
			ComparisonCondition keyMatch = new ComparisonCondition(
					ComparisonCondition.ComparisonOperator.IN, targetKey, subquery);
			where.add(keyMatch);
		}
		deleteStatement.setWhere(where);
		return deleteStatement;
	}

	private static SubQuery buildPrimaryKeySubquery(Column childKeyColumn) {
		QueryExpression query = new QueryExpression();
		query.setColumns(new ExpressionList(new SelectColumn(childKeyColumn
				.getName())));
		query.setFrom(new SelectItemList(new TableName(childKeyColumn.getTable()
				.getName())));
		return new SubQuery(query);
	}

	/**
	 * Walks the ancestors of the diff's target node, not the target node itself, and reports
	 * whether any of their table names also appears among the ancestors of the source node. The
	 * target node must be non-null; a target node without a parent returns false at once.
	 */
	protected static boolean isReferencedByAncestor(
			TableDiff tableChange) {
		PathNode pathNode = tableChange.getTargetNode();
		while (pathNode.getParent() != null) {
			pathNode = pathNode.getParent();

			if (isTableInChain(pathNode.getTable().getName(),
					tableChange.getSourceNode())) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Compares by table name against the ancestors of pathNode only, so the start node's own table
	 * never counts. Example: for a chain C under B under A starting at C, names B and A match and
	 * C does not.
	 */
	protected static boolean isTableInChain(String tableName, PathNode pathNode) {
		PathNode currentNode = pathNode;
		while (currentNode.getParent() != null) {
			currentNode = currentNode.getParent();

			if (tableName.equals(currentNode.getTable().getName())) {
				return true;
			}

		}

		return false;
	}

	/**
	 * Handles each index of parentNode in turn. A unique index gets only its first column set to
	 * NULL where that column holds a child key; any other index gets its rows deleted where any of
	 * its columns holds a child key. The column order of a unique index therefore decides which
	 * column is cleared.
	 */
	protected void addDeleteStatements(PathNode parentNode, Column childKeyColumn, List<SqlCommand> commands)
	{
		for (ColumnGroup index : parentNode.getIndexes()) {
			Column[] targetKeyColumns = new Column[index.getColumns().size()];
			index.getColumns().toArray(targetKeyColumns);
			if (index.isUnique())
				addNullKeyUpdate(commands, childKeyColumn, index.getTable(), targetKeyColumns[0]);
			else {
				commands.add(new SqlCommand(getQueryRenderer().renderDelete(
					this.core.createSystemContext(),
					buildPrimaryKeyMatch(childKeyColumn, index
						.getTable().getName(),
						targetKeyColumns))));
			}
		}
	}

	/**
	 * Inserts link rows for the diff's source rows into the target's root table, then into each
	 * target ancestor between the target node and the root. The source table must have a single
	 * key column, as must the root and every table in between.
	 */
	protected void addAssociationLinks(TableDiff tableChange,
			List<SqlCommand> commands) {
		PathNode pathNode = tableChange.getSourceNode();
		Column primaryKey = getSinglePrimaryKey(tableChange
				.getSource());
		String ownerColumn = getNameMapper().getOwnerColumnName();
		Column associationOwner = tableChange
				.getTarget().getColumn(ownerColumn);

		PathNode targetNode = tableChange.getTargetNode().getRoot();
		Column targetPrimaryKey = getSinglePrimaryKey(targetNode
				.getTable());

		// When the target table has the owner column, that column is selected from the source
		// table per row; otherwise every inserted row gets the source path node's name as a string
		// literal.
		Expression assignmentValue = associationOwner != null ? new SelectColumn(
				ownerColumn) : new StringLiteral(pathNode.getName());

		addJoinUpdate(commands, primaryKey, pathNode, targetNode,
				targetPrimaryKey, assignmentValue);

		addChainLinks(commands, tableChange, pathNode, primaryKey,
				ownerColumn, associationOwner);
	}

	/**
	 * Builds INSERT INTO target (targetKey, owner, defaults) SELECT key, ownerValue, defaults FROM
	 * source ORDER BY key, inserting one row per source row. Unlike addJoinUpdate it copies no
	 * system columns. Key and owner are added before addDefaultValues so isAssigned stops a key
	 * column that has a default from being assigned twice.
	 */
	protected void addUpdateLink(List<SqlCommand> commands, Table sourceTable,
			Column primaryKey, Expression ownerValue, Table targetTable,
			String targetPrimaryKey) {
		ExpressionList values = new ExpressionList();
		InsertStatement insert = new InsertStatement();
		insert.setTable(new TableName(targetTable.getName()));
		// Columns and values are filled in lockstep: the n-th value feeds the n-th column, so a
		// column added without its value would shift all later ones.
		InsertAssignmentList columns = insert.getAssignments();
		columns.add(new Assignment(new SelectColumn(targetPrimaryKey)));
		SelectColumn keyColumn = new SelectColumn(primaryKey.getName());
		values.add(new Expression[] { keyColumn });
		columns.add(new Assignment(new SelectColumn(getNameMapper()
				.getOwnerColumnName())));
		values.add(new Expression[] { ownerValue });
		addDefaultValues(targetTable, values, columns);

		QueryExpression query = new QueryExpression();
		query.setColumns(values);
		query.setFrom(new SelectItemList(new TableName(sourceTable.getName())));
		OrderBy orderBy = new OrderBy();
		orderBy.addItem(keyColumn);
		query.setOrderBy(orderBy);
		setSelectQuery(insert, query);
		commands.add(new SqlCommand(getQueryRenderer().renderInsert(
				this.core.createSystemContext(), insert)));
	}

	/**
	 * Same insert-from-select as addUpdateLink, but into the target node's table and with the
	 * source's system columns copied along. Order is key, owner, system columns, then defaults;
	 * defaults come last so isAssigned sees every earlier column.
	 */
	protected void addJoinUpdate(List<SqlCommand> commands, Column primaryKey,
			PathNode pathNode, PathNode targetNode, Column targetPrimaryKey,
			Expression assignmentValue) {
		ExpressionList values = new ExpressionList();
		InsertStatement insert = new InsertStatement();
		Table targetTable = targetNode.getTable();
		String targetTableName = targetTable.getName();
		Table sourceTable = pathNode.getTable();
		insert.setTable(new TableName(targetTableName));
		InsertAssignmentList columns = insert.getAssignments();
		SelectColumn keyColumn = new SelectColumn(primaryKey.getName());
		addKeyAndOwnerColumns(targetPrimaryKey, assignmentValue, values,
				columns, keyColumn);
		addSystemColumns(values, targetTable, sourceTable, columns);
		addDefaultValues(targetTable, values, columns);

		QueryExpression query = new QueryExpression();
		query.setColumns(values);
		query.setFrom(new SelectItemList(new TableName(pathNode.getTable()
				.getName())));
		OrderBy orderBy = new OrderBy();
		orderBy.addItem(keyColumn);
		query.setOrderBy(orderBy);
		setSelectQuery(insert, query);
		commands.add(new SqlCommand(getQueryRenderer().renderInsert(
				this.core.createSystemContext(), insert)));
	}

	private void addKeyAndOwnerColumns(Column targetPrimaryKey,
			Expression ownerValue, ExpressionList values,
			InsertAssignmentList columns, SelectColumn keyColumn) {
		columns.add(new Assignment(new SelectColumn(targetPrimaryKey.getName())));
		values.add(new Expression[] { keyColumn });
		columns.add(new Assignment(new SelectColumn(getNameMapper()
				.getOwnerColumnName())));
		values.add(new Expression[] { ownerValue });
	}

	// Copies each system column that exists in both tables
	protected void addSystemColumns(ExpressionList values, Table targetTable,
			Table sourceTable, InsertAssignmentList columns) {
		Column targetSystemChangedBy = targetTable.getSystemChangedByColumn();
		Column sourceSystemChangedBy = sourceTable.getSystemChangedByColumn();
		if ((targetSystemChangedBy != null) && (sourceSystemChangedBy != null)) {
			columns.add(new Assignment(new SelectColumn(targetSystemChangedBy.getName())));
			values.add(new Expression[] { new SelectColumn(
					sourceSystemChangedBy.getName()) });
		}
		Column targetSystemOwner = targetTable.getSystemOwnerColumn();
		Column sourceSystemOwner = sourceTable.getSystemOwnerColumn();
		if ((targetSystemOwner != null) && (sourceSystemOwner != null)) {
			columns.add(new Assignment(new SelectColumn(targetSystemOwner.getName())));
			values.add(new Expression[] { new SelectColumn(
					sourceSystemOwner.getName()) });
		}
		Column targetLastChanged = targetTable.getLastChangedColumn();
		Column sourceLastChanged = sourceTable.getLastChangedColumn();
		if ((targetLastChanged != null) && (sourceLastChanged != null)) {
			columns.add(new Assignment(new SelectColumn(targetLastChanged.getName())));
			values.add(new Expression[] { new SelectColumn(
					sourceLastChanged.getName()) });
		}
		Column targetCreated = targetTable.getCreatedColumn();
		Column sourceCreated = sourceTable.getCreatedColumn();
		if ((targetCreated != null) && (sourceCreated != null)) {
			columns.add(new Assignment(new SelectColumn(targetCreated.getName())));
			values.add(new Expression[] { new SelectColumn(
					sourceCreated.getName()) });
		}
	}

	/**
	 * Both insert builders attach their SELECT through this protected method, so a subclass can
	 * change how the insert's source is set.
	 */
	protected void setSelectQuery(InsertStatement insert, QueryExpression query) {
		insert.setSource(query);
	}

	// Fills every column with a default value, except the owner column and columns the insert
	// already assigns
	protected void addDefaultValues(Table table, ExpressionList values,
			InsertAssignmentList columns) {
		for (Column column : table.getColumns()) {
			if (!column.getName().equals(this.nameMapper.getOwnerColumnName())
					&& StringUtils.isNotEmpty(column.getDefaultValue())
					&& !isAssigned(columns, column)) {
				columns.add(new Assignment(new SelectColumn(column.getName())));
				Expression value;
				if (column.isAutonumber()) {
					FunctionExpression nextValue = new FunctionExpression("nextvalue");
					String sequenceName = this.nameMapper.findSequenceName(
							table.getName(), column.getName());
					nextValue.addArgument(new StringLiteral(sequenceName));
					value = nextValue;
				} else {
					value = ObjectValue.ofValue(parseDefaultValue(
							column.getType(), column.getDefaultValue()));
				}
				values.add(new Expression[] { value });
			}
		}
	}

	/**
	 * Exact, case-sensitive match of the column name against each assignment's column identifier.
	 */
	protected static boolean isAssigned(InsertAssignmentList columns, Column column) {
		for (Assignment assignment : columns) {
			if (column.getName().equals(assignment.getColumn().getIdentifier())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Converts a column's textual default into a Java value by JDBC type; unlisted types return
	 * the text unchanged. A DOUBLE that parses to NaN and a TIMESTAMP that cannot be parsed are
	 * logged and yield null, while other unparseable BIGINT, INTEGER or DOUBLE text throws
	 * NumberFormatException to the caller.
	 */
	protected Object parseDefaultValue(int sqlType, String value) {
		Object result;
		// Values of the form [%...%] are tokens resolved by the runtime
		if (value.startsWith("[%") && value.endsWith("%]")) {
			result = Tokens.resolveTokens(this.component,
					this.core.createSystemContext(), value);
			if (result instanceof Calendar) {
				// A Calendar result becomes a Timestamp of the same instant, matching the type the
				// TIMESTAMP branch produces.
				result = new Timestamp(((Calendar) result).getTime().getTime());
			}
		} else {
			switch (sqlType) {
			case Types.NVARCHAR:
				result = value;
				break;
			case Types.BIGINT:
				result = Long.parseLong(value);
				break;
			case Types.INTEGER:
				result = Integer.parseInt(value);
				break;
			case Types.DOUBLE:
				// A comma decimal separator is turned into a point, e.g. "3,5" becomes 3.5; since
				// every comma is replaced, "1,234,5" becomes "1.234.5" and parseDouble throws.
				if (value.indexOf(",") != -1) {
					value = value.replace(",", ".");
				}
				result = Double.parseDouble(value);
				if (Double.isNaN(((Double) result).doubleValue())) {
					this.core.getLogger("ConnectionBus").warn(
							"Float/currency string value '" + value
									+ "' resolved to Not a Number. Did not copy default value.");
					result = null;
				}
				break;
			case Types.BOOLEAN:
				result = Boolean.parseBoolean(value);
				break;
			case Types.TIMESTAMP: {
				DateFormat format = null;
				// The pattern is picked by length alone: 19 characters for date and time with
				// seconds, 16 without seconds, 10 for the date only; any other length is logged
				// and yields null.
				if (value.length() == 19) {
					format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				} else if (value.length() == 16) {
					format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				} else if (value.length() == 10) {
					format = new SimpleDateFormat("yyyy-MM-dd");
				}
				try {
					if (format != null) {
						// Parsed as UTC so the resulting instant does not depend on the JVM's
						// default time zone.
						format.setTimeZone(TimeZoneUtil.getUTCTimeZone());
						result = new Timestamp(format.parse(value).getTime());
					} else {
						this.core.getLogger("ConnectionBus").warn(
								"Could not determine date format of '" + value
										+ "'. Did not copy default value.");
						result = null;
					}
				} catch (ParseException e) {
					this.core.getLogger("ConnectionBus").warn(
							"Failed to parse date default value '" + value + "'", e);
					result = null;
				}
				break;
			}
			default:
				result = value;
				break;
			}
		}
		return result;
	}

	/**
	 * Walks up from the target node and inserts link rows only into ancestors that have a parent
	 * themselves, so neither the target node nor the root is included; the root is covered by
	 * addJoinUpdate in addAssociationLinks. Example: target D under C under B under root A inserts
	 * into C and B only.
	 */
	protected void addChainLinks(List<SqlCommand> commands,
			TableDiff tableChange, PathNode pathNode,
			Column primaryKey, String ownerColumn, Column associationOwner) {
		PathNode currentNode = tableChange.getTargetNode();
		while (currentNode.getParent() != null) {
			currentNode = currentNode.getParent();
			if (currentNode.getParent() != null) {
				String targetPrimaryKey = 
						getSinglePrimaryKey(
								currentNode.getTable()).getName();

				if (associationOwner != null) {
					addUpdateLink(commands, pathNode.getTable(), primaryKey,
							new SelectColumn(ownerColumn), currentNode
									.getTable(), targetPrimaryKey);
				} else
					addUpdateLink(commands, pathNode.getTable(), primaryKey,
							new StringLiteral(pathNode.getName()), currentNode
									.getTable(), targetPrimaryKey);
			}
		}
	}

	/**
	 * Joins the names as "table.column" in one identifier, without quoting.
	 */
	protected static SelectColumn qualifiedName(String tableName,
			String columnName) {
		return new SelectColumn(tableName + "." + columnName);
	}

	protected QueryRenderer getQueryRenderer() {
		return this.queryRenderer;
	}

	protected DdlDialect getDialect() {
		return this.dialect;
	}

	protected SqlNameMapper getNameMapper() {
		return this.nameMapper;
	}

	public LocalComponent getComponent() {
		return this.component;
	}
}
