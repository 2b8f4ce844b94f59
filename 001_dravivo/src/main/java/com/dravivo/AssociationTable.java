package com.dravivo;

import com.dravivo.core.component.ICore;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataRow;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataTable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.apache.commons.lang3.SystemUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Rows of one table of a data set: the result of a query, or rows to insert, update or delete
 * (the mode). A result table may be linked to the table it belongs to (its parent, through an
 * association or as the rows of a specialization) and may hold nested association tables. A table
 * with a chunk source reads its further rows while it is iterated.
 */
public class AssociationTable implements IDataTable {
	private final TableDefinition definition;
	private CrudOperation mode;
	private final List<DataRowImpl> rows = new ArrayList<DataRowImpl>();
	private final List<AssociationTable> nestedTables = new ArrayList<AssociationTable>();
	private AssociationTable parentTable;
	private String associationName;
	private boolean subMetaObjectTable;
	private boolean persistent = true;
	private boolean paged;
	private long totalCount = -1;
	private ChunkSource chunkSource;
	private int fetchSize;
	private ICore core;

	public AssociationTable(TableDefinition definition, CrudOperation mode) {
		this.definition = definition;
		this.mode = mode;
	}

	public TableDefinition getDefinition() {
		return definition;
	}

	@Override
	public TableDefinition getSchema() {
		return definition;
	}

	public CrudOperation getMode() {
		return mode;
	}

	public void setMode(CrudOperation mode) {
		this.mode = mode;
	}

	/**
	 * A new empty row of this table's layout; it becomes part of the table through addRow.
	 */
	public DataRowImpl createRow() {
		return new DataRowImpl(definition, this);
	}

	public DataRowImpl newRow() {
		return createRow();
	}

	public void addRow(DataRowImpl row) {
		row.table = this;
		row.setIndex(rows.size());
		rows.add(row);
	}

	/**
	 * Appends the rows of another table of the same layout.
	 */
	public void merge(AssociationTable other) {
		other.fetchAll();
		for (DataRowImpl row : new ArrayList<DataRowImpl>(other.rows)) {
			addRow(row);
		}
		if (totalCount >= 0 && other.totalCount >= 0) {
			totalCount += other.totalCount;
		}
		nestedTables.addAll(other.nestedTables);
	}

	@Override
	public int getRowCount() {
		return rows.size();
	}

	/**
	 * The number of rows the query matched (set for paged requests); otherwise the rows held.
	 */
	@Override
	public long getTotalRowCount() {
		return totalCount >= 0 ? totalCount : rows.size();
	}

	public void setTotalCount(long totalCount) {
		this.totalCount = totalCount;
	}

	/**
	 * The rows read so far; further chunks are read by iterating the table.
	 */
	@Override
	public List<DataRowImpl> getRows() {
		return Collections.unmodifiableList(rows);
	}

	/**
	 * Iterates all rows; when the loaded rows run out and a chunk source is set, the next chunk is
	 * read, until a chunk brings no rows.
	 */
	@Override
	public Iterator<IDataRow> iterator() {
		return new Iterator<IDataRow>() {
			private int next;

			@Override
			public boolean hasNext() {
				if (next < rows.size()) {
					return true;
				}
				return fetchNextChunk() && next < rows.size();
			}

			@Override
			public IDataRow next() {
				if (!hasNext()) {
					throw new NoSuchElementException();
				}
				return rows.get(next++);
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException();
			}
		};
	}

	private boolean fetchNextChunk() {
		if (chunkSource == null || fetchSize <= 0) {
			return false;
		}
		int before = rows.size();
		chunkSource.fetchChunk(fetchSize);
		// A short chunk is the last one.
		if (rows.size() - before < fetchSize) {
			ChunkSource source = chunkSource;
			chunkSource = null;
			source.finish();
		}
		return rows.size() > before;
	}

	private void fetchAll() {
		while (fetchNextChunk()) {
			// reads until the source is exhausted
		}
	}

	public void setChunkSource(ChunkSource chunkSource) {
		this.chunkSource = chunkSource;
	}

	public void setFetchSize(int fetchSize) {
		this.fetchSize = fetchSize;
	}

	/**
	 * A paged table still reads from an open statement (a binary stream of its last row).
	 */
	public boolean isPaged() {
		return paged;
	}

	public void setPaged(boolean paged) {
		this.paged = paged;
	}

	public boolean isPersistent() {
		return persistent;
	}

	public void setPersistent(boolean persistent) {
		this.persistent = persistent;
	}

	public AssociationTable getParentTable() {
		return parentTable;
	}

	public void setParentTable(AssociationTable parentTable) {
		this.parentTable = parentTable;
	}

	public AssociationTable getParent() {
		return getParentTable();
	}

	public void setParent(AssociationTable parent) {
		setParentTable(parent);
	}

	public String getAssociationName() {
		return associationName;
	}

	public void setAssociationName(String associationName) {
		this.associationName = associationName;
	}

	public boolean isSubMetaObjectTable() {
		return subMetaObjectTable;
	}

	public void setSubMetaObjectTable(boolean subMetaObjectTable) {
		this.subMetaObjectTable = subMetaObjectTable;
	}

	/**
	 * Nests the table of the objects a link table (association rows with parent and child ids)
	 * leads to.
	 */
	public void addNestedTable(AssociationTable table) {
		nestedTables.add(table);
	}

	/**
	 * For a link table, the table of the associated objects; otherwise null.
	 */
	public AssociationTable getAssociatedTable() {
		return nestedTables.isEmpty() ? null : nestedTables.get(0);
	}

	/**
	 * The row whose primary key holds the given value, or null.
	 */
	public DataRowImpl findRow(Object key) {
		if (key == null) {
			return null;
		}
		fetchAll();
		DataColumn keyColumn = definition.getPrimaryKeyColumn();
		if (keyColumn == null) {
			return null;
		}
		for (DataRowImpl row : rows) {
			if (key.equals(row.getValue(null, keyColumn.getIndex()))) {
				return row;
			}
		}
		return null;
	}

	/**
	 * Keeps the core that the rows of this table belong to.
	 */
	public void bindCore(ICore core) {
		this.core = core;
	}

	/**
	 * Binds the core to the nested tables as well.
	 */
	public void resolveCore(ICore core) {
		for (AssociationTable nested : nestedTables) {
			nested.bindCore(core);
			nested.resolveCore(core);
		}
	}

	public ICore getCore() {
		return core;
	}

	public List<AssociationTable> getNestedTables() {
		return nestedTables;
	}

	@Override
	public String toString() {
		return toDisplayString(0);
	}

	public String toDisplayString(int indentLevel) {
		StringBuilder s = new StringBuilder();
		s.append(TableDefinition.indent(indentLevel)).append("Table ").append(definition.getName());
		if (associationName != null) {
			s.append(" (").append(associationName).append(')');
		}
		s.append(", ").append(rows.size()).append(" rows");
		for (DataRowImpl row : rows) {
			s.append(SystemUtils.LINE_SEPARATOR);
			s.append(TableDefinition.indent(indentLevel)).append("Row ").append(row.getIndex()).append(':');
			s.append(SystemUtils.LINE_SEPARATOR).append(row.toDisplayString(indentLevel + 1));
		}
		return s.toString();
	}

	public Element toXml(Document doc) {
		Element tableElement = doc.createElement("datatable");
		tableElement.setAttribute("name", definition.getName());
		for (DataRowImpl row : rows) {
			tableElement.appendChild(row.toXml(doc));
		}
		return tableElement;
	}
}
