/*
 * Brings the connection bus system tables up to VERSION, choosing a path from the schema version
 * recorded in the snapshot. With no recorded version, migrate only appends DDL and update
 * statements to the caller's commands list, using JDBC metadata to decide whether the association
 * table already has its index-name column; nothing is executed here. With an older version it
 * loads the domain model, builds index-name updates plus a version update, and executes them at
 * once through its own executor. A version equal to or newer than VERSION leaves everything
 * unchanged.
 */
package com.dravivo;

import com.google.common.collect.Lists;
import com.dravivo.connectionbus.ConnectionBusException;
import com.dravivo.connectionbus.ConnectionBusRuntimeException;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ConnectionBusMigration {
	/**
	 * The connection bus version.
	 */
	public static final QualifiedName VERSION = QualifiedName.parse("1.0.1");

	public static void migrate(List<SqlCommand> commands, JdbcDataStore dataStore, SchemaSnapshot snapshot) {
		// A null schemaTo selects the first-time path; otherwise compareWith below 0 means the
		// stored version is older, e.g. 1.0.0 against 1.0.1 takes the upgrade path.
		QualifiedName oldVersion = snapshot.getSchemaTo();
		SystemSchema systemSchema = new SystemSchema(dataStore.getNameMapper());
		ModelSqlWriter modelSqlWriter = new ModelSqlWriter(dataStore);
		if (oldVersion == null) {
			Connection connection = null;
			try {
				connection = dataStore.getConnection();
				DatabaseMetaData metaData = connection.getMetaData();
				DdlDialect dialect = DdlDialect.create(dataStore);
				// getColumns takes the column name as a pattern; any matching row means the
				// index-name column exists, so the add-column command is only emitted when it is
				// absent.
				ResultSet indexNameColumns = metaData
						.getColumns(null, dataStore.getDatabase().getSchemaName(),
								systemSchema.associationTableName(), systemSchema.associationIndexNameColumnName());
				boolean hasIndexNameColumn = indexNameColumns.next();
				indexNameColumns.close();
				if (!hasIndexNameColumn) {
					addAssociationTable(commands, systemSchema, dialect);
				}
				addEntityNameIndex(commands, systemSchema, dialect);
				addEntityIdentifierTable(commands, systemSchema, dialect);
				addAssociationIndexes(commands, systemSchema, dataStore);
				addVersionPreAnalysisColumn(commands, systemSchema, modelSqlWriter, dialect, "1.0.0");
			} catch (SQLException e) {
				throw new ConnectionBusRuntimeException("Exception during migrating connectionbus version", e);
			} finally {
				// Runs on both success and failure; connection may still be null here if
				// getConnection threw.
				dataStore.closeConnection(dataStore.getComponent().createSystemContext(), connection);
			}
		} else if (oldVersion.compareWith(VERSION) < 0) {
			upgradeAssociationIndexes(dataStore, systemSchema);
		}
	}

	/**
	 * The Table only carries the name for the add-column rendering: the new column is nullable
	 * NVARCHAR(255) and is not added to the Table's column map.
	 */
	private static void addAssociationTable(List<SqlCommand> commands, SystemSchema systemSchema,
			DdlDialect dialect) {
		Table associationTable = new Table(systemSchema.associationTableName());
		dialect.renderAddColumn(commands, new Column(associationTable,
				systemSchema.associationIndexNameColumnName(), Types.NVARCHAR, 255, null, false, false));
	}

	/**
	 * Describes the required NVARCHAR(511) entity name column just enough to render an ascending
	 * single-column index; no table or column is created.
	 */
	private static void addEntityNameIndex(List<SqlCommand> commands, SystemSchema systemSchema,
			DdlDialect dialect) {
		Table entityTable = new Table(systemSchema.entityTableName());
		Column entityNameColumn = new Column(entityTable, systemSchema.entityNameColumnName(), Types.NVARCHAR, 511,
				null, false, true);
		Index entityNameIndex = new Index(entityTable, systemSchema.entityNameIndexName());
		entityNameIndex.addColumn(new IndexColumn(entityNameColumn, SortDirection.ASC));
		dialect.renderCreateIndex(commands, entityNameIndex);
	}

	private static void addEntityIdentifierTable(List<SqlCommand> commands, SystemSchema systemSchema,
			DdlDialect dialect) {
		Table entityIdentifierTable = new Table(systemSchema.entityIdentifierTableName());
		Column idColumn = new Column(entityIdentifierTable, systemSchema.entityIdentifierIdColumnName(),
				Types.NVARCHAR, 36, null, false, true);
		Column shortIdColumn = new Column(entityIdentifierTable,
				systemSchema.entityIdentifierShortIdColumnName(), Types.SMALLINT, 0, null, false, false);
		Column objectSequenceColumn = new Column(entityIdentifierTable,
				systemSchema.entityIdentifierObjectSequenceColumnName(), Types.BIGINT, 0, null, false, false);
		// Columns go in as id, short id, object sequence, and the Table keeps that order because
		// its column map preserves insertion order.
		entityIdentifierTable.addColumn(idColumn);
		entityIdentifierTable.addColumn(shortIdColumn);
		entityIdentifierTable.addColumn(objectSequenceColumn);
		PrimaryKey entityIdentifierPrimaryKey = new PrimaryKey();
		entityIdentifierPrimaryKey.addColumn(idColumn);
		entityIdentifierTable.setPrimaryKey(entityIdentifierPrimaryKey);
		// The table is rendered before the short-id index that refers to it; the id column alone
		// forms the primary key.
		dialect.renderCreateTable(commands, entityIdentifierTable);
		Index shortIdIndex = new Index(entityIdentifierTable,
				systemSchema.entityIdentifierShortIdIndexName());
		shortIdIndex.addColumn(new IndexColumn(shortIdColumn, SortDirection.ASC));
		dialect.renderCreateIndex(commands, shortIdIndex);
	}

	/**
	 * Collects one UPDATE per association that lacks a stored index name, then a version update,
	 * and executes them together only after the loop has finished and the connection is closed. A
	 * missing index throws before execute is reached, so in that case none of the collected
	 * updates run.
	 */
	private static void upgradeAssociationIndexes(JdbcDataStore dataStore, SystemSchema systemSchema) {
		Connection connection = null;
		List<SqlCommand> commands = Lists.newArrayList();
		try {
			connection = dataStore.getConnection();
			DomainModel domain = SchemaLoader.MODULE$.loadFromConnection(dataStore, connection);
			DatabaseMetaData metaData = connection.getMetaData();
			Iterator iterator = domain.getEntities().iterator();
			while (iterator.hasNext()) {
				Entity entity = (Entity) iterator.next();
				for (Association association : entity.getParentAssociations()) {
					// Rows for System.owner and System.changedBy are never given an index name by
					// this loop.
					if ("System.owner".equals(association.getName())
							|| "System.changedBy".equals(association.getName())) {
						continue;
					}
					// Associations that already record an index name are left as they are, so the
					// upgrade only fills in the gaps.
					if (StringUtils.isNotEmpty(association.getIndexName())) {
						continue;
					}
					String indexName = findAssociationIndexName(association, metaData, dataStore);
					if (indexName == null) {
						throw new ConnectionBusRuntimeException("Association " + association.getName()
								+ " does not have an index. The database is in a corrupt state.");
					}
					// Produces an UPDATE on the association table that sets the index-name column
					// to the found name where the id column equals the association's GUID string.
					UpdateQuery updateConnectorTable = new UpdateQuery(systemSchema.associationTableName());
					updateConnectorTable.addAssignment(systemSchema.associationIndexNameColumnName(),
							new StringLiteral(indexName));
					ComparisonCondition condition = new ComparisonCondition(
							ComparisonCondition.ComparisonOperator.EQUAL,
							new SelectColumn(systemSchema.associationIdColumnName()),
							new StringLiteral(association.getGuid().toString()));
					CompoundCondition where = new CompoundCondition();
					where.add(condition);
					updateConnectorTable.setWhere(where);
					commands.add(new SqlCommand(
							dataStore.getQueryRenderer().renderUpdate(dataStore.getComponent().createSystemContext(),
									updateConnectorTable)));
				}
			}
		} catch (SQLException e) {
			throw new ConnectionBusRuntimeException("Exception during migrating connectionbus version", e);
		} finally {
			dataStore.closeConnection(dataStore.getComponent().createSystemContext(), connection);
		}
		// record the migrated version, then write all changes to the database
		UpdateQuery updateVersionTable = new UpdateQuery(new TableName(systemSchema.versionTableName()));
		updateVersionTable.addAssignment(
				new Assignment(new SelectColumn(systemSchema.versionPreAnalysisMigrationVersionColumnName()),
						new StringLiteral("1.0.1")));
		commands.add(new SqlCommand(dataStore.getQueryRenderer()
				.renderUpdate(dataStore.getComponent().createSystemContext(), updateVersionTable)));
		// Runs through a new executor built from the connection factory, separate from the
		// connection closed above; a ConnectionBusException is wrapped as unchecked.
		ConnectionBusExecutor executor = new ConnectionBusExecutor(dataStore.getConnectionFactory());
		try {
			executor.execute(commands);
		} catch (ConnectionBusException e) {
			throw new ConnectionBusRuntimeException("Exception during migrating connectionbus version", e);
		}
	}

	/**
	 * Builds one correlated UPDATE. For association rows named System.owner or System.changedBy,
	 * it sets the table-name column to the table-name value of the entity row linked through the
	 * row's parent entity id.
	 */
	private static void addAssociationIndexes(List<SqlCommand> commands, SystemSchema systemSchema,
			JdbcDataStore dataStore) {
		UpdateQuery updateConnectorTable = new UpdateQuery(new TableName(systemSchema.associationTableName()));
		// subquery selecting the table name of the association's parent entity
		QueryExpression subQuery = new QueryExpression();
		subQuery.setFrom(new SelectItemList(new TableName(systemSchema.entityTableName())));
		subQuery.setColumns(new ExpressionList(qualifiedColumn(systemSchema.entityTableName(),
				systemSchema.entityTableNameColumnName())));
		CompoundCondition where = new CompoundCondition();
		ComparisonCondition joinCondition = new ComparisonCondition();
		joinCondition.setLeft(
				qualifiedColumn(systemSchema.entityTableName(), systemSchema.entityIdColumnName()));
		joinCondition.setRight(qualifiedColumn(systemSchema.associationTableName(),
				systemSchema.associationParentEntityIdColumnName()));
		where.add(joinCondition);
		subQuery.setWhere(where);
		Assignment assignment = new Assignment(new SelectColumn(systemSchema.associationTableNameColumnName()),
				new SubQuery(subQuery));
		updateConnectorTable.setAssignments(new Assignments(assignment));

		// The OR compound makes the update apply to rows matching either system association name.
		CompoundCondition ownerChangedByConstraints = new CompoundCondition(CompoundCondition.BooleanOperator.OR);
		ComparisonCondition ownerCondition = new ComparisonCondition(ComparisonCondition.ComparisonOperator.EQUAL,
				new SelectColumn(systemSchema.associationNameColumnName()), new StringLiteral("System.owner"));
		ComparisonCondition changedByCondition = new ComparisonCondition(ComparisonCondition.ComparisonOperator.EQUAL,
				new SelectColumn(systemSchema.associationNameColumnName()), new StringLiteral("System.changedBy"));
		ownerChangedByConstraints.add(ownerCondition);
		ownerChangedByConstraints.add(changedByCondition);
		updateConnectorTable.setWhere(ownerChangedByConstraints);
		commands.add(new SqlCommand(dataStore.getQueryRenderer()
				.renderUpdate(dataStore.getComponent().createSystemContext(), updateConnectorTable)));
	}

	/**
	 * Joins table and column with a dot and no quoting, e.g. ("T", "c") gives the column reference
	 * T.c.
	 */
	private static SelectColumn qualifiedColumn(String table, String column) {
		return new SelectColumn(table + "." + column);
	}

	/**
	 * Returns the name of a non-primary index on the association's table, or null when none is
	 * found.
	 */
	private static String findAssociationIndexName(Association association, DatabaseMetaData metaData,
			JdbcDataStore dataStore) throws SQLException {
		String pkIndexName = null;
		// name of the primary key index, which is skipped below
		ResultSet primaryKeys = metaData.getPrimaryKeys(null, dataStore.getDatabase().getSchemaName(),
				association.getTableName());
		// Only the first row is read, since every row of a composite key carries the same PK_NAME.
		// A table with no key leaves pkIndexName null, so no index is skipped as primary.
		if (primaryKeys.next()) {
			pkIndexName = primaryKeys.getString("PK_NAME");
		}
		primaryKeys.close();
		// With unique false, all indexes are returned and not only unique ones. There is one row
		// per indexed column, so a multi-column index repeats its name.
		ResultSet indexInfo = metaData.getIndexInfo(null, dataStore.getDatabase().getSchemaName(),
				association.getTableName(), false, false);
		String indexName = null;
		while (indexInfo.next()) {
			String columnIndexName = indexInfo.getString("INDEX_NAME");
			// Null names (table statistics rows), SYS_IDX_ prefixed names and the primary key
			// index are skipped. Of the rest the last one seen wins, e.g. rows PK_A, SYS_IDX_1,
			// IDX_B give IDX_B.
			if (columnIndexName == null || columnIndexName.startsWith("SYS_IDX_")
					|| columnIndexName.equals(pkIndexName)) {
				continue;
			} else {
				indexName = columnIndexName;
			}
		}
		indexInfo.close();
		return indexName;
	}

	/**
	 * Adds the migration-version column as nullable, fills it from upgradeFrom through the model
	 * writer, and only then marks it required, so existing version rows hold a value before the
	 * column becomes mandatory.
	 */
	private static void addVersionPreAnalysisColumn(List<SqlCommand> commands, SystemSchema systemSchema,
			ModelSqlWriter modelSqlWriter, DdlDialect dialect, String upgradeFrom) {
		Table versionTable = new Table(systemSchema.versionTableName());
		Column migrationVersionColumn = new Column(versionTable,
				systemSchema.versionPreAnalysisMigrationVersionColumnName(), Types.NVARCHAR, 255, null, false,
				false);
		dialect.renderAddColumn(commands, migrationVersionColumn);
		modelSqlWriter.updateVersionPreAnalysis(commands, QualifiedName.parse(upgradeFrom));
		migrationVersionColumn.setRequired(true);
		dialect.renderAlterColumnRequired(commands, migrationVersionColumn);
	}
}
