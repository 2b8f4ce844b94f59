/*
 * Builds the ordered SQL commands that bring a stored schema from the version recorded in the
 * snapshot up to the current layout, plus a separate command list for file document records.
 * createUpgradeItems runs version-gated steps in a fixed order. Each step appends DDL and DML to
 * one shared list and usually ends with a version marker whose command is flagged to commit. A map
 * from entity GUID to a short identifier is filled by the numbering step or rebuilt later. The id
 * conversion steps OR that identifier, shifted into the top 16 bits, into stored object ids and
 * references. Several steps query the live database while building, so the list reflects its data
 * at build time.
 */
package com.dravivo;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.dravivo.connectionbus.ConnectionBusRuntimeException;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class ModelUpgradeBuilder {
	private final JdbcDataStore dataStore;
	private final SchemaSnapshot versionInfo;
	/**
	 * Used only by addFileDocumentRecords; the steps behind createUpgradeItems obtain their own
	 * dialect through DdlDialect.create.
	 */
	private final DdlDialect dialect;

	
	public ModelUpgradeBuilder(JdbcDataStore dataStore, SchemaSnapshot versionInfo, 
														 DdlDialect dialect)
	{
		this.dataStore = dataStore;
		this.versionInfo = versionInfo;
		this.dialect = dialect;
	}
	
	
	/**
	 * Returns an empty list when the snapshot has no source version. Each step runs only when the
	 * source compares strictly below its threshold, so a database at 4.0.3 gets only the 4.0.4 and
	 * 4.0.5 work. The steps stay in ascending order because later ones depend on the identifier
	 * map and the linked specializations built earlier.
	 */
	public List<SqlCommand> createUpgradeItems() {
		List<SqlCommand> modelUpgrades = Lists.newArrayList();
		SystemSchema systemSchema = new SystemSchema(dataStore.getNameMapper());
		QualifiedName sourceVersion = versionInfo.getSchemaFrom();

		if (sourceVersion != null) {
			Map<UUID, Short> entityIdentifiers = Maps.newHashMap();
			DomainModel domain = SchemaLoader.MODULE$.load(dataStore);
			ModelSqlWriter modelSqlWriter = new ModelSqlWriter(dataStore);
						
			if (sourceVersion.compareWith(QualifiedName.parse("3.0.0.2")) < 0) {
				DdlDialect dialect = DdlDialect.create(dataStore);
				Table table = new Table(systemSchema.versionTableName());
								
				Column modelVersion = new Column(table, systemSchema.versionModelVersionColumnName(), Types.NVARCHAR, 255, null, false, false);
	
				dialect.renderAddColumn(modelUpgrades, new Column(table, systemSchema.versionSprintrProjectNameColumnName(), Types.NVARCHAR, 511, null, false, false));
				dialect.renderAddColumn(modelUpgrades, modelVersion);				
				addVersionMarker(modelSqlWriter, modelUpgrades, "3.0.0.2");
			}
			
			if (sourceVersion.compareWith(QualifiedName.parse("3.0.0.3")) < 0) {
				addSequenceUpdates(modelUpgrades, domain);
			}
			// Runs for every non-null source, because addMemberReferences walks getSpecializations
			// and finds no sub types unless they are linked here first.
			linkParentReferences(domain);

			if (sourceVersion.compareWith(QualifiedName.parse("4.0.2")) < 0) {
				addNumberedRecords(modelUpgrades, dataStore, domain, entityIdentifiers);
				addVersionMarker(modelSqlWriter, modelUpgrades, "4.0.2");
			}

			if (sourceVersion.compareWith(QualifiedName.parse("4.0.3")) < 0) {
				addStandaloneUpdates(modelUpgrades, dataStore, domain);
				addVersionMarker(modelSqlWriter, modelUpgrades, "4.0.3");
			}

			if (sourceVersion.compareWith(QualifiedName.parse("4.0.4")) < 0) {
				boolean fixDateColumns = sourceVersion.compareWith(QualifiedName.parse("4.0.3.5")) == 0; 
				if (!fixDateColumns) {
					addVersionMarker(modelSqlWriter, modelUpgrades, "4.0.3.5");
				}
				// The map is filled only when the 4.0.2 step ran in this call; for a source at or
				// above 4.0.2 it is loaded from the stored identifier records instead.
				if (entityIdentifiers.size() == 0) {
					entityIdentifiers = (Map) IndexMapBuilder.MODULE$.buildIndexMap(dataStore);
				}
				addUpgradeRecords(modelUpgrades, dataStore, domain, entityIdentifiers, fixDateColumns);
				addVersionMarker(modelSqlWriter, modelUpgrades, "4.0.4");
			}

			if (sourceVersion.compareWith(QualifiedName.parse("4.0.5")) < 0) {
				addVersionMarker(modelSqlWriter, modelUpgrades, "4.0.5");				
			}
		}

		return modelUpgrades;
	}

	/**
	 * Raises each auto-number sequence whose current value lags behind the data. The connection
	 * and statement are opened on the first auto-number attribute, so a model without one never
	 * touches the database. Both are closed in finally only if the connection was opened, and any
	 * failure is rethrown as ConnectionBusRuntimeException.
	 */
	private void addSequenceUpdates(List<SqlCommand> modelUpgrades, DomainModel domain) {
		Statement stmt = null;
		Connection conn = null;
		
		try {
			QueryRenderer queryRenderer = dataStore.getQueryRenderer();
			for (Entity entity : domain.getEntities()) {
				for (Attribute attr : entity.getAttributes()) {
					if (attr.isAutoNumber()) {
						AttributeSequence seq = attr.getSequence();
						Long maxValue = seq.getCurrentValue();
						
						String maxQuery = queryMaxValue(queryRenderer, attr);
						if (conn == null) {
							conn = dataStore.getConnection();
						}
						if (stmt == null) {
							stmt = conn.createStatement();
						}
						// An empty table yields one row with a SQL NULL maximum, which getLong
						// reads as 0; if no row comes back, maxValue keeps the sequence's current
						// value.
						ResultSet rs = stmt.executeQuery(maxQuery);
						if (rs.next()) {
							maxValue = rs.getLong(1);
						}
						rs.close();
						
						// Keeps the sequence from resuming below its start value: with start 100
						// and a table maximum of 5, maxValue becomes 99.
						if (seq.getStartValue() > maxValue + 1) {
							maxValue = seq.getStartValue() - 1; 
						}
						
						// Only a forward move emits a command. With current value 0 and maxValue
						// 99, the in-memory sequence becomes 99 and its update is appended; an
						// equal or lower value emits nothing.
						if (maxValue > seq.getCurrentValue()) {
							seq.setCurrentValue(maxValue);
							ModelSqlWriter sqlWriter = new ModelSqlWriter(dataStore);
							sqlWriter.updateSequenceCurrentValue(modelUpgrades, seq);
						}
					}
				}
			}
		}
		catch (Exception e) { 
			throw new ConnectionBusRuntimeException(e); 
		}
		finally {
			if (conn != null) {
				dataStore.closeConnectionAndStatement(dataStore.getComponent().createSystemContext(), conn, stmt);	
			}
		}
	}
	
	private String queryMaxValue(QueryRenderer queryRenderer, Attribute attr) {
		QueryExpression query = new QueryExpression();
		query.addFromTable(attr.getEntity().getTableName());

		AggregateExpression max = new AggregateExpression(AggregateExpression.AggregateType.MAX, new SelectColumn(attr.getColumnName()));
		query.setColumns(new ExpressionList(max));
				
		return queryRenderer.renderSelect(dataStore.getComponent().createSystemContext(), query).toString();
	}

	/**
	 * Appends the version and sync date update, then flags the list's last command to commit, so
	 * everything appended since the previous marker commits together; this relies on the writer
	 * having appended a command.
	 */
	private void addVersionMarker(ModelSqlWriter writer, List<SqlCommand> upgrades, String version) {
		writer.updateVersionAndSyncDate(upgrades, QualifiedName.parse(version), new Date());
		upgrades.get(upgrades.size() - 1).setCommitAfter(true);
	}
	
	/**
	 * Numbers entities 1, 2, 3 and so on in the model's iteration order and records each number in
	 * entityIdentifiers for the later id conversion. It appends one identifier-table insert per
	 * entity, and SQL failures are rethrown as ConnectionBusRuntimeException.
	 */
	private void addNumberedRecords(List<SqlCommand> modelUpgrades, JdbcDataStore dataStore, DomainModel domain, Map<UUID, Short> entityIdentifiers) {
		SystemSchema systemSchema = new SystemSchema(dataStore.getNameMapper());
		Connection conn = null;
		Statement stmt = null;
		
		try {
			short nextIndex = 1;
			conn = dataStore.getConnection();
			stmt = conn.createStatement();
			for (Entity entity : domain.getEntities()) {
				entityIdentifiers.put(entity.getGuid(), nextIndex);
				int maxId = queryMaxId(entity.getTableName(), dataStore, stmt);
				// The object sequence column gets the largest stored id plus one, so a table whose
				// highest id is 41 records 42.
				addRecordInsert(modelUpgrades, entity.getGuid().toString(), nextIndex, maxId + 1, systemSchema, dataStore);
				nextIndex++;
			}
		}
		catch (SQLException e) {
			throw new ConnectionBusRuntimeException(e);
		}
		finally {
			if (conn != null) {
				dataStore.closeConnectionAndStatement(dataStore.getComponent().createSystemContext(), conn, stmt);
			}
		}
	}

	private void addRecordInsert(List<SqlCommand> modelUpgrades, String entityId, short index, int nextObjectId, SystemSchema systemSchema, JdbcDataStore dataStore) {
		InsertStatement insertStmt = new InsertStatement();
		insertStmt.setTableName(systemSchema.entityIdentifierTableName());
		insertStmt.addAssignment(new Assignment(new SelectColumn(systemSchema.entityIdentifierShortIdColumnName()), new LongValue(index))); 
		insertStmt.addAssignment(new Assignment(new SelectColumn(systemSchema.entityIdentifierIdColumnName()), new StringLiteral(entityId))); 
		insertStmt.addAssignment(new Assignment(new SelectColumn(systemSchema.entityIdentifierObjectSequenceColumnName()), new LongValue(nextObjectId))); 
		modelUpgrades.add(new SqlCommand(dataStore.getQueryRenderer().renderInsert(dataStore.getComponent().createSystemContext(), insertStmt)));
	}

	/**
	 * Queries MAX of the mapped id column. An empty table gives SQL NULL, which getInt returns as
	 * 0, so the next object id becomes 1.
	 */
	private int queryMaxId(String tableName, JdbcDataStore dataStore, Statement stmt) throws SQLException {
		int maxId;
		
		QueryExpression query = new QueryExpression();
		ExpressionList exprs = new ExpressionList();
		SqlNameMapper nameMapper = dataStore.getNameMapper(); 
		SelectColumn maxColumn = new SelectColumn(nameMapper.toDbName("id", 1));
		AggregateExpression max = new AggregateExpression(AggregateExpression.AggregateType.MAX, maxColumn);
		exprs.add(max);
		query.setColumns(exprs);
		query.setFrom(new SelectItemList(new TableName(tableName)));
		ResultSet rs = stmt.executeQuery(dataStore.getQueryRenderer().renderSelect(dataStore.getComponent().createSystemContext(), query).toString());
		if (rs.next()) {
			maxId = rs.getInt(1);
		} else {
			maxId = 0;
		}
		rs.close();
		return maxId;
	}

	/**
	 * For each entity without a super entity, builds its table model and asks the dialect to drop
	 * the first primary key column; sub entities are left untouched.
	 */
	private void addStandaloneUpdates(List<SqlCommand> modelUpgrades, JdbcDataStore dataStore, DomainModel domain) {
		TableBuilder builder = new TableBuilder(dataStore);
		DdlDialect dialect = DdlDialect.create(dataStore);
		for (Entity entity : domain.getEntities()) {
			if (entity.getSuperEntityGuid() == null) {
				Table entityTable = builder.createEntityTable(entity);
				Column idColumn = entityTable.getPrimaryKey().getColumns().get(0);
				dialect.renderDropColumn(modelUpgrades, idColumn);
			}
		}
	}

	/**
	 * Collects the conversion commands in a separate list, association tables first and then
	 * object tables, and appends them to modelUpgrades in one step.
	 */
	private void addUpgradeRecords(List<SqlCommand> modelUpgrades, final JdbcDataStore dataStore, DomainModel domain, final Map<UUID, Short> entityIdentifiers, boolean fixDateColumns) {
		List<SqlCommand> fixItems = Lists.newArrayList();
		DdlDialect dialect = DdlDialect.create(dataStore);

		addEntityRecords(fixItems, dataStore, dialect, domain, entityIdentifiers, fixDateColumns);
		addSystemUserRecords(fixItems, dataStore, dialect, domain, entityIdentifiers, fixDateColumns);
		
		modelUpgrades.addAll(fixItems);
	}

	private void addEntityRecords(List<SqlCommand> modelUpgrades, JdbcDataStore dataStore,
			DdlDialect dialect, DomainModel domain, final Map<UUID, Short> entityIdentifiers, boolean needsConversion) {
		TableBuilder tableBuilder = new TableBuilder(dataStore);
		SqlNameMapper nameMapper = dataStore.getNameMapper();
		QueryRenderer queryRenderer = dataStore.getQueryRenderer();

		for (Entity entity : domain.getEntities()) {
			modelUpgrades.addAll(buildAttributeRecords(dialect, queryRenderer, nameMapper, tableBuilder, entity, entityIdentifiers, needsConversion));
		}
	}

	private void addSystemUserRecords(List<SqlCommand> modelUpgrades, JdbcDataStore dataStore,
			DdlDialect dialect, DomainModel domain, final Map<UUID, Short> entityIdentifiers, boolean fixDateColumns) {
		SqlNameMapper nameMapper = dataStore.getNameMapper();
		TableBuilder tableBuilder = new TableBuilder(dataStore);
		QueryRenderer queryRenderer = dataStore.getQueryRenderer();
		Entity systemUserEntity = null;
		
		// System.User is processed after all other entities
		for (Entity entity : domain.getEntities()) {
			if ("System.User".equals(entity.getName())) {
				systemUserEntity = entity;
			}
			else {
				// The probe flag is passed only while this list is still empty. Because the list
				// already holds the association commands, probing continues only while every
				// earlier table was found already converted.
				modelUpgrades.addAll(buildObjectRecords(dialect, queryRenderer, nameMapper, tableBuilder, entity, entityIdentifiers,
						modelUpgrades.size() == 0 ? fixDateColumns : false));
			}
		}
		if (systemUserEntity != null) {
			modelUpgrades.addAll(buildObjectRecords(dialect, queryRenderer, nameMapper, tableBuilder, systemUserEntity, entityIdentifiers,
					modelUpgrades.size() == 0 ? fixDateColumns : false));
		}
	}
	
	/**
	 * Converts one entity table to 64-bit ids, and returns an empty list when probing finds the
	 * table already converted. Otherwise it emits, in order: the drops from prepareTableCopy,
	 * BIGINT changes for the created and last-changed columns, owner and changedBy column updates
	 * in the parent entity's table, the id change and rewrite, and recreation of the table and its
	 * indexes. The last command is flagged to commit.
	 */
	private List<SqlCommand> buildObjectRecords(DdlDialect dialect, QueryRenderer queryRenderer, SqlNameMapper nameMapper, TableBuilder tableBuilder, 
			Entity entity, final Map<UUID, Short> entityIdentifiers, boolean fixDateColumns)
	{
		List<SqlCommand> modelUpgrades = Lists.newArrayList();
		Table entityTable = tableBuilder.createEntityTable(entity);
		
		if (fixDateColumns && isAlreadyConverted(dialect, queryRenderer, entityTable)) {
			return modelUpgrades;
		}
		
		Table newTable = prepareTableCopy(dialect, modelUpgrades, entityTable);
		Column createdDate = newTable.getCreatedColumn();
		Column changedDate = newTable.getLastChangedColumn();
		
		if (createdDate != null) {
			addColumnTypeChange(dialect, modelUpgrades, createdDate);
		}
		if (changedDate != null) {
			addColumnTypeChange(dialect, modelUpgrades, changedDate);
		}

		for (Association assoc : entity.getParentAssociations()) {
			if ("System.owner".equals(assoc.getName()) ||
				"System.changedBy".equals(assoc.getName()))
			{
				UpdateQuery updateQuery = new UpdateQuery(new TableName(assoc.getParent().getTableName()));
				
				addAttributeValue(nameMapper, tableBuilder, updateQuery, assoc, assoc.getChildColumnName(), assoc.getChild(), entityIdentifiers);
		
				SqlBuilder query = queryRenderer.renderUpdate(dataStore.getComponent().createSystemContext(), updateQuery);
				modelUpgrades.add(new SqlCommand(query));
			}
		}

		// The id name comes from the original table because the copy has no primary key; the
		// same-named column in the copy receives the type change.
		String idColumn = entityTable.getPrimaryKey().getColumns().get(0).getName();
		Column idField = newTable.getColumn(idColumn);
		
		addColumnTypeChange(dialect, modelUpgrades, idField);
		
		UpdateQuery updateQuery = new UpdateQuery(new TableName(entity.getTableName()));
		
		CompositeExpression expr = new CompositeExpression();
		expr.addExpression(new SelectColumn(idColumn));
		
		// the entity's short identifier goes into the upper 16 bits of the object id
		long entityIdentifier = (long) entityIdentifiers.get(entity.getGuid()).shortValue() << 48;
		
		Expression objectIdExpr;
		// For an entity with sub types, a CASE on the sub meta object column picks the identifier
		// of each row's actual sub type; unmatched names fall back to the entity's own identifier.
		if (entity.hasSpecializations()) {
			CaseExpression memberRefCase = new CaseExpression();
			memberRefCase.setOperand(new SelectColumn(nameMapper.getSubMetaObjectColumnName()));
			addMemberReferences(memberRefCase, entity, entityIdentifiers);
			memberRefCase.setElseExpression(new LongValue(entityIdentifier));
			objectIdExpr = memberRefCase;
		}
		else {
			objectIdExpr = new LongValue(entityIdentifier);
		}
		// BITOR joins this term to the id column in the composite, giving id | identifier; with
		// identifier 3 and id 42 the result is 0x000300000000002A.
		objectIdExpr.setOperator(Expression.Operator.BITOR);
		
		expr.addExpression(objectIdExpr);
		updateQuery.addAssignment(idColumn, expr);
		
		SqlBuilder query = queryRenderer.renderUpdate(dataStore.getComponent().createSystemContext(), updateQuery);
		modelUpgrades.add(new SqlCommand(query));
		// Recreates the original table model, which still carries the temporary primary key name
		// set in prepareTableCopy, together with its indexes.
		addTableChange(dialect, modelUpgrades, entityTable);
		
		modelUpgrades.get(modelUpgrades.size() - 1).setCommitAfter(true);
		return modelUpgrades;
	}

	/**
	 * Adds one WHEN clause per descendant, recursing depth-first so deeper sub types are matched
	 * too. Every descendant must be in entityIdentifiers, since unboxing a missing entry throws
	 * NullPointerException.
	 */
	private void addMemberReferences(CaseExpression memberRefCase, Entity entity, Map<UUID, Short> entityIdentifiers) {
		for (Entity subEntity : entity.getSpecializations()) {
			long subTypeId = (long) entityIdentifiers.get(subEntity.getGuid()).shortValue() << 48;
			memberRefCase.addWhenClause(new StringLiteral(subEntity.getName()), new LongValue(subTypeId));
			
			if (subEntity.hasSpecializations()) {
				addMemberReferences(memberRefCase, subEntity, entityIdentifiers);
			}
		}
	}

	/**
	 * Converts every association table of the entity except owner and changedBy, which
	 * buildObjectRecords rewrites inside the parent entity's table instead.
	 */
	private List<SqlCommand> buildAttributeRecords(DdlDialect dialect, QueryRenderer queryRenderer, SqlNameMapper nameMapper, TableBuilder tableBuilder, 
			Entity entity, final Map<UUID, Short> entityIdentifiers, boolean needsConversion)
	{
		List<SqlCommand> modelUpgrades = Lists.newArrayList();
		boolean fixItems = needsConversion;
		
		for (Association assoc : entity.getParentAssociations()) {
			if ("System.owner".equals(assoc.getName()) ||
				"System.changedBy".equals(assoc.getName()))
			{
				continue;
			}
			
			Table assocTable = tableBuilder.createAssociationTable(assoc);
			// While probing, tables already converted are skipped. The first unconverted table
			// turns probing off, so later associations of this entity are converted without a
			// check.
			if (fixItems) {
				if (isAlreadyConverted(dialect, queryRenderer, assocTable)) {
					continue;
				}
				else {
					fixItems = false;
				}
			}
			
			Table newTable = prepareTableCopy(dialect, modelUpgrades, assocTable);
			// All columns of the copy are changed to BIGINT, and both endpoint columns are then
			// rewritten with their entity identifiers.
			for (Column column : newTable.getColumns()) {
				addColumnTypeChange(dialect, modelUpgrades, column);
			}

			UpdateQuery updateQuery = new UpdateQuery(new TableName(assoc.getTableName()));
			
			addAttributeValue(nameMapper, tableBuilder, updateQuery, assoc, assoc.getParentColumnName(), assoc.getParent(), entityIdentifiers);
			addAttributeValue(nameMapper, tableBuilder, updateQuery, assoc, assoc.getChildColumnName(), assoc.getChild(), entityIdentifiers);
			
			SqlBuilder query = queryRenderer.renderUpdate(dataStore.getComponent().createSystemContext(), updateQuery);
			modelUpgrades.add(new SqlCommand(query));
			addTableChange(dialect, modelUpgrades, assocTable);
			
			modelUpgrades.get(modelUpgrades.size() - 1).setCommitAfter(true);
		}
		
		return modelUpgrades;
	}

	/**
	 * Treats a table as converted when its first key column is BIGINT or a DECIMAL of size 20 and
	 * its smallest id exceeds Integer.MAX_VALUE. Missing column metadata raises
	 * ConnectionBusRuntimeException, and a MIN result that is not a Number leaves the metadata
	 * verdict standing.
	 */
	private boolean isAlreadyConverted(DdlDialect dialect, QueryRenderer queryRenderer, Table table) {
		final String columnName = table.getPrimaryKey().getColumns().get(0).getName();
		boolean converted = ((Boolean) dialect.readSchemaInfo(new MetaDataLookup() {
			@Override
			public Object lookup(DatabaseMetaData metadata, JdbcDataStore dataStore) throws SQLException {
				return isLargeType(metadata, dataStore);
			}

			public Boolean isLargeType(DatabaseMetaData metadata,
					JdbcDataStore dataStore) throws SQLException {
				
				ResultSet rs = metadata.getColumns(null, dataStore.getDatabase().getSchemaName(), table.getName(), columnName);
				try {
					if (rs.next()) {
						int typeCode = rs.getInt("DATA_TYPE");
						if (Types.BIGINT == typeCode) {
							return true;
						}
						else if (Types.DECIMAL == typeCode && rs.getInt("COLUMN_SIZE") == 20) {
							return true;
						}
					}
					else {
						throw new ConnectionBusRuntimeException("Cannot get metadata for column " + table.getName() + "." + columnName);
					}
				}
				finally {
					rs.close();
				}
				return false;
			}
		})).booleanValue();
		
		if (converted) {
			QueryExpression query = new QueryExpression();
			SelectColumn column = new SelectColumn(columnName);
			AggregateExpression minColumn = new AggregateExpression(AggregateExpression.AggregateType.MIN, column);
			query.setColumns(new ExpressionList(minColumn));
			query.addFromTable(table.getName());
			Object min = dialect.queryFirstValue(queryRenderer.renderSelect(dataStore.getComponent().createSystemContext(), query).toString());
			
			// ids that still fit in an int have not been converted yet
			if (min instanceof Number && ((Number) min).longValue() <= Integer.MAX_VALUE) { 
				converted = false;
			}
		}

		return converted;
	}

	/**
	 * Mutates the passed column to BIGINT and renders the change with that column as both the old
	 * and the new definition.
	 */
	private void addColumnTypeChange(DdlDialect dialect, List<SqlCommand> modelUpgrades, Column column) {
		column.setType(Types.BIGINT);
		dialect.renderAlterColumnType(modelUpgrades, column, column);
	}
	
	private void addTableChange(DdlDialect dialect, List<SqlCommand> modelUpgrades, Table table) {
		dialect.renderCreateTable(modelUpgrades, table);
		for (Index index : table.getIndexes()) {
			dialect.renderCreateIndex(modelUpgrades, index);
		}
	}

	/**
	 * Sets a dialect-generated temporary primary key name on the passed table before rendering
	 * drops for its indexes and the table, so the caller's table object keeps that name when it is
	 * recreated later. The returned copy has no primary key and no indexes. Removal iterates over
	 * a snapshot of the index list.
	 */
	private Table prepareTableCopy(DdlDialect dialect, List<SqlCommand> modelUpgrades, Table newTable) {
		String tempKeyName = dialect.createTemporaryPrimaryKeyName(newTable);
		newTable.getPrimaryKey().setName(tempKeyName);
		for (Index index : newTable.getIndexes()) {
			dialect.renderDropIndex(modelUpgrades, index);
		}
		dialect.renderDropTable(modelUpgrades, newTable);
		newTable = newTable.copy();
		newTable.setPrimaryKey(null);
		for (Index index : Lists.newArrayList(newTable.getIndexes())) {
			newTable.removeIndex(index);
		}
		return newTable;
	}

	/**
	 * Adds the assignment column = column | identifier. For a target with sub types, a correlated
	 * subquery joins the entity table's id to the association column and a CASE picks the sub type
	 * identifier; COALESCE supplies the base identifier when no row matches.
	 */
	private void addAttributeValue(SqlNameMapper nameMapper, TableBuilder tableBuilder, UpdateQuery updateQuery, Association assoc, String columnName, Entity entity,
			Map<UUID, Short> entityIdentifiers) {
		CompositeExpression expr = new CompositeExpression();
		expr.addExpression(new SelectColumn(columnName));
		
		long entityIdentifier = (long) entityIdentifiers.get(entity.getGuid()).shortValue() << 48;
		Expression objectIdExpr;
		
		if (!entity.hasSpecializations()) {
			objectIdExpr = new LongValue(entityIdentifier);
		}
		else {
			// look up the actual sub type of the referenced object
			Table entityTable = tableBuilder.createEntityTable(entity);
			// A random UUID without dashes serves as the alias, keeping it distinct from the outer
			// table name used in the join condition.
			String qualifier = nameMapper.toDbName(StringUtils.remove(UUID.randomUUID().toString(), '-'), 1);
			Column idColumn = entityTable.getPrimaryKey().getColumns().get(0);
			
			QueryExpression query = new QueryExpression();
			query.setFrom(new SelectItemList(new TableName(entityTable.getName(), qualifier)));
			CaseExpression memberRefCase = new CaseExpression();
			memberRefCase.setOperand(qualifiedName(qualifier, nameMapper.getSubMetaObjectColumnName()));
			addMemberReferences(memberRefCase, entity, entityIdentifiers);
			memberRefCase.setElseExpression(new LongValue(entityIdentifier));
			query.setColumns(new ExpressionList(memberRefCase));
			
			CompoundCondition where = new CompoundCondition();
			ComparisonCondition joinCondition = new ComparisonCondition();
			joinCondition.setLeft(qualifiedName(qualifier, idColumn.getName()));
			joinCondition.setRight(qualifiedName(assoc.getTableName(), columnName));
			where.add(joinCondition);
			query.setWhere(where);
			SubQuery subQuery = new SubQuery(query);
			
			FunctionExpression coalesce = new FunctionExpression(FunctionExpression.FunctionType.COALESCE);
			coalesce.addExpression(subQuery);
			coalesce.addExpression(new LongValue(entityIdentifier));
			objectIdExpr = coalesce;
		}

		objectIdExpr.setOperator(Expression.Operator.BITOR);
		expr.addExpression(objectIdExpr);
		updateQuery.addAssignment(columnName, expr);
	}

	private SelectColumn qualifiedName(String qualifier, String name) {
		return new SelectColumn(qualifier + "." + name);
	}
	
	private void linkParentReferences(DomainModel domain) {
		for (Entity entity : domain.getEntities()) {
			if (entity.getSuperEntityGuid() != null) {
				Entity parent = domain.getEntity(entity.getSuperEntityGuid());
				parent.addSpecialization(entity);
			}
		}
	}

	public List<SqlCommand> createFileDocumentItems() {
		List<SqlCommand> updates = Lists.newArrayList();
		QualifiedName version = versionInfo.getSchemaFrom();

		if (version != null) {
			if (version.compareWith(QualifiedName.parse("3.0.0.4")) < 0) {
				addFileDocumentRecords(updates, false);
			}
			else if (version.compareWith(QualifiedName.parse("4.0.6")) == 0) { 
				addFileDocumentRecords(updates, true);
			}
		}
		
		return updates;
	}

	private void addFileDocumentRecords(List<SqlCommand> updates, boolean convertDate) {
		SqlNameMapper nameMapper = dataStore.getNameMapper();
		QueryRenderer queryRenderer = dataStore.getQueryRenderer();
		String fileDocTableName = nameMapper.getMappedTableName("System.FileDocument");
		UpdateQuery updateStmt = new UpdateQuery(fileDocTableName);
		String fileNameColumn = nameMapper.getColumnName("System.FileDocument", "__FileName__");
		SelectColumn fileIdColumn;
		if (convertDate) {
			fileIdColumn = new SelectColumn(nameMapper.getColumnName("System.FileDocument", "FileID"));
			updateStmt.addAssignment(fileNameColumn, fileIdColumn);
		}
		else {
			fileIdColumn = new SelectColumn(nameMapper.getColumnName("System.FileDocument", "id"));
			CompositeExpression compExpr = new CompositeExpression();
			compExpr.addExpression(fileIdColumn);

			// keep only the lower 48 bits of the object id
			LongValue idMask = new LongValue(0x0000ffffffffffffL);
			// With id 0x000300000000002A the mask yields 42.
			idMask.setOperator(Expression.Operator.BITAND);
			compExpr.addExpression(idMask);
			updateStmt.addAssignment(fileNameColumn, compExpr);
		}
		String query = queryRenderer.renderUpdate(dataStore.getComponent().createSystemContext(), updateStmt).toString();
		updates.add(new SqlCommand(query));
		
		QueryExpression maxQuery = new QueryExpression();
		maxQuery.setFrom(new SelectItemList(new TableName(fileDocTableName)));
		maxQuery.setColumns(new ExpressionList(new AggregateExpression(AggregateExpression.AggregateType.MAX, fileIdColumn)));
		// The maximum is read now from the same source column, before any appended update
		// executes. A null result skips both sequence commands; a maximum of 42 sets the sequence
		// record to 42 and creates a sequence from 43 and 42.
		Number maxId = (Number) dialect.queryFirstValue(queryRenderer.renderSelect(dataStore.getComponent().createSystemContext(), maxQuery).toString());
		if (maxId != null) {
			addFileSequenceUpdate(updates, maxId.longValue());
			String seqName = nameMapper.findSequenceName(fileDocTableName, fileNameColumn);
			dialect.renderCreateSequence(updates, new Sequence(null, seqName, maxId.longValue() + 1L, maxId.longValue()));
		}
	}

	/**
	 * Sets the current value in the sequence table row whose attribute id equals the name of the
	 * FileDocument __FileName__ meta primitive.
	 */
	private void addFileSequenceUpdate(List<SqlCommand> updates, long maxId) {
		SystemSchema systemSchema = new SystemSchema(dataStore.getNameMapper());
		String fileNameColumn = dataStore.getComponent().core().getMetaObject(
				"System.FileDocument").getMetaPrimitive(
						"__FileName__").getName().toString();
		TableName table = new TableName(systemSchema.sequenceTableName());
		UpdateQuery updateFileSequence = new UpdateQuery(table);
		updateFileSequence.addAssignment(new Assignment(new SelectColumn(systemSchema.sequenceCurrentValueColumnName()), new LongValue(maxId)));
		
		CompoundCondition pred = new CompoundCondition();
		ComparisonCondition comp = new ComparisonCondition();
		comp.setLeft(new SelectColumn(systemSchema.sequenceAttributeIdColumnName()));
		comp.setRight(new StringLiteral(fileNameColumn));
		pred.add(comp);
		updateFileSequence.setWhere(pred);
		updates.add(new SqlCommand(dataStore.getQueryRenderer().renderUpdate(dataStore.getComponent().createSystemContext(), updateFileSequence)));
	}
}
