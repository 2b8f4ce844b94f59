/*
 * Renders nothing when a sequence is created, so no command is added.
 */
package com.dravivo;

import java.util.List;

public class NoOpCreateStatement extends SequenceCreateGenerator {
  public NoOpCreateStatement( DdlDialect dialect ) {
    super( dialect );
  }

  @Override
  public void render( List<SqlCommand> commands, Sequence newSequence ) {
    //NOOP
  }
}
