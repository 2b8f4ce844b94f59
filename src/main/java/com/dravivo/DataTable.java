/*
 * Holds rows that share one DataTableSchema, reachable by global position and, when the schema has
 * a primary key column, by key value. With a ProgressListener source set, rows arrive in pages.
 * Iteration calls fetchPage, which makes a fresh overflow list and key map the target of addRow
 * before asking the source for more. advancePage then swaps that page in and shifts rowOffset, so
 * row indices keep counting across pages. Tables can also be chained through previous and next
 * links, merged, and converted so key columns hold identifiers from the core, and rendered as text
 * or XML.
 */
package com.dravivo;

import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.core.component.ICore;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataRow;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataTable;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataTableSchema;
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.apache.commons.lang3.SystemUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Default implementation of IDataTable.
 */
public class DataTable implements IDataTable 
{
	/**
	 * When true, appendRow and merge reject rows or tables whose schema differs; when false,
	 * incoming rows are rebound to this table's schema instead.
	 */
	private boolean validateSchema = true;
	
	/** The rows inside this data table */
	protected ArrayList<DataRowImpl> rows = new ArrayList<DataRowImpl>();
	
	/**
	 * Page being filled by fetchPage while rows still holds the current page; null when no page is
	 * pending.
	 */
	private ArrayList<DataRowImpl> overflowRows;
	/**
	 * List that addRow appends to; it is rows except while fetchPage fills overflowRows, and
	 * advancePage points it back at the new rows.
	 */
	private ArrayList<DataRowImpl> activeRows = rows;
	
	/** The rows inside the data table, indexed by primary key, if available */
	private Map<? super Object, DataRowImpl> rowsByKey = new HashMap<Object, DataRowImpl>();
	/**
	 * Key index of the pending page, paired with overflowRows; findRow falls back to it.
	 */
	private Map<? super Object, DataRowImpl> overflowRowsByKey;
	/**
	 * Key map that addRow writes to, always switched together with activeRows.
	 */
	private Map<? super Object, DataRowImpl> activeRowsByKey = rowsByKey;
	
	/** The data table holds a reference to the first inside the linked list (if any). This can be used to iterate over the linked results. */
	private DataTable previousTable = null;
	
	private DataTable nextTable = null;	
	
	/** The data table schema associated with this data table */
	private final DataTableSchema schema;
	
	/** The name of the table */
	private String tableName;
	
	/**
	 * Read-only List facade created on the first getRows call and reused afterwards.
	 */
	private List<DataRowImpl> rowsView;
	
	/** The description for the data table */
	private String description = ""; 
	
	/** Indicates if all data is fetched in this result (true) or if it has to be fetched with more Data results  (false) */
	private boolean complete;
	
	private CrudOperation operation;
	
	/**
	 * Only used for display: toIndentedString prints it when it is greater than zero.
	 */
	private long totalRowCount;
	
	private boolean fetched;
	
	/**
	 * Counts every row appended or merged across all pages and is the next row index to hand out;
	 * getRowCount returns it, not rows.size().
	 */
	private int rowCount;

	/**
	 * Global index of the first element of rows; advancePage adds the size of each page it
	 * replaces.
	 */
	private int rowOffset;

	/**
	 * Paging listener; while non-null more rows may still be fetched, and it is set to null after
	 * onFinish so paging stops.
	 */
	private ProgressListener source;

	/**
	 * fetchPage passes it to onProgress and treats a page with fewer rows as the last one.
	 */
	private int pageSize;

	/**
	 * When true, the paging iterator nulls each row slot once it has moved past it.
	 */
	boolean autoRowClean;
	
	/** Contructor 
	 * @param schema The schema to associate with the given data table  */
	public DataTable(DataTableSchema schema, CrudOperation operation)
	{
		this.schema = schema;
		this.operation = operation;
	}
	
	public DataTableSchema getDataTableSchema()
	{
		return schema;
	}
	
	public DataRowImpl newDataRow()
	{
		return new DataRowImpl(schema, this);
	}
	
	public void addRow(IDataRow row)
	{
		// appendRow needs the concrete class to reset its tableSchema field and to set its row
		// index.
		if (! (row instanceof DataRowImpl))
			throw new ConnectionBusRuntimeException("Only instances of DataRow can be added to DataTable, not another implementation of IDataRow.");
		// Appending through activeRows lets rows added while a page is being fetched land in the
		// overflow page.
		appendRow(activeRows, activeRowsByKey, (DataRowImpl) row);
	}

	/**
	 * Takes the target list and map as arguments so the caller decides which page receives the
	 * row.
	 */
	private void appendRow(List<DataRowImpl> rows, Map<? super Object, DataRowImpl> rowsByKey, DataRowImpl row) {
		if (row == null)
			throw new IllegalArgumentException("Given DataRow shouldn't be null.");
		
		DataTableSchema tableSchema = row.getTableSchema(); 
		
		if (validateSchema)
		{
			// The check is by identity, so a separate schema instance that is equal is still
			// rejected.
			if (tableSchema != schema)
				throw new ConnectionBusRuntimeException("DataTableSchema of the given row has to be the same DataTableSchema used for this data table"); 
		}
		else
		{
			row.tableSchema = this.schema;
		}

		rows.add(row);
		// The index is taken before the key is stored, so rows without a key still get a position;
		// after 3 rows the next gets index 3 and rowCount becomes 4.
		row.setRowIndex(rowCount ++);
		if (schema.getPrimaryKeyColumn() != null)
		{
			Object primaryKeyValue = row.getPrimaryKeyValue();
			// Rows with a null key stay reachable by position only.
			if (primaryKeyValue != null)
				rowsByKey.put(primaryKeyValue, row);
		}
	}

	/**
	 * Joins the underlying data of both tables, non-existing keys (identified by primary key if possible) are taken from the given data table
	 *   
	 * @param other the data table to merge 
	 */
	public void merge(DataTable other)
	{
		if (other == null)
			throw new IllegalArgumentException("Given data table shouldn't be null.");

		// Reads the other table's current page directly; the row objects themselves are added here
		// and receive new row indices from this table.
		List<DataRowImpl> otherRows = other.rows;
		Map<? super Object, DataRowImpl> otherRowsByKey = other.rowsByKey;
		
		if (validateSchema) 
		{
			// Unlike appendRow, schemas are compared with equals here, so a separate but equal
			// schema passes.
			if (!other.getDataTableSchema().equals(this.getDataTableSchema()))
				throw new ConnectionBusRuntimeException("DataTableSchema of the given data table has to be the same DataTableSchema used for this data table");
	
			// We assume both structures are equal, therefore we may use the same row.
			if (schema.getPrimaryKeyColumn() != null)
			{
				
				// merge per key
				for(Map.Entry<? super Object, DataRowImpl> entry : otherRowsByKey.entrySet())
				{
					// Keys already present here win, so the other table's row is skipped; rows of
					// the other table with a null key never entered its key map and are not
					// merged.
					if (!rowsByKey.containsKey(entry.getKey()))
					{
						DataRowImpl row = entry.getValue();
						row.setRowIndex(rowCount ++);
						rows.add(row);
						rowsByKey.put(entry.getKey(), row);
					}
				}
			}
			else
			{
				// merge all
				for(DataRowImpl dataRow : otherRows)
				{
					// Indices continue from this table's rowCount; with 5 rows here and 2
					// incoming, the incoming rows become 5 and 6.
					dataRow.setRowIndex(rowCount ++);
				}
				rows.addAll(otherRows);
				rowsByKey.putAll(otherRowsByKey);
			}
		}
		else
		{
			DataTableSchema tableSchema = schema;
			if (schema.getPrimaryKeyColumn() != null)
			{
				// merge per key
				for(Map.Entry<? super Object, DataRowImpl> entry : otherRowsByKey.entrySet())
				{
					if (!rowsByKey.containsKey(entry.getKey()))
					{
						DataRowImpl row = entry.getValue();
						// Without validation each merged row is rebound to this table's schema
						// before it is added.
						row.tableSchema = tableSchema;
						row.setRowIndex(rowCount ++);
						rows.add(row);
						rowsByKey.put(entry.getKey(), row);
					}
				}
			}
			else
			{
				// merge all
				for(DataRowImpl dataRow : otherRows)
				{
					dataRow.tableSchema = tableSchema;
					dataRow.setRowIndex(rowCount ++);
				}
				rows.addAll(otherRows);
				rowsByKey.putAll(otherRowsByKey);
			}
		}
	}

	public DataRowImpl findRow(Object key)
	{
		// Looks in the current page first, then in the pending page if one is being filled.
		DataRowImpl row = rowsByKey.get(key);

		if (row == null && overflowRowsByKey != null)
		{
			row = overflowRowsByKey.get(key);
		}

		return row;
	}
	
	/** Returns the number of rows inside this set */
	public int getRowCount()
	{
		return rowCount;
	}

	DataRowImpl rowAt(int index)
	{
		// Turns the global index into a position in the current page; after two pages of 50 rows
		// rowOffset is 100, so index 120 maps to position 20.
		int localIndex = index - rowOffset;

		// Positions past the end of the current page fall through to the pending overflow page.
		if (localIndex >= rows.size() && localIndex != 0 && overflowRows != null)
			return overflowRows.get(localIndex - rows.size());

		return rows.get(localIndex);
	}
	
	/** Returns the list with the data rows */
	public List<DataRowImpl> getRows()
	{
		if (rowsView == null)
		{
			rowsView = new List<DataRowImpl>() {

				@Override
				public boolean add(DataRowImpl o) {
					return addRow(o);
				}

				private boolean addRow(DataRowImpl o) {
					throw new UnsupportedOperationException();
				}

				@Override
				public void add(int index, DataRowImpl element) {
					insertRow(index, element);
				}

				private void insertRow(int index, DataRowImpl element) {
					throw new UnsupportedOperationException();
				}

				@Override
				public boolean addAll(Collection<? extends DataRowImpl> c) {
					throw new UnsupportedOperationException();
				}

				@Override
				public boolean addAll(int index, Collection<? extends DataRowImpl> c) {
					throw new UnsupportedOperationException();
				}

				@Override
				public void clear() {
					// Clearing is allowed only without a paging source, when the lists hold every
					// row; rowCount is reset so size and getRowCount report zero.
					if (source == null)
					{
						rows.clear();
						rowsByKey.clear();
						rowCount = 0;
					}
					else
						throw new UnsupportedOperationException();
				}

				@Override
				public boolean contains(Object o) {
					if (source == null)
						return rows.contains(o);
					else
						throw new UnsupportedOperationException();
				}

				@Override
				public boolean containsAll(Collection<?> c) {
					if (source == null)
						return rows.containsAll(c);
					else
						throw new UnsupportedOperationException();
				}

				@Override
				public DataRowImpl get(int index) {
					// Goes through rowAt, so indices are global across pages and may reach the
					// overflow page.
					return rowAt(index);
				}

				@Override
				public int indexOf(Object o) {
					if (source == null)
						return rows.indexOf(o);
					else
						throw new UnsupportedOperationException();
				}

				@Override
				public boolean isEmpty() {
					// Based on rowCount, which includes rows of earlier pages.
					return getRowCount() == 0;
				}

				@Override
				public Iterator<DataRowImpl> iterator() {
					// Wraps the table's own iterator, so iterating this view also pages through
					// the source.
					return new Iterator<DataRowImpl>() {
						
						Iterator<IDataRow> rowIterator = DataTable.this.iterator();

						@Override
						public boolean hasNext() {
							return rowIterator.hasNext();
						}

						@Override
						public DataRowImpl next() {
							return (DataRowImpl) rowIterator.next();
						}

						@Override
						public void remove() {
							rowIterator.remove();
						}
					};
				}

				@Override
				public int lastIndexOf(Object o) {
					if (source == null)
						return rows.lastIndexOf(o);
					else
						throw new UnsupportedOperationException();
				}

				@Override
				public ListIterator<DataRowImpl> listIterator() {
					return listIterator(0);
				}

				@Override
				public ListIterator<DataRowImpl> listIterator(int index) {
					if (source == null) {
						// Positions here are within the current rows list only, and the returned
						// iterator refuses changes.
						return new ReadOnlyListIterator<DataRowImpl>(rows, index);
					}
					else
						throw new UnsupportedOperationException();
				}

				@Override
				public boolean remove(Object o) {
					throw new UnsupportedOperationException();
				}

				@Override
				public DataRowImpl remove(int index) {
					throw new UnsupportedOperationException();
				}

				@Override
				public boolean removeAll(Collection<?> c) {
					throw new UnsupportedOperationException();
				}

				@Override
				public boolean retainAll(Collection<?> c) {
					throw new UnsupportedOperationException();
				}

				@Override
				public DataRowImpl set(int index, DataRowImpl element) {
					throw new UnsupportedOperationException();
				}

				@Override
				public int size() {
					return getRowCount();
				}

				@Override
				public List<DataRowImpl> subList(int fromIndex, int toIndex) {
					if (source == null)
						return rows.subList(fromIndex, toIndex);
					else
						throw new UnsupportedOperationException();
				}

				@Override
				public Object[] toArray() {
					if (source == null)
						return rows.toArray();
					else
						throw new UnsupportedOperationException();
				}

				@Override
				public <T> T[] toArray(T[] a) {
					if (source == null)
						return rows.toArray(a);
					else
						throw new UnsupportedOperationException();
				}
			
			};
		}
		
		return rowsView;
	}

	/** Sets the previous table */
	public void setPreviousTable(DataTable table)
	{
		previousTable = table;
	}

	/** Returns the previous table */
	public DataTable getPreviousTable()
	{
		return previousTable;
	}

	/** Sets the next table */
	public void setNextTable(DataTable table)
	{
		nextTable = table;
	} 

	/** Returns the next table */
	public DataTable getNextTable()
	{
		return nextTable;
	}
	
	/** Sets the description for this data table */
	public void setDescription(String description)
	{
		this.description = description;
	}

	/** Returns the description for this data table */
	public String getDescription()
	{
		return description;
	}
	
	/**
	 * Replaces numeric values in each primary key column of the current page with identifiers from
	 * the core, then rebuilds the key map from them.
	 */
	public void convertPrimaryKeys(ICore core)
	{
		ColumnSchema primaryKeyColumn = schema.getPrimaryKeyColumn();
		
		if (primaryKeyColumn != null)
		{
			HashMap<Object, DataRowImpl> newKeys = new HashMap<Object, DataRowImpl>();
			
			List<ColumnSchema> columns = getDataTableSchema().getColumnSchemas();
			for(ColumnSchema column : columns)
			{
				if (!column.isPrimaryKey()) continue;
	
				int columnIndex = column.getIndex();
	
				for(DataRowImpl dataRow : rows)
				{
					IDravivoIdentifier id = null;

					Object o = dataRow.getValue(null, columnIndex);

					if (o instanceof Number)
					{
						// need to convert the id
				        id = core.createDravivoIdentifier(((Number)o).longValue());
				        dataRow.setValueAt(columnIndex, id);
					}
					else if (o instanceof IDravivoIdentifier)
					{
						id = (IDravivoIdentifier) o;
					}
					else if (o != null)
						throw new ConnectionBusRuntimeException("Converting data store id's to GUID's failed. Value is of unknown type: " + o);

					// Only the schema's primary key column feeds the new map, keyed by the
					// identifier's long value, so later findRow calls must pass that long.
					if (id != null && primaryKeyColumn.getIndex() == column.getIndex())
						newKeys.put(id.toLong(), dataRow);
				}
			}
			
			// Keeps addRow writing to the new map when it pointed at the old one; a pending
			// overflow map is left as it is.
			if (activeRowsByKey == rowsByKey)
				activeRowsByKey = newKeys;
			rowsByKey = newKeys;
		}
	}
	
	/**
	 * Converts numeric values to identifiers in the owner and changed-by system columns and in
	 * foreign key columns that have associations.
	 */
	public void convertSystemColumns(ICore core)
	{
		List<ColumnSchema> columns = getDataTableSchema().getColumnSchemas();
		
		for(ColumnSchema column : columns)
		{
			if ("System.owner".equals(column.getName()))
			{
				convertIdentifierColumn(core, column);
			}
			else if ("System.changedBy".equals(column.getName()))
			{
				convertIdentifierColumn(core, column);
			}
			else if (column.isForeignKey() && column.getAssociations() != null)
			{
				convertIdentifierColumn(core, column);
			}
		}
	}

	/**
	 * Only Number values in the current page are replaced; nulls and values of other types are
	 * left as they are.
	 */
	private void convertIdentifierColumn(ICore core, ColumnSchema column)
	{
		boolean jobDone = false;
		
		for(DataRowImpl row : rows)
		{
			Object o = row.getValue(null, column);
			
			if (o != null)
			{
				if (o instanceof Number)
				{
					if (!jobDone)
						jobDone = true;
					
					row.setColumnValue(column, core.createDravivoIdentifier(((Number)o).longValue()));
				}
			}
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		return this.toIndentedString(0);
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		
		// Neighbour tables use identity hashes, matching the identity comparison in equals and
		// avoiding a walk along the chain.
		result = prime * result + ((nextTable == null) ? 0 : System.identityHashCode(nextTable));
		result = prime * result + ((description == null) ? 0 : description.hashCode());
		result = prime * result + ((previousTable == null) ? 0 : System.identityHashCode(previousTable));
		result = prime * result + ((rows == null) ? 0 : rows.hashCode());
		result = prime * result + ((rowsByKey == null) ? 0 : rowsByKey.hashCode());
		result = prime * result + ((schema == null) ? 0 : schema.hashCode());
		result = prime * result + ((tableName == null) ? 0 : tableName.hashCode());
		
		return result;
	}

	@Override
	public boolean equals(Object objParam) {
		if (this == objParam)
			return true;
		if (objParam == null)
			return false;
		if (getClass() != objParam.getClass())
			return false;
		DataTable other = (DataTable) objParam;
		// The neighbour tables are compared by identity, so equality does not walk the linked
		// chain.
		if (nextTable == null) {
			if (other.nextTable != null)
				return false;
		}
		else if (nextTable != other.nextTable)
			return false;
		if (description == null) {
			if (other.description != null)
				return false;
		}
		else if (!description.equals(other.description))
			return false;
		if (previousTable == null) {
			if (other.previousTable != null)
				return false;
		}
		else if (previousTable != other.previousTable)
			return false;
		if (rows == null) {
			if (other.rows != null)
				return false;
		}
		else if (!rows.equals(other.rows))
			return false;
		if (rowsByKey == null) {
			if (other.rowsByKey != null)
				return false;
		}
		else if (!rowsByKey.equals(other.rowsByKey))
			return false;
		if (schema == null) {
			if (other.schema != null)
				return false;
		}
		else if (!schema.equals(other.schema))
			return false;
		if (tableName == null) {
			if (other.tableName != null)
				return false;
		}
		else if (!tableName.equals(other.tableName))
			return false;
		return true;
	}

	public String toIndentedString(int indentLevel) {
		StringBuilder strBuilder = new StringBuilder();

		strBuilder.append("Data table ").append(schema.getName());
		// Counts only the current page; the total shown after it comes from totalRowCount.
		strBuilder.append(" (").append(rows.size());
		
		if (getTotalRowCount() > 0)
			strBuilder.append(" from ").append(getTotalRowCount());
		
		strBuilder.append(" row(s))");
		strBuilder.append(SystemUtils.LINE_SEPARATOR);
		appendColumnNames(indentLevel, strBuilder);
		strBuilder.append(SystemUtils.LINE_SEPARATOR);

		int counter = 0;
		for (DataRowImpl row : new ArrayList<DataRowImpl>(rows)) {
			strBuilder.append(SystemUtils.LINE_SEPARATOR);
			strBuilder.append(DataTableSchema.indent(indentLevel));
			strBuilder.append("Row ");
			strBuilder.append(++counter).append(':');
			strBuilder.append(SystemUtils.LINE_SEPARATOR);
			strBuilder.append(row.describe(indentLevel));

			// At most four rows are printed; with 10 rows, rows 1 to 4 appear followed by "6 rows
			// left. Total 10 rows."
			if ((counter == 4)) {
				if (rows.size() > counter) {
					int rowLeft = rows.size();
					rowLeft -= counter;
					strBuilder.append(SystemUtils.LINE_SEPARATOR);
					strBuilder.append(DataTableSchema.indent(indentLevel)).append(rowLeft).append(
							" rows left. Total ").append(rows.size()).append(" rows.");
				}

				break;
			}
		}

		return strBuilder.toString();
	}

	private void appendColumnNames(int indentLevel, StringBuilder strBuilder) {
		strBuilder.append(DataTableSchema.indent(indentLevel));
		strBuilder.append("Column names: ");
		
		int counter = 0;
		
		for(ColumnSchema cSchema : schema.getColumnSchemas())
		{
			strBuilder.append(SystemUtils.LINE_SEPARATOR);
			strBuilder.append(DataTableSchema.indent(indentLevel));
			strBuilder.append(++counter).append(' ').append(cSchema);
		}
	}

	/**
	 * Produces the schema element followed by one element for each row of the current page.
	 */
	public Element toXml(Document document)
	{
		Element dataTable = document.createElement("datatable");

		dataTable.appendChild(schema.toXml(document));
		
		for(DataRowImpl row : rows)
		{
			dataTable.appendChild(row.toXml(document));
		}
		
		return dataTable;
	}

	/*********** Iterable API  ***********/
	@Override
	public Iterator<IDataRow> iterator() {
		
		// With a source the iterator pages through the data; otherwise it walks rows once and
		// refuses remove.
		if (source != null)
		{
			return new Iterator<IDataRow>()
			{
				@SuppressWarnings("synthetic-access")
				ListIterator<DataRowImpl> rowIterator = rows.listIterator();

				boolean returned;

				@Override
				public boolean hasNext()
				{
					// When the current page is used up, hasNext fetches the next page and is true
					// only if that page holds at least one row.
					return rowIterator.hasNext() || fetchMore();
				}

				@Override
				public DataRowImpl next()
				{
					// The slot of the previously returned row is nulled, once a row has been
					// returned from the current page.
					if (autoRowClean && returned)
						rowIterator.set(null);

					// next can fetch a page itself, so callers that skip hasNext still move on;
					// with no further page, rowIterator.next throws NoSuchElementException.
					if (!rowIterator.hasNext())
					{
						fetchNextPage();
					}

					DataRowImpl row = rowIterator.next();
					// Allows set(null) on the following call; fetchNextPage clears the flag
					// because a fresh list iterator has no current element to set.
					returned = true;
					return row;
				}

				private boolean fetchMore()
				{
					return fetchNextPage() && rowIterator.hasNext();
				}

				@SuppressWarnings("synthetic-access")
				private boolean fetchNextPage()
				{
					// On success the iterator restarts on the rows list that advancePage has just
					// swapped in.
					boolean result = advancePage();
					if (result)
					{
						rowIterator = rows.listIterator();
						returned = false;
					}
					return result;
				}

				@Override
				public void remove()
				{
					rowIterator.remove();
				}
			};
		}
		else
		{
			return new Iterator<IDataRow>()
			{
				@SuppressWarnings("synthetic-access")
				Iterator<DataRowImpl> rowIterator = rows.iterator();

				@Override
				public boolean hasNext()
				{
					return rowIterator.hasNext();
				}

				@Override
				public DataRowImpl next()
				{
					return rowIterator.next();
				}

				@Override
				public void remove()
				{
					throw new UnsupportedOperationException();
				}
			};
		}
	}
	
	/**
	 * Makes a fresh overflow list and map active so rows added during onProgress go there, then
	 * asks the source for pageSize rows; returns false if a page is already pending or no source
	 * is set.
	 */
	private boolean fetchPage() {
		// Already fetched a page?
		if (overflowRows != null)
			return false; // YES
		
		// Source set?
		if (source != null) {
			overflowRows = new ArrayList<DataRowImpl>();
			overflowRowsByKey = new HashMap<Object, DataRowImpl>();
			activeRows = overflowRows;
			activeRowsByKey = overflowRowsByKey;
			source.onProgress(pageSize);
			// A page with fewer rows than pageSize is the last one; with pageSize 50 and 30 rows
			// received, onFinish is called and the source is dropped.
			if ((overflowRows == null) || (overflowRows.size() == 0) || overflowRows.size() < pageSize) {
				source.onFinish();
				source = null;
			}
			return true;
		} else
			return false;
	}

	boolean advancePage() {
		boolean advanced = fetchPage();
		
		if (advanced) {
			// The replaced page's size moves the offset, so offset 0 with 50 rows becomes 50; the
			// pending page then becomes current and addRow targets it.
			rowOffset += rows.size();
			rows = overflowRows;
			rowsByKey = overflowRowsByKey;
			overflowRows = null;
			overflowRowsByKey = null;
			activeRows = rows;
			activeRowsByKey = rowsByKey;
		}

		return advanced;
	}

	public final boolean isComplete() {
		return complete;
	}

	public final void setComplete(boolean complete) {
		this.complete = complete;
	}

	public CrudOperation getOperation() {
		return operation;
	}

	public void setOperation(CrudOperation operation) {
		this.operation = operation;
	}
	
	@Override
	public long getTotalRowCount()
	{
		return totalRowCount;
	}
	
	public void setTotalRowCount(long value)
	{
		totalRowCount = value;
	}

	public boolean isFetched() {
		return fetched;
	}

	public void setFetched(boolean fetched) {
		this.fetched = fetched;
	}
	
	public boolean mustAutoRowClean()
	{
		return autoRowClean;
	}
	
	public void setAutoRowClean(boolean value)
	{
		autoRowClean = value;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	
	/**
	 * Ends paging early; calling close twice notifies the source only once because source is
	 * cleared, and later iteration finds no more pages.
	 */
	public void close() {
		if (source != null)
		{
			source.onFinish();
			source = null;
		}
	}

	public ProgressListener getSource() {
		return source;
	}

	public void setSource(ProgressListener source) {
		this.source = source;
	}

	public void setValidateSchema(boolean validateSchema) {
		this.validateSchema = validateSchema;
	}

	
	public IDataRow getRowOnPrimaryKey(Object value) {
		return findRow(value);
	}

	@Override
	public IDataTableSchema getSchema() {
		return getDataTableSchema();
	}

	
	public IDataRow createRow() {
		return newDataRow();
	}

	/**
	 * @return the tableName
	 */
	public final String getTableName() {
		return tableName;
	}

	/**
	 * @param tableName the tableName to set
	 */
	public final void setTableName(String tableName) {
		this.tableName = tableName;
	}
}
