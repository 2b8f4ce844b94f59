package com.dravivo;

import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive.PrimitiveType;

public class ColumnChangeDetector {

	/**
	 * Compares the stored attribute with the model attribute, flags the needed change in results,
	 * and returns whether anything changed.
	 */
	protected static boolean compareColumns(Attribute table1Attribute, Attribute table2Attribute, ReferencePath results, TableBuilder table2Creator) {
		boolean relChanged = false;

		if (table1Attribute.getLength() != table2Attribute.getLength()) {
			// A longer Enum column is the one length change that needs no action, since existing
			// values still fit.
			if (!(table1Attribute.getType() == PrimitiveType.Enum && table2Attribute.getType() == PrimitiveType.Enum && table2Attribute.getLength() > table1Attribute.getLength())) {
				results.setOwned(true);
				relChanged = true;
			}
		}

		if (isTypeChanged(table1Attribute, table2Attribute)) {
			relChanged = true;
			PrimitiveType storedType = table1Attribute.getType();
			PrimitiveType entityType = table2Attribute.getType();

			switch (entityType) {
			case AutoNumber:
			case Long:
				switch (storedType) {
				case Integer:
				case Currency:
				case Float:
					results.setReverse(true);
					break;

				case String:
					// A string column shorter than the text form of the new type may hold values
					// that cannot convert, so it is recreated; length 0 counts as unlimited and is
					// converted.
					if (table1Attribute.getLength() != 0 && table1Attribute.getLength() < getStringColumnLength(entityType)) {
						// Need to delete and recreate
						results.setDeleteCascade(true);
						results.setRequired(true);
					} else {
						results.setReverse(true);
					}
					break;
				default:
					// Need to delete and recreate
					results.setDeleteCascade(true);
					results.setRequired(true);
				}
				break;
			case Integer:
				switch (storedType) {
				case Currency:
				case Float:
				case AutoNumber:
				case Long:
					results.setReverse(true);
					break;
				case String:
					if (table1Attribute.getLength() != 0 && table1Attribute.getLength() < getStringColumnLength(entityType)) {
						// Need to delete and recreate
						results.setDeleteCascade(true);
						results.setRequired(true);
					} else {
						results.setReverse(true);
					}
					break;
				case Boolean:
				case DateTime:
				case Enum:
				case Binary:
				case HashString:
				default:
					// Need to delete and recreate
					results.setDeleteCascade(true);
					results.setRequired(true);
				}
				break;
			case Float:
			case Currency:
				switch (storedType) {
				case String:
				case AutoNumber:
				case Long:
					if (table1Attribute.getLength() != 0 && table1Attribute.getLength() < getStringColumnLength(entityType)) {
						// Need to delete and recreate
						results.setDeleteCascade(true);
						results.setRequired(true);
					} else {
						results.setReverse(true);
					}
					break;
				default:
					// Need to delete and recreate
					results.setDeleteCascade(true);
					results.setRequired(true);
				}
				break;
			case String:
			case Enum:
			case Binary:
			case HashString:
			case DateTime:
				// Need to delete and recreate
				results.setDeleteCascade(true);
				results.setRequired(true);
				break;
			case Boolean:
				if (storedType == PrimitiveType.String) {
					if (table1Attribute.getLength() != 0 && table1Attribute.getLength() < getStringColumnLength(entityType)) {
						// Need to delete and recreate
						results.setDeleteCascade(true);
						results.setRequired(true);
					} else {
						results.setReverse(true);
					}
					break;
				} else {
					// Need to delete and recreate
					results.setDeleteCascade(true);
					results.setRequired(true);
				}
				break;
			default:
				throw new ConnectionBusRuntimeException("Unknown primitive type " + entityType);
			}
		}
		// A changed column also brings along every index covering it that exists in both versions.
		if (relChanged) {
			// Also need to copy all indexes for this attribute
			for (EntityIndexSpec index : table2Attribute.getEntity().getIndexes()) {
				EntityIndexSpec storedIndex = table1Attribute.getEntity().getIndex(index.getId());
				if (index.getIndexColumn(table2Attribute.getGuid()) != null) {
					if (storedIndex != null) {
						TableDiff assoc = results.getModel();
						assoc.addAttribute(table2Creator.createIndex(assoc.getSource(), index));
						assoc.addReferencedAttribute(table2Creator.createIndex(assoc.getTarget(), storedIndex));
					}
				}
			}
		}

		return relChanged;
	}

	/**
	 * Need to know whether something is not compatible and needs to be deleted/recreating, or compatible and needs to be converted.
	 * 
	 * @param table1Attribute
	 *            the stored attribute
	 * @param table2Attribute
	 *            the attribute of the entity
	 * @return whether the type changed in a way that needs a conversion or recreation
	 */
	private static boolean isTypeChanged(Attribute table1Attribute, Attribute table2Attribute) {
		PrimitiveType storedType = table1Attribute.getType();
		PrimitiveType entityType = table2Attribute.getType();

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
