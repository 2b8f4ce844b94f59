package com.dravivo;

import java.util.List;

/**
 * Add the statement to drop the foreign keys and primary keys, 
 * the other constraints like unique key will be deleted along with the columns.
 * e.g.
 * 	    ALTER TABLE person DROP PRIMARY KEY;
 *		ALTER TABLE Table2 DROP CONSTRAINT fk_person_col;
 */
public class TableConstraintDropper extends DropGenerator {

	public TableConstraintDropper(AlterStatementRegistry alterStatementRegistry) {
		super(alterStatementRegistry);
	}

	@Override
	public void addDropStatements(List<SqlStatement> statements, Table table) {
		// Foreign keys are dropped before the primary key, since a primary key cannot be dropped
		// while foreign keys still refer to it.
		registry.addDropForeignKeyStatements(statements, table);
		registry.addDropPrimaryKeyStatement(statements, table);
	}

}
