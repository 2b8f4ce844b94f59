package com.dravivo;

import com.dravivo.connectionbus.ConnectionBusRuntimeException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import com.dravivo.systemwideinterfaces.core.meta.IMetaAssociation;
import com.dravivo.systemwideinterfaces.core.meta.IMetaObject;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;

/**
 * Naming rules and type dialect of one database kind: turns model names ("Module.Entity",
 * "Attribute") into database identifiers and query aliases within the database's identifier
 * length, maps JDBC type codes to column types, and names the error states that the connection
 * logic treats specially. One instance serves one data store; the database version is set on it
 * once it is known.
 */
public abstract class NameGenerator implements AliasGenerator {
	private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

	/**
	 * Long generated identifiers (sequence names, shortened names) by their key, so that a name
	 * stays the same for the lifetime of the store and two keys never share one name.
	 */
	protected final Map<String, String> generatedNames = new ConcurrentHashMap<String, String>();

	private int majorVersion;
	private int minorVersion;

	public static NameGenerator forDatabase(DatabaseType databaseType) {
		switch (databaseType) {
		case HSQLDB:
			return new HsqldbDialect();
		case POSTGRESQL:
			return new PostgresDialect();
		case SQLSERVER:
			return new SqlServerDialect();
		case ORACLE:
			return new OracleDialect();
		default:
			throw new ConnectionBusRuntimeException("No dialect found for database type '" + databaseType + "'.");
		}
	}

	// ---- dialect

	/**
	 * The full column type of a column, with its length where the type takes one.
	 */
	public abstract String getColumnType(Column column);

	/**
	 * The type name of a java.sql.Types code.
	 */
	public abstract String getTypeName(int sqlType);

	public abstract int getMaxNameLength();

	/**
	 * Precision and scale used for numeric columns; 0 where the type name fixes them.
	 */
	public int getNumericPrecision() {
		return 0;
	}

	public int getNumericScale() {
		return 0;
	}

	public final String typeDeclaration(Column column) {
		return getColumnType(column);
	}

	/**
	 * The error the database gives when it refuses the connection (for instance a wrong login);
	 * null when the database has none.
	 */
	public SqlErrorState getRejectedConnectionError() {
		return null;
	}

	/**
	 * The error the database gives when it cannot be reached; null when it has none.
	 */
	public SqlErrorState getUnableToConnectError() {
		return null;
	}

	/**
	 * The error the database gives when the named database does not exist; null when it has none.
	 */
	public SqlErrorState getDatabaseNotFoundError() {
		return null;
	}

	/**
	 * The error given when a database file of an older version cannot be upgraded; null when the
	 * database has none.
	 */
	public SqlErrorState upgradeErrorState() {
		return null;
	}

	/**
	 * An explanation for an error code and state that the database's own message leaves unclear,
	 * or null.
	 */
	public String errorMessage(int errorCode, String sqlState) {
		return null;
	}

	/**
	 * The error for which opening a connection is never tried again: the database refused it.
	 */
	public SqlErrorState getRule() {
		return getRejectedConnectionError();
	}

	/**
	 * The rule among the errors that make a retry pointless (refused connection, unknown
	 * database) that matches the given code and state, or null.
	 */
	public SqlErrorState findRule(int errorCode, String sqlState) {
		for (SqlErrorState rule : new SqlErrorState[] { getRejectedConnectionError(), getDatabaseNotFoundError() }) {
			if (rule != null && rule.matches(errorCode, sqlState)) {
				return rule;
			}
		}
		return null;
	}

	/**
	 * Reads a column value of a result row; dialects convert vendor types here.
	 */
	public Object readValue(ResultSet resultSet, int columnIndex) throws SQLException {
		return resultSet.getObject(columnIndex);
	}

	/**
	 * A fresh UTC calendar for reading and binding temporal values.
	 */
	protected Calendar getCalendar() {
		return new GregorianCalendar(UTC, Locale.ENGLISH);
	}

	public int getMajorVersion() {
		return majorVersion;
	}

	public void setMajorVersion(int majorVersion) {
		this.majorVersion = majorVersion;
	}

	public int getMinorVersion() {
		return minorVersion;
	}

	public void setMinorVersion(int minorVersion) {
		this.minorVersion = minorVersion;
	}

	/**
	 * The major version of the database, or the dialect's default while it is not known.
	 */
	public int getVersion() {
		return majorVersion != 0 ? majorVersion : getDefaultVersion();
	}

	public int getDefaultVersion() {
		return 0;
	}

	public int getLowestSupportedVersion() {
		return 0;
	}

	// ---- names

	protected String getIndexPrefix() {
		return "idx_";
	}

	protected String getSequenceSuffix() {
		return "_mxseq";
	}

	/**
	 * A model name as a database identifier: dots become '$', letters lower case, and a name
	 * longer than the limit is shortened by abbreviateIdentifier. A number above 1 is appended,
	 * inside the limit.
	 */
	public String buildName(String modelName, int number) {
		String suffix = number > 1 ? String.valueOf(number) : "";
		String name = modelName.replace('.', '$').toLowerCase(Locale.ENGLISH);
		int limit = getMaxNameLength() - suffix.length();
		if (name.length() > limit) {
			name = abbreviateIdentifier(name, limit, 1);
		}
		return name + suffix;
	}

	/**
	 * Shortens a name to maxLength: it keeps the start of the name and ends in "_" and a hash of
	 * the whole name, so different long names stay different. A version above 1 goes into the
	 * hash, which gives another name for the same input.
	 */
	protected String abbreviateIdentifier(String name, int maxLength, int version) {
		if (name.length() <= maxLength && version <= 1) {
			return name;
		}
		String key = version <= 1 ? name : name + "#" + version;
		String hash = "_" + Integer.toHexString(key.hashCode());
		if (hash.length() >= maxLength) {
			return hash.substring(hash.length() - maxLength);
		}
		return name.substring(0, Math.min(name.length(), maxLength - hash.length())) + hash;
	}

	public String generate(String name, int number) {
		return buildName(name, number);
	}

	@Override
	public String generate(String name) {
		return buildName(name, 1);
	}

	@Override
	public String createAlias(String name) {
		return buildName(name, 1);
	}

	@Override
	public String createNumberedAlias(String name, int number) {
		return buildName(name, number);
	}

	@Override
	public String getAlias(String name) {
		return buildName(name, 1);
	}

	/**
	 * The alias under which an entity stands in a query when no alias is given: its name.
	 */
	public String getAliasFor(String entityName) {
		return entityName;
	}

	@Override
	public String getObjectAlias(IMetaObject metaObject) {
		return buildName(metaObject.getName(), 1);
	}

	public String getRootAlias(IMetaObject rootObject) {
		return getObjectAlias(rootObject);
	}

	@Override
	public String getTableName(IMetaObject metaObject) {
		return tableName(metaObject.getName());
	}

	/**
	 * The table of a reference set association (its link table), named after the association.
	 */
	@Override
	public String getAssociationTableName(IMetaAssociation association) {
		return tableName(association.getName());
	}

	@Override
	public String getMemberColumnName(String entityName, String memberName) {
		return columnName(entityName, memberName);
	}

	@Override
	public String getPrimitiveColumnName(IMetaPrimitive primitive) {
		return columnName(primitive);
	}

	public String columnName(IMetaPrimitive primitive) {
		return columnName(primitive.getParent().getName(), primitive.getName());
	}

	/**
	 * The column of a target: an attribute column, the column of a reference association in its
	 * parent's table, or the named system column (the sub type name column).
	 */
	@Override
	public String getTargetColumnName(MetaTarget target) {
		if (target.getPrimitive() != null) {
			return getPrimitiveColumnName(target.getPrimitive());
		}
		if (target.getAssociation() != null) {
			return columnName(target.getMetaObject().getName(), target.getAssociation().getName());
		}
		if ("submetaobjectname".equalsIgnoreCase(target.getPath())) {
			return getSubMetaObjectColumnName();
		}
		return columnName(target.getMetaObject().getName(), target.getPath());
	}

	public String makeUnique(String name) {
		return buildName(name, 1);
	}

	public String tableName(String entityName) {
		return buildName(entityName, 1);
	}

	public String columnName(String entityName, String attributeName) {
		return buildName(attributeName, 1);
	}

	@Override
	public String getColumnName(String entityName, String attributeName) {
		return columnName(entityName, attributeName);
	}

	public String getColumnName(String attributeName) {
		return buildName(attributeName, 1);
	}

	public String getIdColumnName() {
		return "id";
	}

	@Override
	public String getSubMetaObjectColumnName() {
		return "submetaobjectname";
	}

	/**
	 * The column of a system member ("createdDate", "System.owner") of an entity table.
	 */
	public String getSystemColumnName(String memberName) {
		return buildName(memberName, 1);
	}

	/**
	 * The key under which the sequence name of an attribute column is kept.
	 */
	protected String getAttributeColumn(String entityName, String attributeName) {
		return tableName(entityName) + '.' + columnName(entityName, attributeName);
	}

	/**
	 * The sequence of an auto-number column; the name is made once, within the length limit, and
	 * kept, so two columns never share a sequence.
	 */
	public String sequenceName(String tableName, String columnName) {
		String key = tableName + '.' + columnName;
		String result = generatedNames.get(key);
		if (result == null) {
			synchronized (generatedNames) {
				result = generatedNames.get(key);
				if (result == null) {
					String base = tableName + '_' + columnName;
					int limit = getMaxNameLength() - getSequenceSuffix().length();
					int version = 1;
					do {
						result = abbreviateIdentifier(base, limit, version++) + getSequenceSuffix();
					} while (generatedNames.containsValue(result));
					generatedNames.put(key, result);
				}
			}
		}
		return result;
	}

	public String getSequenceName(String tableName, String columnName) {
		return sequenceName(tableName, columnName);
	}
}
