/*
 * Appends one RENAME statement per call to rename a sequence, e.g. RENAME "S1" TO "S2".
 */
package com.dravivo;

import java.util.List;

public class RenameStatementBuilder extends BaseRenameTable{

	public RenameStatementBuilder(AlterStatementRegistry dialect){
		super(dialect);
	}

	@Override
	public void addRenameStatement(List<SqlStatement> statements, Sequence s, String newName) {
		StringBuilder buf = new StringBuilder();
		// Both names are written inside double quotes exactly as given.
		buf.append("RENAME \"").append(s.getName());
		buf.append("\" TO \"").append(newName).append('"');
		statements.add(new SqlStatement(buf.toString()));
	}

}
