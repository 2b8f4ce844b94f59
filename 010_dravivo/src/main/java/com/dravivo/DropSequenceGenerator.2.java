package com.dravivo;

import java.util.List;

public class DropSequenceGenerator extends SqlBuilderBase
{
	public DropSequenceGenerator(ConnectionBus2 bus) {
		super(bus);
	}

	public void generateDropSequence(List<SqlCommand> sqlCommands, Sequence sequence)
	{
		StringBuilder builder = new StringBuilder();
		// The name is always wrapped in double quotes here, not in the bus's open and close
		// quotes.
		builder.append("DROP SEQUENCE ");
		builder.append('"');
		builder.append(sequence.getName());
		builder.append('"');

		sqlCommands.add(new SqlCommand(builder.toString()));
	}
}
