/*
 * Renaming a sequence produces no SQL here; the commands list is left untouched.
 */
package com.dravivo;

import java.util.List;

public class NoOpRenameStatement extends SequenceChangeBuilder {

  public NoOpRenameStatement( DdlDialect dialect ) {
    super( dialect );
  }

  @Override
  public void addSequenceChange( List<SqlCommand> commands, Sequence newSequence, String newName ) {
    // NOOP
  }
}
