/*
 * Turns a sequence rename into one ALTER TABLE ... RENAME TO statement, with both names
 * double-quoted, and appends it to the given command list.
 */
package com.dravivo;

import java.util.List;

public class RenameTableDdl
  extends SequenceChangeBuilder
{
  public RenameTableDdl(DdlDialect dialect)
  {
    super(dialect);
  }
  
  @Override
  public void addSequenceChange(List<SqlCommand> commands, Sequence currentSequence, String newName)
  {
    StringBuilder textBuilder = new StringBuilder();
    // For example, renaming S1 to S2 gives ALTER TABLE "S1" RENAME TO "S2".
    textBuilder.append("ALTER TABLE \"").append(currentSequence.getName());
    textBuilder.append("\" RENAME TO \"").append(newName).append("\"");
    
    commands.add(new SqlCommand(textBuilder.toString()));
  }
}
