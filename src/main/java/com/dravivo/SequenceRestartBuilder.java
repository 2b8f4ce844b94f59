package com.dravivo;

import java.util.List;

public class SequenceRestartBuilder extends SqlBuilderBase
{
	public SequenceRestartBuilder(DdlDialect dialect)
	{
		super(dialect);
	}

	/**
	 * The sequence name is always in double quotes, whatever quote characters the dialect uses.
	 */
	public void addSequenceRestart(List<SqlCommand> commands, Sequence sequence)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("ALTER SEQUENCE \"");
		sb.append(sequence.getName());
		sb.append("\" RESTART WITH ");
		sb.append(sequence.getStartValue());
		commands.add(new SqlCommand(sb.toString()));
	}
}
