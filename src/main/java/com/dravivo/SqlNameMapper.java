/*
 * Maps domain-model names for entities, attributes, associations, indexes and sequences to
 * database identifiers that fit a dialect's length limit. Each mapping is remembered in
 * bidirectional maps, so a model name keeps its database name and no two model names share one.
 * The maps are seeded from an existing DomainModel by loadMappings or filled on demand by
 * mapTableName, mapColumnName, getIndexName and getSequenceName. The find and getColumnName
 * lookups only read them. Dialect subclasses supply type names, the length limit and connection
 * error codes.
 */
package com.dravivo;

import com.google.common.base.Joiner;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.Maps;
import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.systemwideinterfaces.core.meta.IMetaAssociation;
import com.dravivo.systemwideinterfaces.core.meta.IMetaObject;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;
import com.dravivo.util.timezone.TimeZoneUtil;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class SqlNameMapper {
	
	// Maps model elements to database elements
	private final HashBiMap<String, String> tableNames = HashBiMap.create();
	/**
	 * Keyed by entity or association model name; each inner map goes from attribute name to column
	 * name, so column names are unique only within one entity.
	 */
	private final HashMap<String, HashBiMap<String, String>> columnNames = Maps.newHashMap();
	private final HashBiMap<String, String> indexNames = HashBiMap.create();
	/**
	 * Key is table and column name joined by joinNames; the value is the sequence name.
	 */
	protected HashBiMap<String, String> sequenceNames = HashBiMap.create();
	private static final Pattern SEPARATOR_PATTERN = Pattern.compile("[_$\\/.]");
	/**
	 * Template UTC calendar that is never handed out directly; copyCalendar gives callers a clone
	 * because a Calendar holds mutable state.
	 */
	private final Calendar utcCalendar = TimeZoneUtil.getNewUTCCalendar();
	private int majorVersion;
	private int minorVersion;

	/**
	 * Picks the dialect subclass for the database type; any other type throws
	 * ConnectionBusRuntimeException.
	 */
	public static SqlNameMapper create(DatabaseType databaseType) {
		SqlNameMapper mapper;
		switch (databaseType) {
			case POSTGRESQL:
				mapper = new PostgresDialect();
				break;
			case SQLSERVER:
				mapper = new SqlServerTypeMapper();
				break;
			case ORACLE:
				mapper = new OracleDialect();
				break;
			case HSQLDB:
				mapper = new HsqldbDialect();
				break;
			default:
				throw new ConnectionBusRuntimeException("No mapper found for DBMS type '" + databaseType.toString() + "'.");
		}
		return mapper;
	}

	public abstract int getMinimalMajorVersion();

	public abstract int getMinimalMinorVersion();

	public abstract String getPrimitiveTypeName(Column column);

	public abstract String getTypeNameByCode(int typeCode);

	public abstract SqlTypeInfo getRejectedConnectionError();

	public abstract SqlTypeInfo getUnableToConnectError();

	public abstract SqlTypeInfo getDatabaseNotFoundError();

	/**
	 * Maximum identifier length for the dialect; every generated table, column, index and sequence
	 * name is truncated against it.
	 */
	public abstract int getNameLimit();

	/**
	 * Timestamp and Date values are read again with a UTC calendar, so the driver builds them in
	 * UTC and not in the JVM default zone; other values come back as getObject returned them.
	 */
	public Object readValue(ResultSet result, int index) throws SQLException {
		Object value = result.getObject(index);
		if (value instanceof Timestamp)
			value = result.getTimestamp(index, copyCalendar());
		else if (value instanceof Date)
			value = result.getDate(index, copyCalendar());
		return value;
	}

	public String toDbName(String modelName) {
		return toSuffixedDbName(modelName, getNameLimit(), 1);
	}

	public String toDbName(String modelName, int number) {
		return toSuffixedDbName(modelName, getNameLimit(), number);
	}

	/**
	 * A number above 1 is appended after truncating to the limit minus its digits. For example,
	 * limit 10 and number 12 cut the name to 8 characters and end it with 12. Dots become dollar
	 * signs and the result is lower-cased.
	 */
	protected String toSuffixedDbName(String modelName, int limit, int number) {
		String result;
		if (number > 1) {
			String counter = String.valueOf(number);
			result = truncateToLength(modelName, limit - counter.length()).replace('.', '$') + number;
		} else {
			result = truncateToLength(modelName, limit).replace('.', '$');
		}
		return result.toLowerCase(Locale.ENGLISH);
	}

	/**
	 * Returns only an existing mapping, or null if the entity was never mapped; getTableName
	 * creates one instead.
	 */
	public final String findTableName(IMetaObject entity) {
		return getMappedTableName(entity.getName());
	}

	public final String getTableName(IMetaObject entity) {
		return mapTableName(entity.getName());
	}

	public final String getJoinTableName(IMetaAssociation association) {
		return mapTableName(association.getName());
	}

	/**
	 * On the first request this creates a unique table name and stores it; later calls return that
	 * same name.
	 */
	public final String mapTableName(String modelName) {
		String tableName = this.tableNames.get(modelName);
		if (tableName == null) {
			tableName = makeUniqueName(this.tableNames.values(), modelName);
			this.tableNames.put(modelName, tableName);
		}
		return tableName;
	}

	/**
	 * Tries the suffixes 1, 2, 3 and so on until the candidate is not in existing. For example, if
	 * 'order' is taken the next candidate is 'order2'. The caller must store the result to reserve
	 * it.
	 */
	private String makeUniqueName(Set<String> existing, String modelName) {
		int number = 1;
		String name;
		do {
			name = toDbName(modelName, number++);
		} while (existing.contains(name));
		return name;
	}

	/**
	 * A system association is a column on the parent's table, so its table is the parent's; any
	 * other association has its own join table, or null if unmapped.
	 */
	public final String findAssociationTableName(IMetaAssociation association) {
		if (isSystemAssociation(association))
			return findTableName(association.getParent());
		return getMappedTableName(association.getName());
	}

	/**
	 * Only System.owner and System.changedBy count as system associations.
	 */
	public final boolean isSystemAssociation(IMetaAssociation metaAssociation) {
		return ("System.owner".equals(metaAssociation.getName()))
				|| ("System.changedBy".equals(metaAssociation.getName()));
	}

	public final String getMappedTableName(String modelName) {
		return this.tableNames.get(modelName);
	}

	/**
	 * Throws if the entity has no column map, but returns null if the map exists without the
	 * attribute.
	 */
	public final String getColumnName(String entityName, String attributeName) {
		HashBiMap<String, String> map = this.columnNames.get(entityName);
		if (map == null)
			throw new ConnectionBusRuntimeException("Could not find column map for entity '" + entityName + "'");
		return map.get(attributeName);
	}

	public final String getColumnName(IMetaPrimitive metaAttribute) {
		return getColumnName(metaAttribute.getParent().getName(), metaAttribute.getName());
	}

	public final String getAssociationColumnName(IMetaAssociation metaAssociation) {
		return getColumnName(metaAssociation.getParent().getName(), metaAssociation.getName());
	}

	public final String getColumnName(ColumnReference column) {
		return getColumnName(column.getOwner().getName(), column.getName());
	}

	public final String getUniqueColumnName(IMetaPrimitive metaAttribute) {
		return mapColumnName(metaAttribute.getParent().getName(), metaAttribute.getName());
	}

	/**
	 * Creates the entity's column map on first use, then a name unique within that entity for any
	 * attribute not yet mapped.
	 */
	public final String mapColumnName(String entityName, String attributeName) {
		HashBiMap<String, String> map = this.columnNames.get(entityName);
		String columnName;
		if (map != null)
			columnName = map.get(attributeName);
		else {
			columnName = null;
			this.columnNames.put(entityName, map = HashBiMap.create());
		}
		if (columnName == null) {
			columnName = makeUniqueName(map.values(), attributeName);
			map.put(attributeName, columnName);
		}
		return columnName;
	}

	/**
	 * System associations resolve to the parent entity's id column. Other associations keep their
	 * key columns in the map named after the association itself.
	 */
	public final String getForeignKeyColumn(IMetaAssociation metaAssociation) {
		if (isSystemAssociation(metaAssociation)) {
			return getColumnName(metaAssociation.getParent().getName(), "id");
		}
		String name = buildForeignKeyName(metaAssociation.getParent().getName(),
				metaAssociation.getChild().getName());
		return getColumnName(metaAssociation.getName(), name);
	}

	public final String getUniqueForeignKeyColumn(IMetaAssociation metaAssociation) {
		if (isSystemAssociation(metaAssociation)) {
			return mapColumnName(metaAssociation.getParent().getName(), "id");
		}
		String name = buildForeignKeyName(metaAssociation.getParent().getName(),
				metaAssociation.getChild().getName());
		return mapColumnName(metaAssociation.getName(), name);
	}

	/**
	 * For a self-association both ends would get the same name, so the parent side gets 1 and the
	 * inverse side 2. Person to Person gives Personid1 and Personid2; Order to Customer gives
	 * Orderid and Customerid.
	 */
	private String buildForeignKeyName(String sourceName, String targetName) {
		String name = sourceName + "id";
		if (sourceName.equals(targetName)) {
			name = name + "1";
		}
		return name;
	}

	/**
	 * System associations store the child reference in the parent entity's map under the
	 * association name itself.
	 */
	public final String getInverseForeignKeyColumn(IMetaAssociation metaAssociation) {
		if (isSystemAssociation(metaAssociation)) {
			return getColumnName(metaAssociation.getParent().getName(), metaAssociation.getName());
		}
		String name = buildInverseForeignKeyName(metaAssociation.getParent().getName(),
				metaAssociation.getChild().getName());
		return getColumnName(metaAssociation.getName(), name);
	}

	public final String getUniqueInverseForeignKeyColumn(IMetaAssociation metaAssociation) {
		if (isSystemAssociation(metaAssociation)) {
			return mapColumnName(metaAssociation.getParent().getName(), metaAssociation.getName());
		}
		String name = buildInverseForeignKeyName(metaAssociation.getParent().getName(),
				metaAssociation.getChild().getName());
		return mapColumnName(metaAssociation.getName(), name);
	}

	private String buildInverseForeignKeyName(String sourceName, String targetName) {
		String name = targetName + "id";
		if (sourceName.equals(targetName)) {
			name = name + "2";
		}
		return name;
	}

	/**
	 * Read-only lookup, which returns null if no index was registered for this entity and
	 * attribute combination.
	 */
	public String findIndexName(String entityName, String... attributeNames) {
		String key = buildIndexKey(entityName, attributeNames);
		return this.indexNames.get(key);
	}

	/**
	 * If the key is over the limit, only the entity name is used as the base, and different
	 * attribute sets on one entity stay distinct through the suffix. Two overlong keys on Customer
	 * give idx_customer, then idx_customer2.
	 */
	public String getIndexName(String entityName, String... attributeNames) {
		String key = buildIndexKey(entityName, attributeNames);
		String dbname = this.indexNames.get(key);
		if (dbname == null) {
			// The prefix is reserved from the limit because it is prepended after truncation.
			int limit = getNameLimit() - getIndexPrefix().length();
			String input = key.length() > limit ? entityName : key;
			int number = 1;
			do {
				dbname = getIndexPrefix() + toSuffixedDbName(input, limit, number++);
			} while (this.indexNames.containsValue(dbname));
			this.indexNames.put(key, dbname);
		}
		return dbname;
	}

	protected String getIndexPrefix() {
		return "idx_";
	}

	/**
	 * Attribute names are lower-cased but the entity name is not: Order with Name and Date gives
	 * Order_name_date.
	 */
	private String buildIndexKey(String entityName, String... attributeNames) {
		return entityName + '_' + Joiner.on('_').join(attributeNames).toLowerCase(Locale.ENGLISH);
	}

	public String findSequenceName(Attribute attribute) {
		return findSequenceName(attribute.getEntity().getTableName(), attribute.getColumnName());
	}

	public String findSequenceName(String tableName, String columnName) {
		String key = joinNames(tableName, columnName);
		return this.sequenceNames.get(key);
	}

	/**
	 * The suffix is appended after truncation, so it is never cut. Table customer and column id
	 * give customer_id_mxseq.
	 */
	public String getSequenceName(Attribute attribute) {
		String key = joinNames(attribute.getEntity().getTableName(), attribute.getColumnName());
		String dbname = this.sequenceNames.get(key);

		if (dbname == null) {
			int limit = getNameLimit() - getSequenceSuffix().length();
			int number = 1;
			do {
				dbname = toSuffixedDbName(key, limit, number++) + getSequenceSuffix();
			} while (this.sequenceNames.containsValue(dbname));
			this.sequenceNames.put(key, dbname);
		}
		return dbname;
	}

	protected String getSequenceSuffix() {
		return "_mxseq";
	}

	protected String joinNames(String entityTableName, String columnName) {
		return entityTableName + '_' + columnName;
	}

	public String getSubMetaObjectColumnName() {
		return toDbName("submetaobjectname");
	}

	/**
	 * The column of the System.owner association, which every owned entity table holds.
	 */
	public String getOwnerColumnName() {
		// Uses toDbName rather than the column map, so the dot turns into a dollar sign:
		// system$owner when within the limit.
		return toDbName("System.owner");
	}

	/**
	 * Currency and Float share DOUBLE, and AutoNumber and Long share BIGINT; any type not listed
	 * throws.
	 */
	public int getSqlTypeCode(IMetaPrimitive.PrimitiveType mxType) {
		int sqlType;
		switch (mxType) {
			case String:
			case HashString:
			case Enum:
				sqlType = Types.NVARCHAR;
				break;
			case AutoNumber:
			case Long:
				sqlType = Types.BIGINT;
				break;
			case Boolean:
				sqlType = Types.BOOLEAN;
				break;
			case DateTime:
				sqlType = Types.TIMESTAMP;
				break;
			case Currency:
			case Float:
				sqlType = Types.DOUBLE;
				break;
			case Binary:
				sqlType = Types.LONGVARBINARY;
				break;
			case Integer:
				sqlType = Types.INTEGER;
				break;
			default:
				throw new ConnectionBusRuntimeException(
						"Attribute type '" + mxType.name() + "' isn't supported by the connection bus.");
		}
		return sqlType;
	}

	/**
	 * The default gives no vendor-specific explanation; dialects may override it.
	 */
	public String getErrorExplanation(int vendorCode, String sqlState) {
		return null;
	}

	public String truncateName(String modelName) {
		return truncateToLength(modelName, getNameLimit());
	}

	/**
	 * A name within the limit is returned unchanged, dots included; only a longer one is
	 * abbreviated.
	 */
	public static String truncateToLength(String model, int limit) {
		String result;
		if (model.length() > limit) {
			result = abbreviateName(model, limit);
		} else {
			result = model;
		}
		return result;
	}

	/**
	 * For example, Customer.OrderLine with limit 10 leaves 9 characters for text. The shares
	 * 8/17*9≈4.24 and 9/17*9≈4.76 floor to 4 each. The spare character goes to the first segment
	 * in EXACT_LENGTH order, which gives Custo.Orde.
	 */
	private static String abbreviateName(String modelName, int limit) {
		char[] separators = extractSeparators(modelName);
		String[] segments = SEPARATOR_PATTERN.split(modelName);
		// Counts characters left for segment text once separators are kept.
		int availableLength = limit - separators.length;
		int totalLength = modelName.length() - separators.length;
		ArrayList<NameSegment> segs = new ArrayList<NameSegment>();
		int totalNewLength = 0;
		for (int i = 0; i < segments.length; i++) {
			NameSegment newSeg = createSegment(segments[i], availableLength, totalLength, i);
			segs.add(newSeg);
			totalNewLength += newSeg.allowedLength;
		}
		distributeLength(segs, availableLength, totalNewLength);
		return joinSegments(segs, separators);
	}

	private static char[] extractSeparators(String modelName) {
		StringBuilder sb = new StringBuilder();
		Matcher matcher = SEPARATOR_PATTERN.matcher(modelName);
		while (matcher.find()) {
			sb.append(matcher.group());
		}
		return sb.toString().toCharArray();
	}

	/**
	 * Joins the first allowedLength characters of each segment in list order, placing the
	 * separators back between them in their original sequence.
	 */
	private static String joinSegments(ArrayList<NameSegment> segs, char[] separators) {
		StringBuilder result = new StringBuilder();
		int sep = 0;
		for (NameSegment seg : segs) {
			result.append(seg.text.substring(0, seg.allowedLength));
			if (sep < separators.length)
				result.append(separators[sep++]);
		}
		return result.toString();
	}

	/**
	 * Flooring the shares leaves spare characters. In one pass these go out one at a time in
	 * EXACT_LENGTH order, and segments already at full length are skipped.
	 */
	private static void distributeLength(ArrayList<NameSegment> segs, int availableLength, int totalNewLength) {
		if (totalNewLength < availableLength) {
			int freeCount = availableLength - totalNewLength;
			Collections.sort(segs, new SegmentComparator(SegmentOrder.EXACT_LENGTH));
			for (NameSegment seg : segs) {
				if (seg.allowedLength < seg.originalLength) {
					seg.allowedLength++;
					freeCount--;
					if (freeCount == 0)
						break;
				}
			}
			// joinSegments pairs segments with separators by position, so index order must be
			// restored.
			Collections.sort(segs, new SegmentComparator(SegmentOrder.INDEX));
		}
	}

	private static NameSegment createSegment(String text, int availableLength, int totalLength,
			int index) {
		int segLen = text.length();
		// The segment's share of the available characters is proportional to its length. The float
		// keeps the fraction for ordering, while allowedLength floors it.
		float segmentLength = (float) segLen / totalLength * availableLength;
		NameSegment newSeg = new NameSegment();
		newSeg.index = index;
		newSeg.text = text;
		newSeg.idealLength = segmentLength;
		newSeg.originalLength = segLen;
		newSeg.allowedLength = ((int) segmentLength);
		return newSeg;
	}

	protected Calendar copyCalendar() {
		return (Calendar) this.utcCalendar.clone();
	}

	public int getMajorVersion() {
		return this.majorVersion;
	}

	public void setMajorVersion(int majorVersion) {
		this.majorVersion = majorVersion;
	}

	public int getMinorVersion() {
		return this.minorVersion;
	}

	public void setMinorVersion(int minorVersion) {
		this.minorVersion = minorVersion;
	}

	/**
	 * Seeds the maps from an existing DomainModel so that names already in the database are
	 * reused, not generated again. Because the maps are HashBiMaps, putting a database name
	 * already bound to another model name throws IllegalArgumentException.
	 */
	public void loadMappings(DomainModel domainModel) {
		for (Entity entity : domainModel.getEntities()) {
			this.tableNames.put(entity.getName(), entity.getTableName());
			for (Attribute attribute : entity.getAttributes()) {
				putColumnMapping(entity.getName(), attribute.getAttributeName(), attribute.getColumnName());

				if (attribute.isAutoNumber()) {
					String key = joinNames(entity.getTableName(), attribute.getColumnName());
					this.sequenceNames.put(key, attribute.getSequence().getName());
				}
			}
			for (Association association : entity.getParentAssociations()) {
				// An ordinary association gets its own table, both key columns under the built
				// foreign-key names, and an index. A system association is just a column on the
				// entity, keyed by the association name.
				if (!"System.owner".equals(association.getName()) && !"System.changedBy".equals(association.getName())) {
					this.tableNames.put(association.getName(), association.getTableName());
					putColumnMapping(association.getName(),
							buildForeignKeyName(association.getParent().getName(), association.getChild().getName()),
							association.getParentColumnName());
					putColumnMapping(association.getName(), buildInverseForeignKeyName(association.getParent().getName(),
							association.getChild().getName()), association.getChildColumnName());

					// Child comes before parent, so a later findIndexName or getIndexName call
					// must pass names in that order to hit this key.
					String key = buildIndexKey(association.getName(), new String[] { association.getChild().getName(),
							association.getParent().getName() });
					this.indexNames.put(key, association.getIndexName());
				} else {
					putColumnMapping(entity.getName(), association.getName(), association.getChildColumnName());
				}
			}
			for (EntityIndexSpec index : entity.getIndexes()) {
				String[] columnNames = new String[index.getIndexColumns().size()];
				int i = 0;
				for (EntityIndexColumn indexColumn : index.getIndexColumns()) {
					columnNames[(i++)] = indexColumn.getName();
				}
				String key = buildIndexKey(entity.getName(), columnNames);
				this.indexNames.put(key, index.getName());
			}
		}
	}

	/**
	 * Unlike mapColumnName, this stores the given column name as it is, without truncating it or
	 * searching for a unique name.
	 */
	private void putColumnMapping(String entityName, String attributeName, String columnName) {
		HashBiMap<String, String> map = this.columnNames.get(entityName);
		if (map == null)
			this.columnNames.put(entityName, map = HashBiMap.create());
		map.put(attributeName, columnName);
	}
}
