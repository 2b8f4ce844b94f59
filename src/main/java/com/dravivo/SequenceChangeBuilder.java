package com.dravivo;

import java.util.List;

/**
 * Subclasses build the commands for a sequence change, given the sequence's new name.
 */
public abstract class SequenceChangeBuilder extends SqlBuilderBase
{
	public SequenceChangeBuilder(DdlDialect dialect)
	{
		super(dialect);
	}

	public abstract void addSequenceChange(List<SqlCommand> commands, Sequence sequence, String newName);
}
