package com.dravivo;

import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.util.timezone.TimeZoneUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * Offers abstraction of different relational databases and their dialects.
 */
public abstract class DdlDialect {
    /**
     * Both quotes default to a double quote, and a dialect can change them through the setters.
     */
    protected String openQuote = "\"";
    protected String closeQuote = "\"";

    /**
     * A dialect's constructor may set any of these renderers. create fills the rest with defaults,
     * or throws for those that have no default.
     */
    private CreateTableRenderer createTableRenderer;
    private DropTableGenerator dropTableRenderer;
    private TableChangeBuilder tableNameRenderer;
    private AddColumnBuilder addColumnRenderer;
    private AutoIncrementBuilder columnDefaultRenderer;
    private DropColumnRenderer dropColumnRenderer;
    private ColumnDefinitionWriter columnDefinitionRenderer;
    private StringChangeBuilder renameColumnRenderer;
    private ColumnPairChangeBuilder alterColumnTypeRenderer;
    private ColumnChangeBuilder alterColumnRequiredRenderer;
    private CreateIndexRenderer createIndexRenderer;
    private DropIndexGenerator dropIndexRenderer;
    private PrimaryKeyClauseBuilder primaryKeyRenderer;
    private AddConstraintBuilder foreignKeyRenderer;
    private DropConstraintGenerator dropForeignKeyRenderer;
    private ColumnDropGeneratedGenerator dropGeneratedKeyRenderer;
   

    private SequenceCreateGenerator createSequenceRenderer;
    private DropSequenceGenerator dropSequenceRenderer;
    private SequenceChangeBuilder alterSequenceNameRenderer;
    private SequenceRestartBuilder alterSequenceRenderer;
    private AssociationSqlBuilder valueRenderer;

    private SqlNameMapper nameMapper;
    protected JdbcDataStore connector;

    /**
     * At this point nameMapper is still null, because only create assigns it.
     */
    protected DdlDialect(JdbcDataStore connector) {
        this.connector = connector;
    }
    
    public void renderNothing(List<SqlCommand> target) {
    }

    public LocalComponent getComponent() {
		return connector.getComponent();
	}

	protected void setCreateTableRenderer(CreateTableRenderer createTableRenderer) {
        this.createTableRenderer = createTableRenderer;
    }

    protected void setDropTableRenderer(DropTableGenerator dropTableRenderer) {
        this.dropTableRenderer = dropTableRenderer;
    }

    protected void setTableNameRenderer(TableChangeBuilder renderer) {
        this.tableNameRenderer = renderer;
    }

    protected void setAddColumnRenderer(AddColumnBuilder addColumnRenderer) {
        this.addColumnRenderer = addColumnRenderer;
    }

    protected void setColumnDefaultRenderer(AutoIncrementBuilder defaultRenderer) {
        this.columnDefaultRenderer = defaultRenderer;
    }

    protected void setDropColumnRenderer(DropColumnRenderer dropColumnRenderer) {
        this.dropColumnRenderer = dropColumnRenderer;
    }

    protected void setColumnDefinitionRenderer(ColumnDefinitionWriter columnDefinitionRenderer) {
        this.columnDefinitionRenderer = columnDefinitionRenderer;
    }

    protected void setRenameColumnRenderer(StringChangeBuilder renameColumnRenderer) {
        this.renameColumnRenderer = renameColumnRenderer;
    }

    protected void setAlterColumnTypeRenderer(ColumnPairChangeBuilder alterColumnTypeRenderer) {
        this.alterColumnTypeRenderer = alterColumnTypeRenderer;
    }

    protected void setAlterColumnRequiredRenderer(ColumnChangeBuilder alterColumnRequiredRenderer) {
        this.alterColumnRequiredRenderer = alterColumnRequiredRenderer;
    }

    protected void setCreateIndexRenderer(CreateIndexRenderer createIndexRenderer) {
        this.createIndexRenderer = createIndexRenderer;
    }

    protected void setDropIndexRenderer(DropIndexGenerator dropIndexRenderer) {
        this.dropIndexRenderer = dropIndexRenderer;
    }

    protected void setPrimaryKeyRenderer(PrimaryKeyClauseBuilder primaryKeyRenderer) {
        this.primaryKeyRenderer = primaryKeyRenderer;
    }

    protected void setForeignKeyRenderer(AddConstraintBuilder foreignKeyRenderer) {
        this.foreignKeyRenderer = foreignKeyRenderer;
    }

    protected void setDropForeignKeyRenderer(DropConstraintGenerator dropForeignKeyRenderer) {
        this.dropForeignKeyRenderer = dropForeignKeyRenderer;
    }
    
    protected void setDropGeneratedKeyRenderer(ColumnDropGeneratedGenerator generatedKeyRenderer)
    {
    	this.dropGeneratedKeyRenderer = generatedKeyRenderer;
    }
        
    protected void setCreateSequenceRenderer(SequenceCreateGenerator createSequenceRenderer) {
        this.createSequenceRenderer = createSequenceRenderer;
    }

    protected void setDropSequenceRenderer(DropSequenceGenerator dropSequenceRenderer) {
        this.dropSequenceRenderer = dropSequenceRenderer;
    }

    protected void setAlterSequenceNameRenderer(SequenceChangeBuilder alterSequenceNameRenderer) {
        this.alterSequenceNameRenderer = alterSequenceNameRenderer;
    }

    protected void setAlterSequenceRenderer(SequenceRestartBuilder alterSequenceRenderer) {
        this.alterSequenceRenderer = alterSequenceRenderer;
    }

    protected void setValueRenderer(AssociationSqlBuilder valueRenderer) {
        this.valueRenderer = valueRenderer;
    }

    /**
     * Sets the given renderer in every renderer slot whose type it has, so a dialect registers
     * its builders without naming the slots. A builder of no renderer type is rejected.
     */
    protected void register(Object renderer) {
        boolean used = false;
        if (renderer instanceof CreateTableRenderer) { setCreateTableRenderer((CreateTableRenderer) renderer); used = true; }
        if (renderer instanceof DropTableGenerator) { setDropTableRenderer((DropTableGenerator) renderer); used = true; }
        if (renderer instanceof TableChangeBuilder) { setTableNameRenderer((TableChangeBuilder) renderer); used = true; }
        if (renderer instanceof AddColumnBuilder) { setAddColumnRenderer((AddColumnBuilder) renderer); used = true; }
        if (renderer instanceof AutoIncrementBuilder) { setColumnDefaultRenderer((AutoIncrementBuilder) renderer); used = true; }
        if (renderer instanceof DropColumnRenderer) { setDropColumnRenderer((DropColumnRenderer) renderer); used = true; }
        if (renderer instanceof ColumnDefinitionWriter) { setColumnDefinitionRenderer((ColumnDefinitionWriter) renderer); used = true; }
        if (renderer instanceof StringChangeBuilder) { setRenameColumnRenderer((StringChangeBuilder) renderer); used = true; }
        if (renderer instanceof ColumnPairChangeBuilder) { setAlterColumnTypeRenderer((ColumnPairChangeBuilder) renderer); used = true; }
        if (renderer instanceof ColumnChangeBuilder) { setAlterColumnRequiredRenderer((ColumnChangeBuilder) renderer); used = true; }
        if (renderer instanceof CreateIndexRenderer) { setCreateIndexRenderer((CreateIndexRenderer) renderer); used = true; }
        if (renderer instanceof DropIndexGenerator) { setDropIndexRenderer((DropIndexGenerator) renderer); used = true; }
        if (renderer instanceof PrimaryKeyClauseBuilder) { setPrimaryKeyRenderer((PrimaryKeyClauseBuilder) renderer); used = true; }
        if (renderer instanceof AddConstraintBuilder) { setForeignKeyRenderer((AddConstraintBuilder) renderer); used = true; }
        if (renderer instanceof DropConstraintGenerator) { setDropForeignKeyRenderer((DropConstraintGenerator) renderer); used = true; }
        if (renderer instanceof ColumnDropGeneratedGenerator) { setDropGeneratedKeyRenderer((ColumnDropGeneratedGenerator) renderer); used = true; }
        if (renderer instanceof SequenceCreateGenerator) { setCreateSequenceRenderer((SequenceCreateGenerator) renderer); used = true; }
        if (renderer instanceof SequenceRestartBuilder) { setAlterSequenceRenderer((SequenceRestartBuilder) renderer); used = true; }
        if (renderer instanceof SequenceChangeBuilder) { setAlterSequenceNameRenderer((SequenceChangeBuilder) renderer); used = true; }
        if (renderer instanceof DropSequenceGenerator) { setDropSequenceRenderer((DropSequenceGenerator) renderer); used = true; }
        if (renderer instanceof AssociationSqlBuilder) { setValueRenderer((AssociationSqlBuilder) renderer); used = true; }
        if (!used) {
            throw new ConnectionBusRuntimeException("Not a renderer: " + renderer);
        }
    }

    public AssociationSqlBuilder getValueRenderer() {
        return valueRenderer;
    }

    public String getOpenQuote() {
        return openQuote;
    }

    public void setOpenQuote(String openQuote) {
        this.openQuote = openQuote;
    }

    public String getCloseQuote() {
        return closeQuote;
    }

    public void setCloseQuote(String closeQuote) {
        this.closeQuote = closeQuote;
    }

    /**
     * Builds the dialect for the connector's database and then fills every renderer left null. A
     * renderer set by the dialect is never replaced. Table name, column rename, column type,
     * column required, drop generated key and sequence rename renderers have no default, so a
     * dialect missing one makes create throw. An unsupported database throws before any renderer
     * is checked.
     */
    public static DdlDialect create(JdbcDataStore connector) {
        DdlDialect result = null;
        switch (connector.getDatabaseType()) {
            case ORACLE:
                OracleSchemaGenerator oracleGenerator = new OracleSchemaGenerator(connector);
                result = oracleGenerator;
                break;
            case POSTGRESQL:
                PostgresSchemaGenerator postOperations = new PostgresSchemaGenerator(connector);
                result = postOperations;
                break;
            case SQLSERVER:
            	SqlServerDialect sqlServerDialect = new SqlServerDialect(connector);
                result = sqlServerDialect;
                break;
            case HSQLDB:
            	HsqldbSchemaGenerator hsqldbSchemaGenerator = new HsqldbSchemaGenerator(connector);
            	result = hsqldbSchemaGenerator;
            	break;
            default:
                throw new ConnectionBusRuntimeException("Database " + connector.getDatabaseType() + " not supported");
        }
        //set renderer defaults unless specified otherwise.
        if (result.createTableRenderer == null) {
            // Defaults get the new dialect, so they use its quotes and meta information.
            result.createTableRenderer = new CreateTableRenderer(result);
        }
        if (result.dropTableRenderer == null) {
            result.dropTableRenderer = new DropTableGenerator(result);
        }
        if (result.tableNameRenderer == null) {
            throw new ConnectionBusRuntimeException("There is no default table name renderer, please set one.");
        }
        if (result.addColumnRenderer == null) {
            result.addColumnRenderer = new AddColumnBuilder(result);
        }
        if (result.columnDefaultRenderer == null) {
            result.columnDefaultRenderer = new AutoIncrementBuilder(result);
        }
        if (result.dropColumnRenderer == null) {
            result.dropColumnRenderer = new DropColumnRenderer(result);
        }
        if (result.columnDefinitionRenderer == null) {
            result.columnDefinitionRenderer = new ColumnDefinitionWriter(result);
        }
        if (result.renameColumnRenderer == null) {
            throw new ConnectionBusRuntimeException("There is no default alter column name renderer, please set one.");
        }
        if (result.alterColumnTypeRenderer == null) {
            throw new ConnectionBusRuntimeException("There is no default alter column type renderer, please set one.");
        }
        if (result.alterColumnRequiredRenderer == null) {
            throw new ConnectionBusRuntimeException(
                "There is no default alter column required constraint renderer, please set one.");
        }
        if (result.createIndexRenderer == null) {
            result.createIndexRenderer = new CreateIndexRenderer(result);
        }
        if (result.dropIndexRenderer == null) {
            result.dropIndexRenderer = new DropIndexGenerator(result);
        }
        if (result.primaryKeyRenderer == null) {
            result.primaryKeyRenderer = new PrimaryKeyClauseBuilder(result);
        }
        if (result.foreignKeyRenderer == null) {
            result.foreignKeyRenderer = new AddConstraintBuilder(result);
        }
        if (result.dropForeignKeyRenderer == null) {
            result.dropForeignKeyRenderer = new DropConstraintGenerator(result);
        }
        if (result.dropGeneratedKeyRenderer == null) {
            throw new ConnectionBusRuntimeException("There is no default drop database generated key behavior renderer, please set one.");
        }
        if (result.createSequenceRenderer == null) {
            result.createSequenceRenderer = new SequenceCreateGenerator(result);
        }
        if (result.dropSequenceRenderer == null) {
            result.dropSequenceRenderer = new DropSequenceGenerator(result);
        }
        if (result.alterSequenceNameRenderer == null) {
            throw new ConnectionBusRuntimeException(
                "There is no default alter sequence name renderer, please set one.");
        }
        if (result.alterSequenceRenderer == null) {
            result.alterSequenceRenderer = new SequenceRestartBuilder(result);
        }
        if (result.valueRenderer == null) {
            result.valueRenderer = new AssociationSqlBuilder(connector, result);
        }
        // Assigned last, so dialect and renderer constructors must not depend on getNameMapper.
        result.nameMapper = connector.getNameMapper();
        return result;
    }
    
    /**
	 * Renders a create table statement for the target.
	 */
	public final void renderCreateTable(List<SqlCommand> target, Table table) {
		createTableRenderer.render(target, table);
	}				

	/**
	 * Renders a drop table statement for the target.
	 */
	public final void renderDropTable(List<SqlCommand> target, Table table) {
		dropTableRenderer.generateDropTable(target, table);
	}

	/**
	 * Renders an add column statement for a column.
	 */
	public final void renderAddColumn(List<SqlCommand> target, Column column) {
		addColumnRenderer.addColumnStatement(target, column);		
	}
	
	/**
	 * Renders a column's default value.
	 */
	public final void renderColumnDefault(List<SqlCommand> target, Column column) {
		columnDefaultRenderer.addColumnSequence(target, column); 
	}
	
	/**
	 * Renders a drop column statement for a column.
	 */
	public final void renderDropColumn(List<SqlCommand> target,	Column column) {
		dropColumnRenderer.render(target, column);
	}
	
	/**
	 * Renders a definition for a column, to be used in a addcolumn, create table, or alter column statement
	 */
	public final void renderColumnDefinition(StringBuilder sql, Column column) {
		columnDefinitionRenderer.appendColumnDefinition(sql, column);
	}
		
	/**
	 * Renders an add foreign key statement for the target.
	 */
	public final void renderForeignKey(List<SqlCommand> target, Table table) {
		foreignKeyRenderer.addConstraintStatement(target, table);
	}

	/**
	 * Renders a drop foreign key statement for the target.
	 */
	public final void renderDropForeignKey(List<SqlCommand> target, Table table) {				
		dropForeignKeyRenderer.generateDropConstraint(target, table);
	}

	/**
	 * Renders a primary key definition clause for a table, to be used in a create table statement
	 */
	public final void renderPrimaryKey(StringBuilder sql, Table table) {
		primaryKeyRenderer.appendPrimaryKey(sql, table);
	}

	/**
	 * Renders a create index statement for an index.
	 */
	public final void renderCreateIndex(List<SqlCommand> target,	Index index) {
		createIndexRenderer.render(target, index);
	}

	/**
	 * Renders a drop index statement for an index.
	 */
	public final void renderDropIndex(List<SqlCommand> target, Index index) {
		dropIndexRenderer.generateDropIndex(target, index);
	}
	
	/**
	 * Renders an alter table name statement for a table
	 */
	public final void renderTableName(List<SqlCommand> target, Table table, String newName) {
		tableNameRenderer.addTableChange(target, table, newName);
	}

	/**
	 * Renders an alter column name statement for a column
	 */
	public final void renderRenameColumn(List<SqlCommand> target, Column column, String newName) {
		renameColumnRenderer.addStringChange(target, column, newName);
	}
	
	/**
	 * Renders an alter column type statement for a column: the column with its new type first,
	 * then the column as it stands, the order every dialect's renderer reads them in.
	 */
	public final void renderAlterColumnType(List<SqlCommand> target, Column column, Column oldColumn) {
		alterColumnTypeRenderer.addColumnPairChange(target, column, oldColumn);
	}
	
	/**
	 * Renders an alter column required constraint statement for a column
	 */
	public final void renderAlterColumnRequired(List<SqlCommand> target, Column column) {
		alterColumnRequiredRenderer.addColumnChange(target, column);
	}

	public void renderDropGeneratedKey(List<SqlCommand> target,	Column column) {
		dropGeneratedKeyRenderer.render(target, column);
	}
	
	/**
	 * Renders a create sequence statement for a sequence
	 */
	public void renderCreateSequence(List<SqlCommand> target, Sequence sequence) {
		createSequenceRenderer.render(target, sequence);
	}
	
	/**
	 * Renders a drop sequence statement for a sequence
	 */
	public void renderDropSequence(List<SqlCommand> target, Sequence sequence) {
		dropSequenceRenderer.generateDropSequence(target, sequence);
	}
	
	/**
	 * Renders an alter sequence name statement for a sequence
	 */
	public void renderAlterSequenceName(List<SqlCommand> target, Sequence sequence, String newName) {
		alterSequenceNameRenderer.addSequenceChange(target, sequence, newName);
	}
	
	/**
	 * Renders an alter sequence statement for a sequence
	 */
	public void renderAlterSequence(List<SqlCommand> target, Sequence sequence) {
		alterSequenceRenderer.addSequenceRestart(target, sequence);
	}

	/**
	 * Commits the changes so far: the last command of the list is marked to commit after it runs,
	 * so later commands see them. An empty list is left as it is.
	 */
	public void flush(List<SqlCommand> commands) {
		if (!commands.isEmpty()) {
			commands.get(commands.size() - 1).setCommitAfter(true);
		}
	}

	/**
	 * Adds the commands that enable the CLR functions this database needs; only SQL Server has any.
	 */
	public void addClrCommands(List<SqlCommand> commands) {
	}

	/**
	 * A free name for a table's primary key while the key is dropped and created again: a random
	 * UUID without dashes, fitted to the database's name length by the meta information.
	 */
	public String createTemporaryPrimaryKeyName(Table table) {
		return nameMapper.toDbName(StringUtils.remove(UUID.randomUUID().toString(), '-'), 0);
	}

	//concat add concatoperator to single location
    public String concatParts(String column, String table, String concatOperator) {
		return table + column + concatOperator;
	}

	/**
     * Returns the meta information taken from the connector.
     */
    public SqlNameMapper getNameMapper() {
        return nameMapper;
    }

    protected ConnectionSettings getConnectionSettings() {
        return connector.getConfiguration();
    }

    public QueryRenderer getQueryRenderer() {
        return connector.getQueryRenderer();
    }

    public Connection getConnection() throws SQLException {
        return connector.getConnection();
    }

    /**
     * Runs the specified sql statement against the database setting.
     *
     * @return the result of the executed statement as an object or <code>null</code> if nothing could be fetched.
     */
    public <T> T queryFirstValue(final String sql) {
        // Returns the first column of the first row, or null when there are no rows. The cast is
        // unchecked, so a wrong T fails in the caller. SQL errors are wrapped with the statement
        // text. The connection is always closed, and errors while closing are ignored.
        T result = null;
        Connection conn = null;
        try {
            conn = connector.getConnection();
            Statement stmt = conn.createStatement();
            ResultSet rs = stmt.executeQuery(sql.toString());
            if (rs.next()) {
                result = (T) rs.getObject(1);
            }
            rs.close();
            stmt.close();
        } catch (SQLException e) {
            throw new ConnectionBusRuntimeException("Failed to execute query: " + sql, e);
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {
                    //NOP
                }
            }
        }
        return result;
    }

    /**
     * Extracts information about the schema
     */
    public <T> T readSchemaInfo(MetaDataLookup<T> query) {
        // The connection is held only for the lookup and closed afterwards. A SQLException becomes
        // ConnectionBusRuntimeException.
        Connection conn = null;
        try {
            conn = connector.getConnection();
            return query.lookup(conn.getMetaData(), connector);
        } catch (SQLException e) {
            throw new ConnectionBusRuntimeException("Failed to get connection for schema information.");
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {
                    //NOP
                }
            }
        }
    }

    /**
     * Looks up schema information for the table.
     */
    public String renderTableSql(Table table) {
        // Returns what PrimaryKeyNameLookup reads for the table from the connection's metadata.
        return readSchemaInfo(new PrimaryKeyNameLookup(table));
    }

    //Parses the column's default value into a value of the column's type
    public Object parseDefaultValue(final Column column) {
        // Returns null for a null or empty default and for types not listed. The submetaobject
        // column keeps its raw string. Bad numbers throw NumberFormatException. Any boolean text
        // other than "true", in any case, gives false.
        Object result = null;
        String value = column.getDefaultValue();
        if (StringUtils.isNotEmpty(column.getDefaultValue())) {
            // Needs nameMapper, so call this only on a dialect built by create.
            if (nameMapper.getSubMetaObjectColumnName().equals(column.getName())) {
                result = value;
            } else {
                switch (column.getType()) {
                    case Types.INTEGER:
                        result = Integer.parseInt(value);
                        break;
                    case Types.DOUBLE:
                        result = Double.parseDouble(value);
                        break;
                    case Types.BOOLEAN:
                        result = Boolean.parseBoolean(value);
                        break;
                    case Types.NVARCHAR:
                        result = value;
                        break;
                    case Types.BIGINT:
                        result = Long.parseLong(value);
                        break;
                    case Types.TIMESTAMP:
                        // Values containing "[%" leave the result null.
                        if (value.contains("[%")) {
                            //Ignore for macros
                            break;
                        }
                        DateFormat sdf = null;
                        Date d = null;
                        // The format follows the length: 19 characters include seconds, 16 include
                        // minutes, and 10 are a date only.
                        if (value.length() == 19) {
                            sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        } else if (value.length() == 16) {
                            sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                        } else if (value.length() == 10) {
                            sdf = new SimpleDateFormat("yyyy-MM-dd");
                        } else {
                            // Any other length uses the default locale pattern.
                            sdf = new SimpleDateFormat();
                        }
                        try {
                            // Parsing in UTC makes the stored instant independent of the server's
                            // time zone.
                            sdf.setTimeZone(TimeZoneUtil.getUTCTimeZone());
                            d = sdf.parse(value);
                            result = new Timestamp(d.getTime());
                        } catch (ParseException e) {
                            throw new ConnectionBusRuntimeException("Failed to parse date default value '" + value
                                + "' for attribute " + column.getTable().getName() + "." + column.getName(), e);
                        }
                        break;
                }
            }
        }
        return result;
    }
}
