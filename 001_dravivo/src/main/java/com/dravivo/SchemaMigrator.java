/*
 * Turns an EntityDiff into an ordered list of SQL statements and, while emitting each statement,
 * updates the in-memory Table and Column model to match. generateStatements drives fixed phases:
 * data upgrade scripts, index drops and table rebuilds, table renames, column removals and
 * changes, list changes, deferred drops, then file document updates. Renames of tables, and of
 * columns and sequences, go through intermediate names in a multi-pass order. Drops that must run
 * late are held in deferredDrops and renamedTables until flushPendingChanges emits them.
 */
package com.dravivo;

import com.google.common.collect.Lists;
import com.dravivo.connectionbus.retrieve.query.oql.FromLocation;
import com.dravivo.connectionbus.retrieve.query.oql.SelectorLocation;
import com.dravivo.connectionbus.retrieve.query.oql.UpdateQuery;
import com.dravivo.connectionbus.retrieve.query.oql.UpdateTerm;
import com.dravivo.connectionbus.retrieve.query.oql.ValueString;
import com.dravivo.connectionbus.retrieve.query.oql.WhereClause;
import com.dravivo.connectionbus.retrieve.query.oql.WhereTerm;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class SchemaMigrator {
	private final OqlQueryRenderer sqlRunner;
	private final DataStore core;
	private final NameGenerator nameFactory;
	/**
	 * Columns whose drop is postponed to flushPendingChanges; processColumnRemovals adds the
	 * removed system columns here.
	 */
	private final List<Column> deferredDrops = Lists.newArrayList();
	/**
	 * Tables that rebuildTables moved to temporary names; flushPendingChanges drops each of them.
	 */
	private final List<Table> renamedTables = Lists.newArrayList();

	public SchemaMigrator(DataStore core) {
		this.core = core;
		this.sqlRunner = core.getSqlGenerator();
		this.nameFactory = core.getVersionInfo();
	}

	/**
	 * Phase order matters. Upgrade scripts come before registry.begin. Table renames precede
	 * column work, so later statements use the new table names. Deferred drops follow
	 * listTarget.processChanges, so those columns and temporary tables still exist when its
	 * statements run. Each step reads the model as earlier steps left it.
	 */
	public List<SqlStatement> generateStatements(EntityDiff diff) {
		List<SqlStatement> list = Lists.newArrayList();
		AlterStatementRegistry registry = AlterStatementRegistry.create(core);
		DataMigrationBuilder builder = new DataMigrationBuilder(core, diff,
				registry);
		list.addAll(builder.buildUpgradeScripts());

		List<EntityChange> entityChanges = diff.getEntityChanges();
		registry.begin(list);
		ListTarget listTarget = registry.getListTarget();
		rebuildTables(list, registry, entityChanges);
		applyColumnChanges(list, registry, entityChanges);
		listTarget.processChanges(list, entityChanges);
		flushPendingChanges(list, registry);
		list.addAll(builder.buildFileDocumentUpdates());
		return list;
	}

	private void flushPendingChanges(List<SqlStatement> list,
			AlterStatementRegistry registry) {
		// System columns leave the model only now, which keeps them visible to every earlier step.
		for (Column columnDefinition : deferredDrops) {
			Table table = columnDefinition.getTable();
			table.removeColumn(columnDefinition);
			registry.dropColumnFromTable(list, columnDefinition);
		}

		for (Table table : renamedTables) {
			registry.dropTable(list, table);
		}
	}

	private void rebuildTables(List<SqlStatement> list,
			AlterStatementRegistry registry, Collection<EntityChange> entityChanges) {
		for (EntityChange entityChange : entityChanges) {
			// Indexes listed for dropping are removed in SQL and in the model for every change,
			// rebuilt or not.
			for (ColumnInfo column : entityChange.getIndexesToDrop()) {
				registry.dropIndex(list, column);
				entityChange.getTable().removeIndex(column);
			}

			// A rebuilt table loses all its indexes and its columns' sequences. It is renamed to a
			// unique temporary name rather than dropped, so it still exists until
			// flushPendingChanges drops it at the end.
			if (entityChange.isRebuilt()) {
				Table table = entityChange.getTable();

				for (ColumnInfo column : table.getIndexes()) {
					registry.dropIndex(list, column);
				}

				String tmpTable = nameFactory.generate(StringUtils.remove(UUID.randomUUID().toString(), '-'),
						0);
				registry.renameTable(list, table, tmpTable);
				table.setName(tmpTable);
				renamedTables.add(table);

				for (Column column : table.getColumns()) {
					if (column.getSequence() != null) {
						registry.dropSequence(list, column.getSequence());
					}
				}
			}
		}
	}

	/**
	 * First of three table rename passes: a change with a non-null getNewName moves to that
	 * intermediate name and is queued in entityChanges2 for finishRenames. Example: link name Old,
	 * intermediate Tmp and default value New give an id update from Old to Tmp here, then from Tmp
	 * to New in finishRenames.
	 */
	private void renameTemporaryColumns(List<SqlStatement> list,
			AlterStatementRegistry registry, Collection<EntityChange> entityChanges, List<EntityChange> entityChanges2) {
		for (EntityChange entityChange : entityChanges) {
			Table table = entityChange.getTable();

			if (entityChange.hasNewName() && entityChange.getNewName() != null) {
				String newName = entityChange.getNewName();
				registry.renameTable(list, table, newName);
				table.setName(newName);
				entityChanges2.add(entityChange);
				
				AssociationLink link = entityChange.getAssociationLink();

				if (link != null) {
					String srcName = link.getName();
					String dstNAme = entityChange.getNewName();
					
					// The first link's table is updated only when that link has join columns,
					// while every later table in the chain is always updated.
					if(link.getJoinColumns() != null && link.getJoinColumns().size() > 0) {
						updateColumnValue(list, link.getTable(), srcName, dstNAme);
					}
					
					while ((link = link.getNext()) != null) {
						updateColumnValue(list, link.getTable(), srcName, dstNAme);
					}
				}
			}
		}
	}

	/**
	 * Second pass: a change with hasNewName but no intermediate name is renamed straight to the
	 * new table's name, and its link ids move from the link name to the new definition's default
	 * value. Because this runs after the first pass, any name vacated there is already free here.
	 */
	private void applyDirectRenames(List<SqlStatement> list,
			AlterStatementRegistry registry, Collection<EntityChange> entityChanges) {
		for (EntityChange entityChange : entityChanges) {
			if (entityChange.hasNewName()
					&& entityChange.getNewName() == null) {
				Table table = entityChange.getTable();
				String newName = entityChange.getNewTable().getName();
				registry.renameTable(list, table, newName);
				table.setName(newName);
				
				AssociationLink link = entityChange.getAssociationLink();

				if (link != null) {
					String srcName = link.getName();
					String dstNAme = entityChange.getNewDefinition().getDefaultValue();
					
					if(link.getJoinColumns() != null && link.getJoinColumns().size() > 0) {
						updateColumnValue(list, link.getTable(), srcName, dstNAme);
					}
					
					while ((link = link.getNext()) != null) {
						updateColumnValue(list, link.getTable(), srcName, dstNAme);
					}
				}
			}
		}
	}

	/**
	 * Third pass: renames each queued table from its intermediate name to its final one, and moves
	 * link ids from the intermediate name to the new definition's default value.
	 */
	private void finishRenames(List<SqlStatement> list,
			AlterStatementRegistry registry, List<EntityChange> entityChanges) {
		for (EntityChange entityChange : entityChanges) {
			registry.renameTable(list, entityChange.getTable(), entityChange.getNewTable().getName());
			entityChange.getTable().setName(entityChange.getNewTable().getName());
			
			AssociationLink link = entityChange.getAssociationLink();

			if (link != null) {
				String srcName = entityChange.getNewName();
				String dstNAme = entityChange.getNewDefinition().getDefaultValue();
				
				if(link.getJoinColumns() != null && link.getJoinColumns().size() > 0) {
					updateColumnValue(list, link.getTable(), srcName, dstNAme);
				}
				
				while ((link = link.getNext()) != null) {
					updateColumnValue(list, link.getTable(), srcName, dstNAme);
				}
			}
		}
	}

	private void applyColumnChanges(List<SqlStatement> list,
			AlterStatementRegistry registry, Collection<EntityChange> entityChanges) {
		// Gathers the changes that took an intermediate name in the first pass, so that
		// finishRenames can complete them.
		List<EntityChange> entityChanges2 = Lists.newArrayList();
		renameTemporaryColumns(list, registry, entityChanges, entityChanges2);
		applyDirectRenames(list, registry, entityChanges);
		finishRenames(list, registry, entityChanges2);

		for (EntityChange entityChange : entityChanges) {
			Table table = entityChange.getTable();
			Table discoveredTable = entityChange.getNewTable();

			// A renamed change creates its new table with sequences and indexes; a rebuilt change
			// gets no column work; any other change gets removals, then column changes.
			if (entityChange.isRenamed()) {
				refreshTableReferences(list, registry, discoveredTable);
			} else if (!entityChange.isRebuilt()) {
				processColumnRemovals(list, registry, entityChange);
				processColumnChanges(list, registry, entityChange, table);
			}

			// Indexes are added for every change, but the model is updated only when the change
			// has a table.
			for (ColumnInfo column : entityChange.getIndexesToAdd()) {
				registry.addIndex(list, column);
				if (entityChange.getTable() != null) {
					entityChange.getTable().addIndex(column);
				}
			}

			// Each change's extra statements run last within that change.
			list.addAll(entityChange.getExtraStatements());
		}
	}

	/**
	 * Builds the table purely from discoveredTable, without consulting the old table's columns.
	 */
	private void refreshTableReferences(List<SqlStatement> list,
			AlterStatementRegistry registry, Table discoveredTable) {
		registry.createTable(list, discoveredTable);

		for (Column columnDefinition : discoveredTable.getColumns()) {
			if (columnDefinition.getSequence() != null) {
				registry.createSequence(list, columnDefinition.getSequence());
			}
		}

		for (ColumnInfo column : discoveredTable.getIndexes()) {
			registry.addIndex(list, column);
		}
	}

	private void processColumnRemovals(List<SqlStatement> list,
			AlterStatementRegistry registry, EntityChange entityChange) {
		for (ColumnDelta columnDelta : entityChange.getColumnDeltas()) {
			Column columnDefinition = columnDelta.getOldColumn();
			// Removed system columns stay in the table model and are only queued for a late drop,
			// though their sequences are dropped right away. Other removed columns leave the model
			// and the database together.
			if (columnDelta.isRemoved()) {
				if (isSystemColumn(columnDefinition)) {
					deferredDrops.add(columnDefinition);
					if (columnDefinition.getSequence() != null) {
						registry.dropSequence(list, columnDefinition.getSequence());
					}
				} else {
					entityChange.getTable().removeColumn(columnDefinition);
					registry.dropColumnFromTable(list, columnDefinition);
					if (columnDefinition.getSequence() != null) {
						registry.dropSequence(list, columnDefinition.getSequence());
					}
				}
			} else {
				// A kept column whose sequence was removed has that sequence dropped and detached
				// in the model.
				if (columnDelta.isSequenceRemoved()) {
					registry.dropSequence(list, columnDefinition.getSequence());
					columnDefinition.setSequence(null);
				}
			}
		}
	}

	/**
	 * True when the name equals the generator's name for any of the four fields createdDate,
	 * changedDate, System.owner or System.changedBy.
	 */
	private boolean isSystemColumn(Column column) {
		return column.getName().equals(
				nameFactory.getSystemColumnName("createdDate")) ||
				column.getName().equals(
						nameFactory.getSystemColumnName("changedDate")) ||
				column.getName().equals(
						nameFactory.getSystemColumnName("System.owner")) ||
				column.getName().equals(
						nameFactory.getSystemColumnName("System.changedBy"));
	}

	/**
	 * Renames run before type changes, so convertColumn and later steps work with the final column
	 * names. This uses the same scheme as the table renames: intermediate names in
	 * collectColumnRenames, direct renames in copyColumnNames, then intermediate to final in
	 * applyRenamedColumns, for columns and sequences alike.
	 */
	private void processColumnChanges(List<SqlStatement> list,
			AlterStatementRegistry registry, EntityChange entityChange, Table table) {
		List<ColumnDelta> columnRenames = Lists.newArrayList();
		List<ColumnDelta> sequenceRenames = Lists.newArrayList();

		collectColumnRenames(list, registry, entityChange, table, columnRenames,
				sequenceRenames);
		copyColumnNames(list, registry, entityChange, table);
		applyRenamedColumns(list, registry, table, columnRenames, sequenceRenames);

		for (ColumnDelta columnDelta : entityChange.getColumnDeltas()) {
			Column oldColumn = columnDelta.getOldColumn();
			Column newColumn = columnDelta.getNewColumn();
			
			if (columnDelta.isReplaced()) {
				replaceColumn(list, registry, newColumn, table);
			} else {
				// A fresh ColumnTypeConverter handles each type or length change and also updates
				// oldColumn's type and length.
				if (columnDelta.isTypeChanged() || columnDelta.isLengthChanged()) {
					new ColumnTypeConverter(core.getComponent()).convertColumn(list, registry,
							oldColumn, newColumn);
				}
	
				if (columnDelta.isSequenceAdded()) {
					Sequence sequence = newColumn.getSequence();
					registry.createSequence(list, sequence);
					// The model gets a new Sequence owned by oldColumn, copying the new sequence's
					// name, start value and increment.
					oldColumn.setSequence(new Sequence(oldColumn, sequence.getName(),
							sequence.getStartValue(), sequence.getIncrement()));
				} else if (columnDelta.isSequenceChanged()) {
					Sequence sequence = newColumn.getSequence();
					registry.alterSequence(list, sequence);
					// Only the start value is copied back to the model after an alter.
					oldColumn.getSequence().setStartValue(sequence.getStartValue());
				}
			}
		}
	}

	/**
	 * Handles renames that have no intermediate name, renaming columns and sequences in both SQL
	 * and the model; deltas with an intermediate name are left to the other two passes.
	 */
	private void copyColumnNames(List<SqlStatement> list,
			AlterStatementRegistry registry, EntityChange entityChange, Table table) {
		for (ColumnDelta columnDelta : entityChange.getColumnDeltas()) {
			Column oldColumn = columnDelta.getOldColumn();
			Column newColumn = columnDelta.getNewColumn();

			if (columnDelta.isColumnRenamed()
					&& columnDelta.getNewColumnName() == null) {
				registry.renameColumn(list, oldColumn, newColumn.getName());
				table.renameColumn(oldColumn, newColumn.getName());
			}
			
			if (columnDelta.isSequenceRenamed()
					&& columnDelta.getNewSequenceName() == null) {
				registry.renameSequence(list, oldColumn.getSequence(),
						newColumn.getSequence().getName());
				oldColumn.getSequence().setName(newColumn.getSequence().getName());
			}
		}
	}

	/**
	 * Moves columns and sequences that have an intermediate name to that name and records their
	 * deltas, so applyRenamedColumns can later give them their final names.
	 */
	private void collectColumnRenames(List<SqlStatement> list,
			AlterStatementRegistry registry, EntityChange entityChange, Table table,
			List<ColumnDelta> columnRenames, List<ColumnDelta> sequenceRenames) {
		for (ColumnDelta columnDelta : entityChange.getColumnDeltas()) {
			Column oldColumn = columnDelta.getOldColumn();

			if (columnDelta.isColumnRenamed()
					&& columnDelta.getNewColumnName() != null) {
				String tmp_name = columnDelta.getNewColumnName();
				registry.renameColumn(list, oldColumn, tmp_name);
				table.renameColumn(oldColumn, tmp_name);
				columnRenames.add(columnDelta);
			}

			if (columnDelta.isSequenceRenamed()
					&& columnDelta.getNewSequenceName() != null) {
				String tmp_sequence_name = columnDelta.getNewSequenceName();
				registry.renameSequence(list, oldColumn.getSequence(),
						tmp_sequence_name);
				oldColumn.getSequence().setName(tmp_sequence_name);
				sequenceRenames.add(columnDelta);
			}
		}
	}

	private void applyRenamedColumns(List<SqlStatement> list,
			AlterStatementRegistry registry, Table table, List<ColumnDelta> columnRenames,
			List<ColumnDelta> sequenceRenames) {
		for (ColumnDelta columnDelta : columnRenames) {
			Column oldColumn = columnDelta.getOldColumn();
			Column newColumn = columnDelta.getNewColumn();

			registry.renameColumn(list, oldColumn, newColumn.getName());
			table.renameColumn(oldColumn, newColumn.getName());
		}

		for (ColumnDelta columnDelta : sequenceRenames) {
			Column oldColumn = columnDelta.getOldColumn();
			Column newColumn = columnDelta.getNewColumn();

			registry.renameSequence(list, oldColumn.getSequence(), newColumn.getSequence().getName());
			oldColumn.getSequence().setName(newColumn.getSequence().getName());
		}
	}

	private void replaceColumn(List<SqlStatement> list,
			AlterStatementRegistry registry, Column column, Table table) {
		// A replaced column was dropped with the removals; it is added again from the new
		// definition. Its existing data is not kept.
		registry.addColumn(list, column);
		// The column is also added to the model, as a copy owned by this table, so later steps see
		// it.
		addColumnCopy(column, table);
		if (column.getSequence() != null) {
			registry.createSequence(list, column.getSequence());
		}
	}
	
	/**
	 * Takes the id column name from the name generator and renders the query with a system context
	 * from the core's component.
	 */
	private void updateColumnValue(List<SqlStatement> list, Table targetTable, String srcName, String dstNAme) {
		UpdateQuery query = new UpdateQuery(new FromLocation(targetTable.getName()));
		SelectorLocation idLocation = new SelectorLocation(nameFactory.getIdColumnName());
		
		/*
		 * UPDATE xx.table SET id = (new name) WHERE id = (old name)
		 */
		query.addUpdateTerm(new UpdateTerm(idLocation, new ValueString(dstNAme)));
		WhereClause whereClause = new WhereClause();
		WhereTerm whereTerm = new WhereTerm();
		whereTerm.setLeftElementField(idLocation);
		whereTerm.setRightElementField(new ValueString(srcName));
		whereClause.addItem(whereTerm);
		query.setWhereClause(whereClause);
		
		ParameterizedSql parameterizedSql = sqlRunner.render(core.getComponent().createSystemContext(), query);
		list.add(new SqlStatement(parameterizedSql));
	}
	
	/**
	 * Copies name, type, length, default, auto-number flag and required flag into a fresh column owned by the
	 * given table.
	 */
	private void addColumnCopy(Column columnDefinition, Table table) {
		table.addColumn(new Column(table, columnDefinition.getName(), columnDefinition.getType(),
				columnDefinition.getLength(), columnDefinition.getDefaultValue(),
				columnDefinition.isAutonumber(), columnDefinition.isRequired()));
	}
}
