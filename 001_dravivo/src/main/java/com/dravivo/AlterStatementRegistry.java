package com.dravivo;

import com.dravivo.connectionbus.ConnectionBusRuntimeException;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * Writes the DDL that changes the schema of one data store. The statements of each change are
 * made by the generator registered for it (the database-specific registries register theirs);
 * where none is registered, the registry writes the standard form itself.
 */
public class AlterStatementRegistry {
	protected final DataStore store;
	protected final String openQuote;
	protected final String closeQuote;
	private final List<Object> generators = new ArrayList<Object>();
	private List<SqlStatement> statements;

	public AlterStatementRegistry(DataStore store) {
		this.store = store;
		if (store.getSettings() == DatabaseType.SQLSERVER) {
			this.openQuote = "[";
			this.closeQuote = "]";
		} else {
			this.openQuote = "\"";
			this.closeQuote = "\"";
		}
	}

	/**
	 * The registry for the database of the store. The generators registered by
	 * HsqldbIndexStatements are those of Oracle (MODIFY, sequences of OracleDialect), and those of
	 * OracleAlterStatementFactory are those of PostgreSQL.
	 */
	public static AlterStatementRegistry create(DataStore store) {
		switch (store.getSettings()) {
		case HSQLDB:
			return new HsqldbAlterStatements(store);
		case POSTGRESQL:
			return new OracleAlterStatementFactory(store);
		case ORACLE:
			return new HsqldbIndexStatements(store);
		default:
			return new AlterStatementRegistry(store);
		}
	}

	/**
	 * Adds a generator; a later generator of the same kind takes the place of an earlier one.
	 */
	public void register(Object generator) {
		generators.add(generator);
	}

	private <T> T find(Class<T> kind) {
		for (int i = generators.size() - 1; i >= 0; i--) {
			if (kind.isInstance(generators.get(i))) {
				return kind.cast(generators.get(i));
			}
		}
		return null;
	}

	/**
	 * Starts a script: the list that steps of the list target write their statements to.
	 */
	public void begin(List<SqlStatement> statements) {
		this.statements = statements;
	}

	public List<SqlStatement> getStatements() {
		return statements;
	}

	/**
	 * The step that copies data between tables in the script (the registered one, or the standard
	 * one).
	 */
	public ListTarget getListTarget() {
		ListTarget target = find(ListTarget.class);
		return target != null ? target : new ListTarget(store, this);
	}

	public NameGenerator getNameGenerator() {
		return store.getVersionInfo();
	}

	public OqlQueryRenderer getQueryRenderer() {
		return store.getSqlGenerator();
	}

	/**
	 * Writes values as SQL literals.
	 */
	public OqlQueryRenderer getValueFormatter() {
		return store.getSqlGenerator();
	}

	public String getQuoteStart() {
		return openQuote;
	}

	public String getQuoteEnd() {
		return closeQuote;
	}

	private String quote(String name) {
		return openQuote + name + closeQuote;
	}

	private boolean isSqlServer() {
		return store.getSettings() == DatabaseType.SQLSERVER;
	}

	/**
	 * Name, type and, for a required column, NOT NULL.
	 */
	public void appendColumnDefinition(StringBuilder b, Column column) {
		b.append(quote(column.getName())).append(' ').append(getNameGenerator().getColumnType(column));
		if (column.isRequired()) {
			b.append(" NOT NULL");
		}
	}

	/**
	 * The default value of a column as a value of its type, or null when it has none.
	 */
	public Object getDefaultValue(Column column) {
		String text = column.getDefaultValue();
		if (StringUtils.isEmpty(text)) {
			return null;
		}
		switch (column.getType()) {
		case Types.BIT:
		case Types.BOOLEAN:
			return Boolean.valueOf(text);
		case Types.SMALLINT:
		case Types.INTEGER:
		case Types.BIGINT:
			return Long.valueOf(text);
		case Types.DECIMAL:
		case Types.NUMERIC:
			return new BigDecimal(text);
		case Types.REAL:
		case Types.FLOAT:
		case Types.DOUBLE:
			return Double.valueOf(text);
		case Types.TIMESTAMP:
			return StringUtils.isNumeric(text) ? new Timestamp(Long.parseLong(text)) : Timestamp.valueOf(text);
		default:
			return text;
		}
	}

	public void createTable(List<SqlStatement> list, Table table) {
		CreateTableGenerator generator = find(CreateTableGenerator.class);
		(generator != null ? generator : new CreateTableGenerator(this)).addCreateStatement(list, table);
	}

	public void dropTable(List<SqlStatement> list, Table table) {
		DropGenerator generator = find(DropGenerator.class);
		if (generator != null) {
			generator.addDropStatements(list, table);
		}
		list.add(new SqlStatement("DROP TABLE " + quote(table.getName())));
	}

	public void renameTable(List<SqlStatement> list, Table table, String newName) {
		RenameTableGenerator generator = find(RenameTableGenerator.class);
		if (generator != null) {
			generator.addRenameStatement(list, table, newName);
		} else if (isSqlServer()) {
			list.add(new SqlStatement("EXEC sp_rename " + literal(table.getName()) + ", " + literal(newName)));
		} else {
			list.add(new SqlStatement("ALTER TABLE " + quote(table.getName()) + " RENAME TO " + quote(newName)));
		}
	}

	/**
	 * A free name for a temporary object such as the key of a table that is rebuilt.
	 */
	public String createTempName(Table table) {
		return getNameGenerator().generate(StringUtils.remove(UUID.randomUUID().toString(), '-'), 0);
	}

	public void addColumn(List<SqlStatement> list, Column column) {
		BaseAddColumn generator = find(BaseAddColumn.class);
		(generator != null ? generator : new BaseAddColumn(this)).generateAddColumn(list, column);
	}

	public void dropColumnFromTable(List<SqlStatement> list, Column column) {
		list.add(new SqlStatement("ALTER TABLE " + quote(column.getTable().getName()) + " DROP COLUMN " + quote(column.getName())));
	}

	public void renameColumn(List<SqlStatement> list, Column column, String newName) {
		RenameColumnGenerator generator = find(RenameColumnGenerator.class);
		if (generator != null) {
			generator.addRenameStatement(list, column, newName);
		} else if (isSqlServer()) {
			list.add(new SqlStatement("EXEC sp_rename " + literal(column.getTable().getName() + '.' + column.getName()) + ", " + literal(newName) + ", 'COLUMN'"));
		} else {
			list.add(new SqlStatement("ALTER TABLE " + quote(column.getTable().getName()) + " RENAME COLUMN " + quote(column.getName()) + " TO " + quote(newName)));
		}
	}

	/**
	 * Makes the column required or nullable, as its definition says.
	 */
	public void alterColumn(List<SqlStatement> list, Column column) {
		ColumnAlterGenerator generator = find(ColumnAlterGenerator.class);
		if (generator != null) {
			generator.addAlterStatements(list, column);
		} else if (isSqlServer()) {
			list.add(new SqlStatement("ALTER TABLE " + quote(column.getTable().getName()) + " ALTER COLUMN " + quote(column.getName()) + ' '
					+ getNameGenerator().getColumnType(column) + (column.isRequired() ? " NOT NULL" : " NULL")));
		} else {
			list.add(new SqlStatement("ALTER TABLE " + quote(column.getTable().getName()) + " ALTER COLUMN " + quote(column.getName())
					+ (column.isRequired() ? " SET NOT NULL" : " DROP NOT NULL")));
		}
	}

	/**
	 * Changes the type of a column to the type of its new definition.
	 */
	public void alterColumn(List<SqlStatement> list, Column column, Column newColumn) {
		BaseAlterColumnType generator = find(BaseAlterColumnType.class);
		if (generator != null) {
			generator.addAlterStatements(list, column, newColumn);
		} else {
			list.add(new SqlStatement("ALTER TABLE " + quote(column.getTable().getName()) + " ALTER COLUMN " + quote(column.getName())
					+ (isSqlServer() ? " " : " TYPE ") + getNameGenerator().getColumnType(newColumn)));
		}
	}

	/**
	 * Fills the column with its default value in the rows where it is empty.
	 */
	public void setDefaultValue(List<SqlStatement> list, Column column) {
		Object value = getDefaultValue(column);
		if (value == null) {
			return;
		}
		ParameterizedSql sql = new ParameterizedSql();
		sql.append("UPDATE ").append(quote(column.getTable().getName()));
		sql.append(" SET ").append(quote(column.getName())).append(" = ?");
		sql.addParameter(value);
		sql.append(" WHERE ").append(quote(column.getName())).append(" IS NULL");
		list.add(new SqlStatement(sql));
	}

	public void createSequence(List<SqlStatement> list, Sequence sequence) {
		SequenceAlterBase generator = find(SequenceAlterBase.class);
		if (generator != null) {
			generator.addCreateStatement(list, sequence);
			return;
		}
		StringBuilder b = new StringBuilder("CREATE SEQUENCE ").append(quote(sequence.getName()));
		if (sequence.getStartValue() > 0L) {
			b.append(" START WITH ").append(sequence.getStartValue());
		}
		if (sequence.getIncrement() > 0L) {
			b.append(" INCREMENT BY ").append(sequence.getIncrement());
		}
		list.add(new SqlStatement(b.toString()));
	}

	/**
	 * Lets the sequence continue at its start value.
	 */
	public void alterSequence(List<SqlStatement> list, Sequence sequence) {
		list.add(new SqlStatement("ALTER SEQUENCE " + quote(sequence.getName()) + " RESTART WITH " + sequence.getStartValue()));
	}

	public void renameSequence(List<SqlStatement> list, Sequence sequence, String newName) {
		BaseRenameTable generator = find(BaseRenameTable.class);
		if (generator != null) {
			generator.addRenameStatement(list, sequence, newName);
		} else {
			list.add(new SqlStatement("ALTER SEQUENCE " + quote(sequence.getName()) + " RENAME TO " + quote(newName)));
		}
	}

	public void dropSequence(List<SqlStatement> list, Sequence sequence) {
		SequenceGenerator generator = find(SequenceGenerator.class);
		if (generator != null && sequence.getColumn() != null) {
			generator.addDropSequenceStatement(list, sequence.getColumn());
		} else {
			list.add(new SqlStatement("DROP SEQUENCE " + quote(sequence.getName())));
		}
	}

	/**
	 * The tables of the schema model hold no foreign keys, so none are dropped.
	 */
	public void addDropForeignKeyStatements(List<SqlStatement> list, Table table) {
		// Table keeps columns, indexes and the primary key only.
	}

	public void addDropPrimaryKeyStatement(List<SqlStatement> list, Table table) {
		ConstraintGenerator generator = find(ConstraintGenerator.class);
		PrimaryKey primaryKey = table.getPrimaryKey();
		if (primaryKey == null) {
			return;
		}
		if (generator != null) {
			generator.addDropConstraintAndIndex(list, table);
		} else if (primaryKey.getName() != null) {
			list.add(new SqlStatement("ALTER TABLE " + quote(table.getName()) + " DROP CONSTRAINT " + quote(primaryKey.getName())));
		} else {
			list.add(new SqlStatement("ALTER TABLE " + quote(table.getName()) + " DROP PRIMARY KEY"));
		}
	}

	/**
	 * Runs a query and gives the first column of its first row, or null when it returns no rows.
	 */
	public Object executeScalar(String sql) {
		Connection connection = null;
		try {
			connection = store.getConnection();
			Statement statement = connection.createStatement();
			try {
				ResultSet resultSet = statement.executeQuery(sql);
				try {
					return resultSet.next() ? resultSet.getObject(1) : null;
				} finally {
					resultSet.close();
				}
			} finally {
				statement.close();
			}
		} catch (SQLException e) {
			throw new ConnectionBusRuntimeException("Query failed: " + sql, e);
		} finally {
			if (connection != null) {
				try {
					connection.close();
				} catch (SQLException e) {
					// the result is already read
				}
			}
		}
	}

	private String literal(String text) {
		return "'" + text.replace("'", "''") + "'";
	}
}
