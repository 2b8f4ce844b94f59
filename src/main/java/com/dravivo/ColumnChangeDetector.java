package com.dravivo;

import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive.PrimitiveType;

public class ColumnChangeDetector {

	/**
	 * Compares the stored attribute with the model attribute, flags the needed change in results,
	 * and returns whether anything changed.
	 */
	protected static boolean compareColumns(Attribute storedAttribute, Attribute entityAttribute, ReferencePath results, TableBuilder tableBuilder) {
		boolean relChanged = false;

		if (storedAttribute.getLength() != entityAttribute.getLength()) {
			// A longer Enum column is the one length change that needs no action, since existing
			// values still fit.
			if (!(storedAttribute.getType() == PrimitiveType.Enum && entityAttribute.getType() == PrimitiveType.Enum && entityAttribute.getLength() > storedAttribute.getLength())) {
				results.setLengthChanged(true);
				relChanged = true;
			}
		}

		if (isTypeChanged(storedAttribute, entityAttribute)) {
			relChanged = true;
			PrimitiveType storedType = storedAttribute.getType();
			PrimitiveType entityType = entityAttribute.getType();

			switch (entityType) {
			case AutoNumber:
			case Long:
				switch (storedType) {
				case Integer:
				case Currency:
				case Float:
					results.setTypeChanged(true);
					break;

				case String:
					// A string column shorter than the text form of the new type may hold values
					// that cannot convert, so it is recreated; length 0 counts as unlimited and is
					// converted.
					if (storedAttribute.getLength() != 0 && storedAttribute.getLength() < getStringColumnLength(entityType)) {
						// Need to delete and recreate
						results.setRemoved(true);
						results.setAdded(true);
					} else {
						results.setTypeChanged(true);
					}
					break;
				default:
					// Need to delete and recreate
					results.setRemoved(true);
					results.setAdded(true);
				}
				break;
			case Integer:
				switch (storedType) {
				case Currency:
				case Float:
				case AutoNumber:
				case Long:
					results.setTypeChanged(true);
					break;
				case String:
					if (storedAttribute.getLength() != 0 && storedAttribute.getLength() < getStringColumnLength(entityType)) {
						// Need to delete and recreate
						results.setRemoved(true);
						results.setAdded(true);
					} else {
						results.setTypeChanged(true);
					}
					break;
				case Boolean:
				case DateTime:
				case Enum:
				case Binary:
				case HashString:
				default:
					// Need to delete and recreate
					results.setRemoved(true);
					results.setAdded(true);
				}
				break;
			case Float:
			case Currency:
				switch (storedType) {
				case String:
				case AutoNumber:
				case Long:
					if (storedAttribute.getLength() != 0 && storedAttribute.getLength() < getStringColumnLength(entityType)) {
						// Need to delete and recreate
						results.setRemoved(true);
						results.setAdded(true);
					} else {
						results.setTypeChanged(true);
					}
					break;
				default:
					// Need to delete and recreate
					results.setRemoved(true);
					results.setAdded(true);
				}
				break;
			case String:
			case Enum:
			case Binary:
			case HashString:
			case DateTime:
				// Need to delete and recreate
				results.setRemoved(true);
				results.setAdded(true);
				break;
			case Boolean:
				if (storedType == PrimitiveType.String) {
					if (storedAttribute.getLength() != 0 && storedAttribute.getLength() < getStringColumnLength(entityType)) {
						// Need to delete and recreate
						results.setRemoved(true);
						results.setAdded(true);
					} else {
						results.setTypeChanged(true);
					}
					break;
				} else {
					// Need to delete and recreate
					results.setRemoved(true);
					results.setAdded(true);
				}
				break;
			default:
				throw new ConnectionBusRuntimeException("Unknown primitive type " + entityType);
			}
		}
		// A changed column also brings along every index covering it that exists in both versions.
		if (relChanged) {
			// Also need to copy all indexes for this attribute
			for (EntityIndexSpec index : entityAttribute.getEntity().getIndexes()) {
				EntityIndexSpec storedIndex = storedAttribute.getEntity().getIndex(index.getId());
				if (index.getIndexColumn(entityAttribute.getGuid()) != null) {
					if (storedIndex != null) {
						TableDiff tableChange = results.getTableDiff();
						tableChange.addIndexToDrop(tableBuilder.createIndex(tableChange.getSource(), index));
						tableChange.addIndexToCreate(tableBuilder.createIndex(tableChange.getTarget(), storedIndex));
					}
				}
			}
		}

		return relChanged;
	}

	/**
	 * Need to know whether something is not compatible and needs to be deleted/recreating, or compatible and needs to be converted.
	 * 
	 * @param storedAttribute
	 *            the stored attribute
	 * @param entityAttribute
	 *            the attribute of the entity
	 * @return whether the type changed in a way that needs a conversion or recreation
	 */
	private static boolean isTypeChanged(Attribute storedAttribute, Attribute entityAttribute) {
		PrimitiveType storedType = storedAttribute.getType();
		PrimitiveType entityType = entityAttribute.getType();

		// Pairs below are storage-compatible and count as unchanged, so no conversion or
		// recreation is planned.
		if (storedType == entityType)
			return false;

		// Known special conversions so far
		if (storedType == PrimitiveType.AutoNumber && entityType == PrimitiveType.Long || storedType == PrimitiveType.Long
				&& entityType == PrimitiveType.AutoNumber || storedType == PrimitiveType.Float && entityType == PrimitiveType.Currency
				|| storedType == PrimitiveType.Currency && entityType == PrimitiveType.Float || storedType == PrimitiveType.String
				&& entityType == PrimitiveType.HashString || storedType == PrimitiveType.String && entityType == PrimitiveType.Enum)
			return false;
		else
			return true;
	}

	/**
	 * Characters needed for the text form of each type; 11 for Integer fits its longest value with
	 * sign.
	 */
	private static int getStringColumnLength(PrimitiveType t) {
		switch (t) {
		case Currency:
		case Float:
			return 24;
		case AutoNumber:
		case Long:
			return 20;
		case Boolean:
			return 5;
		case Integer:
			return 11;
		default:
			throw new ConnectionBusRuntimeException("Type " + t + " should not be converted to string column");
		}
	}

}
