/*
 * buildChanges walks every object and asks for its changed members, and classifyMembers sorts them
 * into two buckets. The first bucket holds primitives plus the System.changedBy and System.owner
 * references, grouped by the meta object that declares them. The second holds every other
 * association, keyed by the association. Each group in the first bucket becomes a single-row table
 * through buildUpdateChange, and each association becomes delete and create tables through
 * buildAssociationChanges. For each object the update tables come first and its link tables
 * follow, all appended to one DataSetImpl.
 */
package com.dravivo;

import com.dravivo.connectionbus.ConnectionBusException;
import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.core.component.ICore;
import com.dravivo.core.objectmanagement.member.DravivoBinary;
import com.dravivo.core.objectmanagement.member.DravivoObjectReference;
import com.dravivo.core.objectmanagement.member.DravivoObjectReferenceSet;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.IDravivoObjectMember;
import com.dravivo.systemwideinterfaces.core.meta.IMetaAssociation;
import com.dravivo.systemwideinterfaces.core.meta.IMetaObject;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;

import java.io.InputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.collections.map.MultiValueMap;
import org.apache.commons.lang3.StringUtils;

/**
 * Turns the changed members of a set of Dravivo objects into DataTables for the connection bus: one
 * UPDATE table per owning meta object for plain members, plus DELETE and CREATE tables for
 * association links.
 */
public class DravivoObjectChangeBuilder {

	private final IMetaObject metaObject;
	private final Collection<IDravivoObject> dravivoObjects;
	private final ConnectionBus connectionBus;
	private final IContext context;
	private final ICore core;

	/**
	 * The ICore comes from the connection bus's component and is used to resolve association ends.
	 */
	public DravivoObjectChangeBuilder(IContext context, IMetaObject metaObject, Collection<IDravivoObject> dravivoObjects, ConnectionBus connectionBus) {
		this.metaObject = metaObject;
		this.dravivoObjects = dravivoObjects;
		this.connectionBus = connectionBus;
		core = connectionBus.getComponent().core();
		this.context = context;
	}

	/**
	 * Example: an object with one changed string attribute and one changed reference yields one
	 * UPDATE table followed by up to three link tables. An object with no changed members adds
	 * nothing.
	 */
	public DataSetImpl buildChanges() throws ConnectionBusException {
		final SqlNameMapper nameAdapter = connectionBus.getDataStore().getNameMapper();
		final DataSetImpl queryResult = new DataSetImpl();

		for (final IDravivoObject dravivoObject : this.dravivoObjects) {
			final List<? extends IDravivoObjectMember<?>> changedMembers = dravivoObject.getChangedMembers(context);
			final MemberBuckets memberBuckets = classifyMembers(this.metaObject, changedMembers);
			final Set<Entry<IMetaObject, Collection<MemberEntry>>> primitiveEntries = memberBuckets.getPrimitiveEntries();
			// Null means the bucket never received a member, because MemberBuckets creates its
			// maps lazily.
			if (primitiveEntries != null) {
				for (final Entry<IMetaObject, Collection<MemberEntry>> entry : primitiveEntries) {
					final IMetaObject object = entry.getKey();
					queryResult.addTables(buildUpdateChange(dravivoObject, object, entry.getValue(), nameAdapter));
				}
			}

			final Set<Entry<IMetaAssociation, IDravivoObjectMember<?>>> parentEntries = memberBuckets.getParentEntries();
			if (parentEntries != null) {

				for (final Entry<IMetaAssociation, IDravivoObjectMember<?>> entry : parentEntries) {
					final DataTable[] linkTables = buildAssociationChanges(this.metaObject, dravivoObject, entry.getKey(), entry.getValue(), nameAdapter);
					// Empty arrays are skipped, and buildAssociationChanges has already dropped
					// any table without rows.
					if (linkTables.length > 0) {
						queryResult.addTables(linkTables);
					}
				}
			}
		}
		return queryResult;
	}

	@SuppressWarnings("deprecation")
	private DataTable[] buildAssociationChanges(IMetaObject metaObject, IDravivoObject dravivoObject, IMetaAssociation association,
			IDravivoObjectMember<?> member, SqlNameMapper nameAdapter) throws ConnectionBusException {
		DataTable parentTable = null;
		DataTable childTable = null;
		// The changed object's id is the source value of every link row written below.
		final long sourceId = dravivoObject.getId().toLong();

		final String joinTableName = nameAdapter.findAssociationTableName(association);

		// The association end provides the source and target column names of the join table and
		// the target meta object. The link schema holds exactly those two columns, source first,
		// which matches the column order used by addPairRow.
		final AssociationEnd associationEnd = new AssociationEnd(core, nameAdapter, association, metaObject);
		final DataTableSchema linkSchema = new DataTableSchema(joinTableName);
		linkSchema.setLocked(true);
		linkSchema.addColumn(associationEnd.getSourceColumn());
		linkSchema.addColumn(associationEnd.getTargetColumn());

		final DataTable linkTable = new DataTable(linkSchema, CrudOperation.CREATE);
		// The create table's description is the target object's table name.
		linkTable.setDescription(nameAdapter.findTableName(associationEnd.getTargetObject()));

		if (member instanceof DravivoObjectReference) {
			// For a single reference, every existing link of the source is deleted by the source
			// column alone, whatever its target, and then the new pair is created.
			parentTable = buildDeleteChange(joinTableName, associationEnd, true);

			// When both sides own the association, links held by the new target are cleared as
			// well. reversed is true when this meta object is also the target meta object, as in a
			// self-association.
			if (IMetaAssociation.AssociationOwner.BOTH.equals(association.getOwner())) {
				final boolean reversed = metaObject.equals(associationEnd.getTargetObject());
				final AssociationEnd targetEnd = new AssociationEnd(core, nameAdapter, association, associationEnd.getTargetObject(), reversed);
				childTable = buildDeleteChange(joinTableName, targetEnd, true);
			}

			final IDravivoIdentifier valueId = (((DravivoObjectReference) member).getValue(context));
			// Example: source 5 referencing 9 gives a delete on source 5, a delete on target 9
			// when the child table exists, and a create row (5, 9).
			if (valueId != null) {
				addLinkRows(parentTable, childTable, linkTable, sourceId, valueId, true);
			} else {
				// A cleared reference still gets a delete row (-1 is ignored because parentOnly is
				// true), so the old link is removed and no new one is created.
				addValueRow(parentTable, sourceId, -1, true);
			}
		} else if (member instanceof DravivoObjectReferenceSet) {
			// Reference sets delete by the exact source and target pair, so links in the set that
			// did not change survive.
			parentTable = buildDeleteChange(joinTableName, associationEnd, false);
			final DravivoObjectReferenceSet refSet = (DravivoObjectReferenceSet) member;

			for (final IDravivoIdentifier id : refSet.getRemovedIds()) {
				addRemovedRow(parentTable, sourceId, id, false);
			}

			// Each added id gets a delete of the same pair and then a create row. Example: source
			// 5 with removed {7} and added {9} gives deletes (5,7) and (5,9) and one create (5,9).
			for (final IDravivoIdentifier id : refSet.getAddedIds()) {
				addLinkRows(parentTable, null, linkTable, sourceId, id, false);
			}
		} else {
			throw new ConnectionBusRuntimeException("Associations of type '" + member.getClass() + "' aren't be supported.");
		}

		final List<DataTable> tables = new ArrayList<DataTable>();
		// Tables are returned in this order: parent deletes, then child deletes, then creates.
		if ((parentTable != null) && (parentTable.getRowCount() > 0)) {
			tables.add(parentTable);
		}
		if ((childTable != null) && (childTable.getRowCount() > 0)) {
			tables.add(childTable);
		}
		if (linkTable.getRowCount() > 0) {
			tables.add(linkTable);
		}
		return tables.toArray(new DataTable[tables.size()]);
	}

	/**
	 * With parentOnly the schema has only the source column, which matches rows written with
	 * parentOnly=true. Otherwise it has source and target, which matches parentOnly=false.
	 */
	private DataTable buildDeleteChange(String tableName, AssociationEnd associationEnd, boolean parentOnly) throws ConnectionBusException {
		final DataTableSchema schema = new DataTableSchema(tableName);
		schema.addColumn(associationEnd.getSourceColumn());

		if (!parentOnly) {
			schema.addColumn(associationEnd.getTargetColumn());
		}
		return new DataTable(schema, CrudOperation.DELETE);
	}

	private void addLinkRows(DataTable parentTable, DataTable childTable, DataTable linkTable, long sourceId, IDravivoIdentifier valueId,
			boolean parentOnly) {
		// The child row is keyed by the target id, and because parentOnly is true whenever a child
		// table exists, its -1 second value is never written.
		final long targetId = valueId.toLong();

		addValueRow(parentTable, sourceId, targetId, parentOnly);

		if (childTable != null) {
			addValueRow(childTable, targetId, -1, parentOnly);
		}

		addPairRow(linkTable, sourceId, targetId);
	}

	private void addRemovedRow(DataTable parentTable, long sourceId, IDravivoIdentifier removedId, boolean parentOnly) {
		final long targetId = removedId.toLong();

		// Removed ids only produce a delete row and never a create row.
		addValueRow(parentTable, sourceId, targetId, parentOnly);
	}

	/**
	 * Column 0 always holds the key. Column 1 is set only when parentOnly is false, so the targetId
	 * argument is ignored for single-column tables.
	 */
	private void addValueRow(DataTable parentTable, long sourceId, long targetId, boolean parentOnly) {
		final DataRowImpl parentRow = parentTable.newDataRow();
		parentTable.addRow(parentRow);
		parentRow.setValueAt(0, sourceId);

		if (!parentOnly) {
			parentRow.setValueAt(1, targetId);
		}
	}

	/**
	 * Both columns are always written, because the link schema always has a source and a target
	 * column.
	 */
	private void addPairRow(DataTable createTable, long sourceId, long targetId) {
		final DataRowImpl row = createTable.newDataRow();
		createTable.addRow(row);
		row.setValueAt(0, sourceId);
		row.setValueAt(1, targetId);
	}

	private DataTable buildUpdateChange(IDravivoObject mxObj, IMetaObject metaObject, Collection<MemberEntry> memberEntries, SqlNameMapper nameAdapter)
			throws ConnectionBusException {
		// This produces one UPDATE table with a single row for the object: its id column first,
		// then one column for each member whose value is used.
		final String tableName = nameAdapter.findTableName(metaObject);
		final DataTableSchema schema = new DataTableSchema(tableName);
		schema.setDescription(metaObject.getName());
		final DataTable updateTable = new DataTable(schema, CrudOperation.UPDATE);

		final DataRowImpl row = updateTable.newDataRow();
		updateTable.addRow(row);

		// The id column name is built from the meta object's name and "id", and only this column
		// is added with the extra true argument.
		final ColumnSchema idColumn = schema.addColumn(nameAdapter.getColumnName(metaObject.getName(), "id"), true);
		row.setColumnValue(idColumn, mxObj.getId().toLong());

		for (final MemberEntry entry : memberEntries) {
			final IDravivoObjectMember<?> member = entry.getMember();
			final IMetaPrimitive primitive = entry.getPrimitive();

			final String columnName;

			// Primitive entries use the attribute's column. System.changedBy and System.owner
			// entries have no primitive, so they use the association's column and store the
			// referenced id as a long.
			if (primitive != null) {
				columnName = nameAdapter.getColumnName(primitive);
			} else {
				columnName = nameAdapter.getAssociationColumnName(entry.getAssociation());
			}

			Object value = member.getValue(context);
			boolean useValue = true;

			// A Date becomes a java.sql.Timestamp with the same millisecond value.
			if (value instanceof Date) {
				value = new Timestamp(((Date) value).getTime());
			} else if (value instanceof HashSet) {
				// Join set values into one string.
				@SuppressWarnings("unchecked")
				final HashSet<String> set = (HashSet<String>) value;
				final String[] array = set.toArray(new String[set.size()]);
				// Example: a set holding a and b becomes "a;b" or "b;a", since HashSet iteration
				// order is not fixed.
				value = StringUtils.join(array, ';');
			} else if (value instanceof IDravivoIdentifier) {
				value = ((IDravivoIdentifier) value).toLong();
			} else if (value instanceof List) {
				// A List value adds no column at all, so that member is left out of the update.
				useValue = false;
			} else if (value instanceof InputStream) {
				// This assumes any InputStream value comes from a DravivoBinary member; other
				// member types would fail the cast.
				final DravivoBinary binary = (DravivoBinary) member;
				// An empty binary keeps the stream returned by getValue above. Only a positive
				// length replaces it with a fresh stream from the member wrapped together with its
				// length.
				if (binary.getLength() > 0) {
					value = new LengthInputStream(binary.getValue(context), binary.getLength());
				}
			}

			if (useValue) {
				final ColumnSchema nameColumn = schema.addColumn(columnName);
				// For association columns the meta primitive set here is null.
				nameColumn.setMetaPrimitive(primitive);
				row.setColumnValue(nameColumn, value);
			}
		}
		return updateTable;
	}

	/**
	 * This throws for a member that is neither an attribute nor a parent association of the meta
	 * object. The Contents binary of a file document is skipped and never reaches a bucket.
	 */
	private MemberBuckets classifyMembers(IMetaObject metaObject, List<? extends IDravivoObjectMember<?>> changedMembers) {
		final MemberBuckets memberBuckets = new MemberBuckets();

		for (final IDravivoObjectMember<?> member : changedMembers) {
			final String memberName = member.getName();
			final IMetaPrimitive metaPrimitive = metaObject.getMetaPrimitive(memberName);

			if (metaPrimitive != null) {
				// filter out contents member of fileDocument
				if (IMetaPrimitive.PrimitiveType.Binary.equals(metaPrimitive.getType()) && metaObject.isFileDocument()) {
					if ("Contents".equals(metaPrimitive.getName())) {
						continue;
					}
				}

				memberBuckets.addPrimitiveMember(metaPrimitive, member);

			} else {
				final IMetaAssociation metaAssociation = metaObject.getMetaAssociationParent(memberName);
				if (metaAssociation == null) {
					throw new ConnectionBusRuntimeException("Object '" + metaObject.getName() + "' doesn't have member '" + memberName + "'.");
				}

				// Only these two associations are written as columns of the update table, and
				// every other association goes to the link tables.
				if (memberName.equals("System.changedBy") || memberName.equals("System.owner")) {
					memberBuckets.addAssociationMember(metaAssociation, member);
				} else {
					memberBuckets.addParentMember(metaAssociation, member);
				}
			}
		}

		return memberBuckets;
	}

	/**
	 * This groups one object's changed members, and each iteration of buildChanges uses a fresh
	 * instance.
	 */
	class MemberBuckets {

		private MultiValueMap primitiveMembers;
		private HashMap<IMetaAssociation, IDravivoObjectMember<?>> parentMembers;

		public MemberBuckets() {}

		public void addPrimitiveMember(IMetaPrimitive metaPrimitive, IDravivoObjectMember<?> member) {
			if (primitiveMembers == null) {
				primitiveMembers = new MultiValueMap();
			}

			final MemberEntry memberEntry = new MemberEntry(metaPrimitive, member);
			// MultiValueMap appends values under the same key, so members declared by the same
			// meta object collect in one list and become one update table.
			primitiveMembers.put(metaPrimitive.getParent(), memberEntry);
		}

		public void addAssociationMember(IMetaAssociation metaAssociation, IDravivoObjectMember<?> member) {
			if (primitiveMembers == null) {
				primitiveMembers = new MultiValueMap();
			}

			final MemberEntry memberEntry = new MemberEntry(metaAssociation, member);
			primitiveMembers.put(metaAssociation.getParent(), memberEntry);
		}

		public void addParentMember(IMetaAssociation metaAssociation, IDravivoObjectMember<?> member) {
			if (parentMembers == null) {
				parentMembers = new HashMap<IMetaAssociation, IDravivoObjectMember<?>>();
			}
			// A second member for the same association replaces the first.
			parentMembers.put(metaAssociation, member);
		}

		@SuppressWarnings("unchecked")
		public Set<Entry<IMetaObject, Collection<MemberEntry>>> getPrimitiveEntries() {
			if (primitiveMembers == null) {
				return null;
			}
			return primitiveMembers.entrySet();
		}

		public Set<Entry<IMetaAssociation, IDravivoObjectMember<?>>> getParentEntries() {
			if (parentMembers == null) {
				return null;
			}
			return parentMembers.entrySet();
		}
	}

	/**
	 * The constructor decides whether primitive or association is set, and exactly one of them is.
	 * buildUpdateChange checks primitive for null to choose the column name.
	 */
	class MemberEntry {

		private IMetaPrimitive primitive;
		private final IDravivoObjectMember<?> member;
		private IMetaAssociation association;

		public MemberEntry(IMetaPrimitive metaPrimitive, IDravivoObjectMember<?> member) {
			this.primitive = metaPrimitive;
			this.member = member;
		}

		public MemberEntry(IMetaAssociation metaAssociation, IDravivoObjectMember<?> member) {
			this.association = metaAssociation;
			this.member = member;
		}

		public final IDravivoObjectMember<?> getMember() {
			return this.member;
		}

		public final IMetaPrimitive getPrimitive() {
			return this.primitive;
		}

		public final IMetaAssociation getAssociation() {
			return this.association;
		}
	}
}
