/*
 * Brings the connection bus's bookkeeping tables up to date along one of two paths, chosen by the
 * version the diff reports. With no recorded version, migrate appends statements to the caller's
 * list without running them: a system string column when metadata shows it missing, an indexed
 * table, an association table, an update that copies index values into system rows, and the
 * version column set to "1.0.0". With a version below 1.0.1, it instead reads the live schema,
 * builds updates naming each association's index plus a version update, and runs them itself
 * through a MigrationRunner. Version 1.0.1 or later adds nothing, and SQL failures surface as
 * ConnectionBusRuntimeException.
 */
package com.dravivo;

import com.google.common.collect.Lists;
import com.dravivo.connectionbus.ConnectionBusException;
import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.retrieve.query.oql.FromClause;
import com.dravivo.connectionbus.retrieve.query.oql.FromLocation;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumns;
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.connectionbus.retrieve.query.oql.SelectorLocation;
import com.dravivo.connectionbus.retrieve.query.oql.SubQuery;
import com.dravivo.connectionbus.retrieve.query.oql.UpdateQuery;
import com.dravivo.connectionbus.retrieve.query.oql.UpdateTerm;
import com.dravivo.connectionbus.retrieve.query.oql.UpdateTerms;
import com.dravivo.connectionbus.retrieve.query.oql.ValueString;
import com.dravivo.connectionbus.retrieve.query.oql.WhereClause;
import com.dravivo.connectionbus.retrieve.query.oql.WhereTerm;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ConnectionBusVersionMigration
{
	@SuppressWarnings("null")
	public static final QualifiedName CURRENT_VERSION = QualifiedName.parse("1.0.1");

	/**
	 * Migrates the database to the current version.
	 *
	 * Without a recorded version, the statements needed to create the tables
	 * are collected; older versions get their association indexes filled in.
	 *
	 * @param statements
	 *            The statements
	 * @param dataStore
	 *            The datastore
	 * @param diff
	 *            The difference graph
	 */
	public static void migrate(List<SqlStatement> statements, DataStore dataStore, EntityDiff diff)
	{
		QualifiedName version = diff.getVersion();
		ColumnNames columns = new ColumnNames(dataStore.getVersionInfo());
		QueryStatementBuilder builder = new QueryStatementBuilder(dataStore);

		// A null version selects the full path; a non-null one such as 1.0.0 compares below 1.0.1
		// and selects the index fill, while 1.0.1 or later falls through both branches.
		if (version == null)
		{
			// No version is recorded yet, so the complete migration is needed.

			Connection connection = null;
			// The connection is only used here for metadata reads; every statement produced on
			// this path is appended to the caller's list, not executed.
			try
			{
				connection = dataStore.getConnection();
				DatabaseMetaData metaData = connection.getMetaData();

				AlterStatementRegistry registry = AlterStatementRegistry.create(dataStore);
				// The table and column names go in as metadata patterns; a single returned row is
				// enough to treat the system column as present, and the result set is closed as
				// soon as that is known.
				ResultSet systemColumns = metaData.getColumns(null, dataStore.getSqlCache()
						.getSettings().getSchemaName(),
						columns.getSystemTableName(), columns.getSystemColumnName());
				boolean hasSystemColumn = systemColumns.next();
				systemColumns.close();
				if (!hasSystemColumn)
				{
					// The system column does not exist yet; add it first
					addStringColumn(statements, columns, registry);
				}
				// Appended ahead of updateSystemMemberReferences, whose rendered subquery reads
				// the index table, so the table statements precede it in the list.
				createIndexedTable(statements, columns, registry);
				createAssociationTable(statements, columns, registry);

				updateSystemMemberReferences(statements, columns, dataStore);
				recordVersion(statements, columns, builder, registry, "1.0.0");
			} catch (SQLException e)
			{
				throw new ConnectionBusRuntimeException("Exception during migrating connectionbus version", e);
			} finally
			{
				// Runs even when getConnection threw, in which case connection is still null; a
				// new system context is created for the release.
				dataStore.releaseConnection(dataStore.getComponent()
						.createSystemContext(), connection);
			}
		} else if (version.compareTo(QualifiedName.parse("1.0.1")) < 0)
		{
			// Older versions: fill in the index names of the associations
			fillAssociationIndexes(dataStore, columns);
		}
	}

	/**
	 * The column is NVARCHAR(255) and is only registered as an added column on the system table;
	 * its value is filled later by the member-reference update.
	 */
	private static void addStringColumn(List<SqlStatement> statements, ColumnNames columns, AlterStatementRegistry registry)
	{
		Table table = new Table(columns.getSystemTableName());
		Column column = new Column(table, columns.getSystemColumnName(), Types.NVARCHAR, 255, null, false, false);

		registry.addColumn(statements, column);
	}

	/**
	 * Only an index statement is appended here: the NVARCHAR(511) value column is wrapped in a
	 * single-column ascending index, and no create-table statement is issued for this table.
	 */
	private static void createIndexedTable(List<SqlStatement> statements, ColumnNames columns, AlterStatementRegistry registry)
	{
		Table table = new Table(columns.getIndexTableName());
		Column valueColumn = new Column(table, columns.getIndexColumnName(), Types.NVARCHAR, 511, null, false, true);

		ColumnInfo indexedColumn = new ColumnInfo(table, columns.getIndexName());
		indexedColumn.addColumn(new IndexColumn(valueColumn, SortDirection.ASC));
		registry.addIndex(statements, indexedColumn);
	}

	/**
	 * Numeric columns pass length 0 since SMALLINT and BIGINT take none; the create statement is
	 * appended before the owner index statement so the index targets an existing table.
	 */
	private static void createAssociationTable(List<SqlStatement> statements, ColumnNames columns, AlterStatementRegistry registry)
	{
		Table table = new Table(columns.getAssociationTableName());
		Column id = new Column(table, columns.getAssociationIdColumn(), Types.NVARCHAR, 36, null, false, true);
		Column owner = new Column(table, columns.getAssociationOwnerColumn(), Types.SMALLINT, 0, null, false, false);
		Column other = new Column(table, columns.getAssociationOtherColumn(), Types.BIGINT, 0, null, false, false);

		table.addColumn(id);
		table.addColumn(owner);
		table.addColumn(other);

		PrimaryKey key = new PrimaryKey();
		key.addColumn(id);

		table.setPrimaryKey(key);
		registry.createTable(statements, table);

		ColumnInfo indexedColumn = new ColumnInfo(table, columns.getAssociationIndexName());
		indexedColumn.addColumn(new IndexColumn(owner, SortDirection.ASC));
		registry.addIndex(statements, indexedColumn);
	}

	private static void fillAssociationIndexes(DataStore dataStore, ColumnNames columns)
	{
		Connection connection = null;

		List<SqlStatement> alters = Lists.newArrayList();
		try
		{
			connection = dataStore.getConnection();
			// The entity graph is loaded from the live database over the same connection later
			// used for index metadata.
			EntityGraph graph = SchemaInitializer.MODULE$.loadSchemaFrom(dataStore, connection);
			DatabaseMetaData metaData = connection.getMetaData();

			Iterator iterator = graph.getEntities().iterator();
			while (iterator.hasNext())
			{
				EntityInfo entity = (EntityInfo) iterator.next();
				// System.owner and System.changedBy are the two names the full path's update
				// targets, and qualified associations are also left out.
				for (AssociationInfo association : entity.getAssociations())
				{
					if ("System.owner".equals(association.getName()))
					{
						continue;
					}
					if ("System.changedBy".equals(association.getName()))
					{
						continue;
					}
					if (StringUtils.isNotEmpty(association.getQualifier()))
					{
						continue;
					}

					// A missing index aborts the whole migration; because alters only run after
					// the loop, nothing from this call has executed when the exception is thrown.
					String indexName = findIndexName(association, metaData, dataStore);
					if (indexName != null)
					{
						// Renders UPDATE on the system table setting the system column to the
						// index name, restricted to rows whose association key equals this
						// association's key.
						UpdateQuery query = new UpdateQuery(columns.getSystemTableName());
						query.addTerm(columns.getSystemColumnName(), new ValueString(indexName));

						WhereTerm term = new WhereTerm(WhereTerm.WhereTermOperatorType.EQUAL, new SelectorLocation(columns.getAssociationKeyColumn()),
								new ValueString(association.getKey()
										.toString())
						);
						WhereClause clause = new WhereClause();
						clause.addItem(term);

						query.setWhereClause(clause);

						alters.add(new SqlStatement(dataStore.getSqlGenerator()
								.render(dataStore.getComponent()
										.createSystemContext(), query)));
					} else
					{
						throw new ConnectionBusRuntimeException("Association " + association.getName() + " does not have an index. The database is in a corrupt state.");
					}
				}
			}
		} catch (SQLException e)
		{
			throw new ConnectionBusRuntimeException("Exception during migrating connectionbus version", e);
		} finally
		{
			dataStore.releaseConnection(dataStore.getComponent()
					.createSystemContext(), connection);
		}

		// This update has no where clause, so every row of the version table is set to 1.0.1.
		UpdateQuery query = new UpdateQuery(new FromLocation(columns.getVersionTableName()));
		query.addUpdateTerm(new UpdateTerm(new SelectorLocation(columns.getVersionColumnName()), new ValueString("1.0.1")));

		alters.add(new SqlStatement(dataStore.getSqlGenerator()
				.render(dataStore.getComponent()
						.createSystemContext(), query)));

		// Executed through the pool after the metadata connection has been released; a
		// ConnectionBusException from the run is wrapped like the SQL failures above.
		MigrationRunner runner = new MigrationRunner(dataStore.getConnectionPool());
		try
		{
			runner.run(alters);
		} catch (ConnectionBusException e)
		{
			throw new ConnectionBusRuntimeException("Exception during migrating connectionbus version", e);
		}
	}

	/**
	 * Builds UPDATE system SET systemIndex = (SELECT index.value FROM index WHERE index.reference
	 * ? system.reference) WHERE name = 'System.owner' OR name = 'System.changedBy', where the
	 * inner term keeps the WhereTerm default operator. Table-qualified names let the subquery
	 * refer to the outer row.
	 */
	private static void updateSystemMemberReferences(List<SqlStatement> statements, ColumnNames columns, DataStore dataStore)
	{
		UpdateQuery updateQuery = new UpdateQuery(new FromLocation(columns.getSystemTableName()));
		SelectQuery selectQuery = new SelectQuery();
		selectQuery.setFrom(new FromClause(new FromLocation(columns.getIndexTableName())));
		selectQuery.setSelectColumns(new SelectColumns(qualifiedColumn(columns.getIndexTableName(), columns.getIndexValueColumn())));

		WhereClause where = new WhereClause();
		WhereTerm term = new WhereTerm();
		term.setLeftElementField(qualifiedColumn(columns.getIndexTableName(), columns.getIndexReferenceColumn()));
		term.setRightElementField(qualifiedColumn(columns.getSystemTableName(), columns.getSystemReferenceColumn()));
		where.addItem(term);
		selectQuery.setWhere(where);

		UpdateTerm updateTerm = new UpdateTerm(new SelectorLocation(columns.getSystemIndexColumn()), new SubQuery(selectQuery));
		updateQuery.setUpdateTerms(new UpdateTerms(updateTerm));

		WhereClause updateWhere = new WhereClause(WhereClause.WhereClauseOperatorType.OR);
		WhereTerm nameTerm = new WhereTerm(WhereTerm.WhereTermOperatorType.EQUAL, new SelectorLocation(columns.getAssociationNameColumn()),
				new ValueString("System.owner")
		);
		WhereTerm changedByTerm = new WhereTerm(WhereTerm.WhereTermOperatorType.EQUAL, new SelectorLocation(columns.getAssociationNameColumn()),
				new ValueString("System.changedBy")
		);
		updateWhere.addItem(nameTerm);
		updateWhere.addItem(changedByTerm);
		updateQuery.setWhereClause(updateWhere);

		statements.add(new SqlStatement(dataStore.getSqlGenerator()
				.render(dataStore.getComponent()
						.createSystemContext(), updateQuery)));
	}

	/**
	 * For example ("idx", "value") yields the selector "idx.value".
	 */
	private static SelectorLocation qualifiedColumn(String table, String column)
	{
		return new SelectorLocation(table + "." + column);
	}

	/**
	 * The primary key name comes from the first getPrimaryKeys row, or stays null when the table
	 * has none; getIndexInfo then lists all indexes, unique or not. Rows with a null name, a
	 * SYS_IDX_ prefix or the primary key name are skipped and the last remaining name wins: rows
	 * PK_A, SYS_IDX_12, IDX_OWNER with primary key PK_A give IDX_OWNER. Null means no usable index
	 * was found.
	 */
	private static String findIndexName(AssociationInfo association, DatabaseMetaData metaData, DataStore dataStore) throws SQLException
	{
		String pk = null;
		ResultSet rs = metaData.getPrimaryKeys(null, dataStore.getSqlCache()
				.getSettings().getSchemaName(), association.getTableName());
		if (rs.next())
		{
			pk = rs.getString("PK_NAME");
		}
		rs.close();

		rs = metaData.getIndexInfo(null, dataStore.getSqlCache()
				.getSettings().getSchemaName(), association.getTableName(), false, false);

		// The last index that is neither system generated nor the primary key
		String foundName = null;
		while (rs.next())
		{
			String indexName = rs.getString("INDEX_NAME");
			if (indexName == null)
			{
				continue;
			}
			if (indexName.startsWith("SYS_IDX_"))
			{
				continue;
			}
			if (indexName.equals(pk))
			{
				continue;
			}
			foundName = indexName;
		}
		rs.close();

		return foundName;
	}

	/**
	 * The column is added as nullable, the version is written through the builder, and only then
	 * is the column altered to NOT NULL, so existing rows already hold a value when the constraint
	 * is applied.
	 */
	private static void recordVersion(List<SqlStatement> statements, ColumnNames columns, QueryStatementBuilder builder, AlterStatementRegistry registry,
			String version)
	{
		Table version_info = new Table(columns.getVersionTableName());

		Column versionColumn = new Column(version_info, columns.getVersionColumnName(), Types.NVARCHAR, 255, null, false, false);
		registry.addColumn(statements, versionColumn);
		builder.updateSecondaryKey(statements, QualifiedName.parse(version));
		versionColumn.setNotNull(true);
		registry.alterColumn(statements, versionColumn);
	}
}
