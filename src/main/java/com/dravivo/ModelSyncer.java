/*
 * Turns the differences in a SchemaSnapshot into an ordered list of SQL commands, updating the
 * source table models along the way so later steps see renamed and changed columns. buildChanges
 * runs upgrade items, index drops, parking of removed tables, table renames and per-table column
 * changes, then reference processing, deferred drops and file document items. Table, column and
 * sequence renames with an intermediate name are done in two passes, so a target name still in use
 * is freed before it is taken. Removed system attribute columns and parked tables are gathered in
 * two lists and dropped only in the last phase.
 */
package com.dravivo;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * Builds the SQL commands that bring the database in line with a new
 * {@link SchemaSnapshot}. The upgrade items are flushed through the
 * {@link DdlDialect} before the renames and attribute changes are built.
 * Columns of system attributes and replaced tables are only dropped at the
 * end.
 */
public class ModelSyncer {

	/**
	 * Renders the row updates that rewrite stored names after a table rename.
	 */
	private final QueryRenderer queryRenderer;

	private final JdbcDataStore dataStore;
	private final SqlNameMapper namer;
	/**
	 * System attribute columns removed from the model, whose drops are rendered in applyRemovals.
	 */
	private final List<Column> removedAttributes = Lists.newArrayList();
	/**
	 * Removed tables renamed to a random name, dropped in applyRemovals.
	 */
	private final List<Table> renamedEntities = Lists.newArrayList();

	public ModelSyncer(JdbcDataStore dataStore) {
		this.dataStore = dataStore;
		this.queryRenderer = dataStore.getQueryRenderer();
		this.namer = dataStore.getNameMapper();
	}

	/**
	 * Returns commands without executing them; the table diffs and their source tables are changed
	 * to follow the emitted DDL.
	 */
	public List<SqlCommand> buildChanges(SchemaSnapshot snapshot) {
		List<SqlCommand> result = Lists.newArrayList();
		DdlDialect dialect = DdlDialect.create(dataStore);

		ModelUpgradeBuilder upgradeBuilder = new ModelUpgradeBuilder(dataStore,
				snapshot, dialect);

		result.addAll(upgradeBuilder.createUpgradeItems());

		List<TableDiff> tableChanges = snapshot.getTableChanges();

		// Commit the changes so far
		dialect.renderNothing(result);
		AssociationSqlBuilder assocBuilder = dialect
				.getValueRenderer();

		// Index drops and the parking of removed tables come before the table renames and column
		// changes.
		this.applyRenames(result, dialect, tableChanges);
		this.applyAttributeChanges(result, dialect, tableChanges);

		// References are processed after tables are renamed and changed, but before parked tables
		// and system columns are dropped.
		assocBuilder.processReferences(result, tableChanges);

		this.applyRemovals(result, dialect);

		result.addAll(upgradeBuilder.createFileDocumentItems());

		return result;
	}

	private void applyRemovals(List<SqlCommand> result,
			DdlDialect dialect) {
		// The column is taken out of its table's model before its drop is rendered.
		for (Column column : removedAttributes) {
			column.getTable().removeColumn(column);
			dialect.renderDropColumn(result, column);
		}
		for (Table table : renamedEntities) {
			dialect.renderDropTable(result, table);
		}
	}

	/**
	 * This includes table renames for removed tables.
	 */
	private void applyRenames(List<SqlCommand> result,
			DdlDialect dialect,
			Collection<TableDiff> tableChanges) {
		// For every diff, the indexes to drop are dropped first and also removed from the source
		// model.
		for (TableDiff tableChange : tableChanges) {
			// Drop any changed indexes
			for (Index index : tableChange.getIndexesToDrop()) {
				dialect.renderDropIndex(result, index);
				tableChange.getSource().removeIndex(index);
			}

			// A removed table is not dropped here. Its indexes and column sequences are dropped,
			// and the table is renamed to a random name; the table itself is dropped in
			// applyRemovals after references are processed.
			if (tableChange.isRemoved()) {
				Table table = tableChange.getSource();

				for (Index index : table.getIndexes()) {
					dialect.renderDropIndex(result, index);
				}

				String newTableName = this.namer.toDbName(StringUtils
						.remove(UUID.randomUUID().toString(), '-'), 0);

				dialect.renderTableName(result, table, newTableName);
				// The model takes the random name so the later drop uses it.
				table.setName(newTableName);
				renamedEntities.add(table);

				for (Column column : table.getColumns()) {
					if (column.getSequence() != null) {
						dialect.renderDropSequence(result, column
								.getSequence());
					}
				}
			}
		}
	}

	private void applyAttributeChanges(List<SqlCommand> result,
			DdlDialect dialect,
			Collection<TableDiff> tableChanges) {
		// Collects the diffs parked under a temporary name, which finishNames completes.
		List<TableDiff> pendingTables = Lists.newArrayList();
		// Prepare for a legit crapload of table / record renaming
		this.applyPendingNames(result, dialect, tableChanges,
				pendingTables);
		// For example, if table A becomes B and has a temporary name while B becomes C, A is
		// parked first. B is then renamed directly to C, and only after that does A take the freed
		// name B.
		this.applyDerivedNames(result, dialect, tableChanges);
		this.finishNames(result, dialect, pendingTables);

		for (TableDiff tableChange : tableChanges) {

			Table sourceTable = tableChange.getSource();
			Table targetTable = tableChange.getTarget();

			// An added table is created whole from the target table, so no per-column changes are
			// applied to it.
			if (tableChange.isAdded()) {
				createTableWithSequencesAndIndexes(result, dialect, targetTable);
			} else if (!tableChange.isRemoved()) {
				// A removed table was already handled in applyRenames, so it gets no column
				// changes.
				this.applyRemovedAttributes(result, dialect, tableChange);

				this.applyColumnChanges(result, dialect, tableChange,
						sourceTable);
			}

			for (Index index : tableChange.getIndexesToCreate()) {
				dialect.renderCreateIndex(result, index);
				// The source model is updated only when the diff has one.
				if (tableChange.getSource() != null) {
					tableChange.getSource().addIndex(index);
				}
			}

			// System table commands are appended after the association's indexes, so they run against
			// the updated table.
			result.addAll(tableChange.getSystemTableCommands());
		}
	}

	/**
	 * Renames each table that has a temporary name to that name. It also rewrites stored name
	 * values from the source node's name to the temporary name.
	 */
	private void applyPendingNames(List<SqlCommand> result,
			DdlDialect dialect,
			Collection<TableDiff> tableChanges,
			List<TableDiff> pendingNames) {
		for (TableDiff tableChange : tableChanges) {
			Table table = tableChange.getSource();

			if (tableChange.isRenamed() && tableChange.getTemporaryName() != null) {
				String temporaryName = tableChange.getTemporaryName();
				dialect.renderTableName(result, table, temporaryName);
				table.setName(temporaryName);
				pendingNames.add(tableChange);

				PathNode s = tableChange.getSourceNode();
				if (s != null) {
					String name = s.getName();
					String newname = tableChange.getTemporaryName();
					// The node's own table is updated only when the node has children, while every
					// ancestor's table is updated.
					if (s.getChildren() != null && s.getChildren().size() > 0) {
						this.executeRenameQuery(result, s.getTable(), name,
								newname);
					}
					while ((s = s.getParent()) != null) {
						this.executeRenameQuery(result, s.getTable(), name,
								newname);
					}
				}
			}
		}
	}

	/**
	 * Renames tables without a temporary name straight to the target name, rewriting stored names
	 * from the source node's name to the target node's name.
	 */
	private void applyDerivedNames(List<SqlCommand> result,
			DdlDialect dialect,
			Collection<TableDiff> tableChanges) {
		for (TableDiff tableChange : tableChanges) {
			if (tableChange.isRenamed() && tableChange.getTemporaryName() == null) {
				Table table = tableChange.getSource();
				String newname = tableChange.getTarget().getName();
				dialect.renderTableName(result, table, newname);
				table.setName(newname);

				PathNode s = tableChange.getSourceNode();
				if (s != null) {
					String oldname = s.getName();
					String name = tableChange.getTargetNode().getName();
					if (s.getChildren() != null && s.getChildren().size() > 0) {
						this.executeRenameQuery(result, s.getTable(), oldname,
								name);
					}
					while ((s = s.getParent()) != null) {
						this.executeRenameQuery(result, s.getTable(), oldname,
								name);
					}
				}
			}
		}
	}

	/**
	 * Moves each parked table from its temporary name to the target name, rewriting stored names
	 * from the temporary name to the target node's name.
	 */
	private void finishNames(List<SqlCommand> result,
			DdlDialect dialect, List<TableDiff> pendingNames) {
		for (TableDiff tableChange : pendingNames) {
			dialect.renderTableName(result, tableChange.getSource(), tableChange
					.getTarget().getName());
			tableChange.getSource().setName(tableChange.getTarget().getName());

			PathNode s = tableChange.getSourceNode();
			if (s != null) {
				String name = tableChange.getTemporaryName();
				String oldname = tableChange.getTargetNode().getName();
				if (s.getChildren() != null && s.getChildren().size() > 0) {
					this.executeRenameQuery(result, s.getTable(), name, oldname);
				}
				while ((s = s.getParent()) != null) {
					this.executeRenameQuery(result, s.getTable(), name, oldname);
				}
			}
		}
	}

	/**
	 * Drop a column that was removed
	 */
	private void applyRemovedAttributes(List<SqlCommand> result,
			DdlDialect dialect, TableDiff tableChange) {
		for (ReferencePath p : tableChange.getPaths()) {
			Column col = p.getSource();

			// A removed column is dropped, but system attribute columns are kept until
			// applyRemovals.
			if (p.isRemoved()) {
				// System attribute columns are deleted at the end of the
				// upgrade.
				if (isSystemAttribute(col)) {
					removedAttributes.add(col);
				} else {
					tableChange.getSource().removeColumn(col);
					dialect.renderDropColumn(result, col);
				}
				// The sequence is dropped right away, even when the drop of a system attribute
				// column is deferred.
				if (col.getSequence() != null) {
					dialect.renderDropSequence(result, col.getSequence());
				}
			} else if (p.isSequenceRemoved()) {
				// A removed sequence keeps the column and only drops the sequence, clearing it on the
				// model too.
				dialect
						.renderDropSequence(result, col.getSequence());
				col.setSequence(null);
			}
		}
	}

	/**
	 * Tests whether a column holds one of the system attributes, whose
	 * columns are only dropped at the end of the upgrade.
	 */
	private boolean isSystemAttribute(Column col) {
		// Uses exact comparison against the mapped database names of four fixed attributes.
		return col.getName().equals(this.namer.toDbName("createdDate"))
				|| col.getName().equals(this.namer.toDbName("changedDate"))
				|| col.getName().equals(this.namer.toDbName("System.owner"))
				|| col.getName().equals(this.namer.toDbName("System.changedBy"));
	}

	/**
	 * Renames changed columns and sequences and converts the types of
	 * changed columns.
	 */
	private void applyColumnChanges(List<SqlCommand> result,
			DdlDialect dialect, TableDiff tableChange,
			Table sourceTable) {
		// All three rename passes finish before the loop below converts types and changes
		// sequences.
		List<ReferencePath> pendingRenames = Lists.newArrayList();
		List<ReferencePath> pendingSequenceRenames = Lists.newArrayList();

		// Rename to intermediate names where given
		this.collectNames(result, dialect, tableChange, sourceTable,
				pendingRenames, pendingSequenceRenames);

		// Rename directly to the target names
		this.applyDefaultNames(result, dialect, tableChange, sourceTable);

		// Rename the intermediately named ones to their target names
		this.applyCollectedNames(result, dialect, sourceTable,
				pendingRenames, pendingSequenceRenames);

		for (ReferencePath p : tableChange.getPaths()) {
			Column col = p.getSource();
			Column newCol = p.getTarget();

			if (p.isAdded()) {
				this.replaceAttribute(result, dialect, newCol,
						sourceTable);
			} else {
				// Only a changed type or length changes the column type.
				if (p.isTypeChanged() || p.isLengthChanged()) {
					// A new migrator is made for each changed column; it appends the type change
					// and updates col's type and, where the rebuild path sets it, its length.
					ColumnTypeMigrator migrator = new ColumnTypeMigrator(this.dataStore.getComponent());
					migrator.convertColumnType(result, dialect, col, newCol);
				}

				if (p.isSequenceAdded()) {
					Sequence newSeq = newCol.getSequence();
					dialect.renderCreateSequence(result, newSeq);
					// The model column gets its own Sequence with the target's name, start value
					// and increment, instead of sharing the target's object.
					col.setSequence(new Sequence(col, newSeq.getName(), newSeq
							.getStartValue(), newSeq.getIncrement()));
				} else if (p.isSequenceRestarted()) {
					Sequence newSeq = newCol.getSequence();
					dialect.renderAlterSequence(result, newSeq);
					// After the restart, only the increment is copied to the model.
					col.getSequence().setIncrement(
							newCol.getSequence().getIncrement());
				}
			}
		}
	}

	/**
	 * Renames columns and sequences that have an intermediate name to that
	 * name first, and remembers them so the rename to the target name can be
	 * finished later.
	 */
	private void collectNames(List<SqlCommand> result,
			DdlDialect dialect, TableDiff tableChange,
			Table sourceTable, List<ReferencePath> pendingRenames,
			List<ReferencePath> pendingSequenceRenames) {
		for (ReferencePath p : tableChange.getPaths()) {
			Column col = p.getSource();

			// getAlias holds the intermediate column name and getName the intermediate sequence
			// name.
			if (p.isColumnRenamed() && p.getAlias() != null) {
				String name = p.getAlias();
				dialect.renderRenameColumn(result, col, name);
				sourceTable.renameColumn(col, name);
				pendingRenames.add(p);
			}

			if (p.isSequenceRenamed() && p.getName() != null) {
				String name = p.getName();
				dialect.renderAlterSequenceName(result, col.getSequence(),
						name);
				col.getSequence().setName(name);
				pendingSequenceRenames.add(p);
			}
		}
	}

	private void applyDefaultNames(List<SqlCommand> result,
			DdlDialect dialect, TableDiff tableChange,
			Table sourceTable) {
		for (ReferencePath p : tableChange.getPaths()) {
			Column col = p.getSource();
			Column newCol = p.getTarget();

			if (p.isColumnRenamed() && p.getAlias() == null) {
				dialect.renderRenameColumn(result, col, newCol.getName());
				sourceTable.renameColumn(col, newCol.getName());
			}

			if (p.isSequenceRenamed() && p.getName() == null) {
				dialect.renderAlterSequenceName(result, col.getSequence(),
						newCol.getSequence().getName());
				col.getSequence().setName(newCol.getSequence().getName());
			}
		}
	}

	private void applyCollectedNames(List<SqlCommand> result,
			DdlDialect dialect, Table sourceTable,
			List<ReferencePath> pendingRenames,
			List<ReferencePath> pendingSequenceRenames) {
		// Runs after applyDefaultNames, so names freed by the direct renames can now be taken.
		for (ReferencePath p : pendingRenames) {
			Column col = p.getSource();
			Column newCol = p.getTarget();
			dialect.renderRenameColumn(result, col, newCol.getName());
			sourceTable.renameColumn(col, newCol.getName());
		}

		for (ReferencePath p : pendingSequenceRenames) {
			Column col = p.getSource();
			Column newCol = p.getTarget();

			dialect.renderAlterSequenceName(result, col.getSequence(),
					newCol.getSequence().getName());
			col.getSequence().setName(newCol.getSequence().getName());
		}
	}

	/**
	 * Adds a column that exists only in the target: the ADD COLUMN DDL, a copy in the source
	 * model, and its sequence if it has one.
	 */
	private void replaceAttribute(List<SqlCommand> result,
			DdlDialect dialect, Column col, Table sourceTable) {
		dialect.renderAddColumn(result, col);

		// Add new column
		copyAttribute(col, sourceTable);

		// Add sequence
		if (col.getSequence() != null) {
			dialect.renderCreateSequence(result, col.getSequence());
		}
	}

	/**
	 * An added table gets its CREATE, then a sequence for each column that has one, then its
	 * indexes.
	 */
	private void createTableWithSequencesAndIndexes(List<SqlCommand> result,
			DdlDialect dialect, Table targetTable) {
		dialect.renderCreateTable(result, targetTable);
		for (Column col : targetTable.getColumns()) {
			if (col.getSequence() != null) {
				dialect.renderCreateSequence(result, col.getSequence());
			}
		}
		for (Index index : targetTable.getIndexes()) {
			dialect.renderCreateIndex(result, index);
		}
	}

	/**
	 * Emits UPDATE table SET the sub meta object column to newname WHERE that column equals
	 * oldname, so rows storing the old name follow the rename.
	 */
	private void executeRenameQuery(List<SqlCommand> result, Table table,
			String oldname, String newname) {
		UpdateQuery query = new UpdateQuery(new TableName(table.getName()));
		SelectColumn selectColumn = new SelectColumn(this.namer
				.getSubMetaObjectColumnName());
		query.addAssignment(new Assignment(selectColumn,
				new StringLiteral(newname)));
		// The single comparison is wrapped in a compound condition to serve as the WHERE clause.
		CompoundCondition compoundCondition = new CompoundCondition();
		ComparisonCondition condition = new ComparisonCondition();
		condition.setLeft(selectColumn);
		condition.setRight(new StringLiteral(oldname));
		compoundCondition.add(condition);
		query.setWhere(compoundCondition);
		SqlBuilder updateQuery = this.queryRenderer.renderUpdate(this.dataStore.getComponent().createSystemContext(), query);
		result.add(new SqlCommand(updateQuery));
	}

	private void copyAttribute(Column col, Table sourceTable) {
		// Builds a new Column owned by sourceTable from the target column's name, type, length,
		// default value, autonumber and required flags; the sequence is not passed to it.
		sourceTable.addColumn(new Column(sourceTable, col.getName(), col
				.getType(), col.getLength(), col.getDefaultValue(), col.isAutonumber(),
				col.isRequired()));
	}
}
