/*
 * Restarting a sequence adds no command, so the given list is returned to unchanged.
 */
package com.dravivo;

import java.util.List;

public class NoOpSequenceRestartBuilder extends SequenceRestartBuilder {

  public NoOpSequenceRestartBuilder( DdlDialect dialect ) {
    super( dialect );
  }

  @Override
  public void addSequenceRestart( List<SqlCommand> commands, Sequence sequence ) {
    // noop
  }
}
