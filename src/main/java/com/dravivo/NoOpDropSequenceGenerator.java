/*
 * Adds no command when a sequence is dropped; the command list stays unchanged.
 */
package com.dravivo;

import java.util.List;

public class NoOpDropSequenceGenerator extends DropSequenceGenerator {

  public NoOpDropSequenceGenerator( DdlDialect dialect ) {
    super( dialect );
  }

  @Override
  public void generateDropSequence( List<SqlCommand> commands, Sequence newSequence ) {
    //noop
  }
}
