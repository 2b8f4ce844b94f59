package com.dravivo;

import java.util.List;

/**
 * Sequence drops produce no SQL on this database.
 */
public class NoOpAddStatement extends DropSequenceGenerator {

  public NoOpAddStatement( DdlDialect dialect ) {
    super( dialect );
  }

  @Override
  public void generateDropSequence( List<SqlCommand> commands, Sequence newSequence ) {
    //noop
  }
}
