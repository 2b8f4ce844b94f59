/*
 * Decides whether a change of a column's primitive type or length between an old and a new
 * attribute can be converted in place or needs the column recreated, and records the verdict as
 * flags on a ColumnDelta. applyConversion runs the length check, then the type classification. If
 * either reports a change, it adds matching nested records to the entity change's old and new
 * states. Type classification first drops pairs treated as the same type, then chooses a verdict
 * by target type.
 */
package com.dravivo;

import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;

public class PrimitiveTypeConverter {
	/**
	 * Returns true when a length or type change was flagged; the specific verdict is read from
	 * columnDelta.
	 */
	protected static boolean applyConversion(AttributeInfo oldAttribute, AttributeInfo newAttribute, ColumnDelta columnDelta, EntityDefinitions entityDefinitions) {
		boolean changed = markTypeChange(oldAttribute, newAttribute, columnDelta);
		// Called on its own rather than joined with || so the type flags are still set when a
		// length change was already found.
		if (classifyConversion(oldAttribute, newAttribute, columnDelta)) {
			changed = true;
		}
		if (changed) {
			// A nested record is added only when one of the same name exists in the old parent and
			// holds an attribute named like the new one, so both states stay paired.
			for (NestedRecord newNested : newAttribute.getParent().getNestedRecords()) {
				NestedRecord oldNested = oldAttribute.getParent().findNestedRecord(newNested.getName());
				if (newNested.getAttribute(newAttribute.getName()) != null && oldNested != null) {
					EntityChange entityChange = columnDelta.getEntityChange();
					entityChange.setNewState(entityDefinitions.withRecord(entityChange.getNewState(), newNested));
					entityChange.setOldState(entityDefinitions.withRecord(entityChange.getOldState(), oldNested));
				}
			}
		}
		return changed;
	}

	// Flags a length change of a string-like column; a growing enum length needs no change.
	private static boolean markTypeChange(AttributeInfo oldAttribute, AttributeInfo newAttribute, ColumnDelta columnDelta) {
		// For example Enum 50 to Enum 100 is not flagged, Enum 100 to 50 is, and String 50 to
		// HashString 100 is flagged because only a growing Enum is exempt.
		if ((oldAttribute.getType() == IMetaPrimitive.PrimitiveType.String ||
				oldAttribute.getType() == IMetaPrimitive.PrimitiveType.HashString ||
				oldAttribute.getType() == IMetaPrimitive.PrimitiveType.Enum) &&
				oldAttribute.getLength() != newAttribute.getLength() &&
				!(oldAttribute.getType() == IMetaPrimitive.PrimitiveType.Enum && 
						newAttribute.getType() == IMetaPrimitive.PrimitiveType.Enum && 
						newAttribute.getLength() > oldAttribute.getLength())) {
			columnDelta.setLengthChanged(true);
			return true;
		}
		return false;
	}

	/**
	 * Returns false with no flags when the types count as unchanged; otherwise sets convertible,
	 * or incompatible plus recreate, and returns true.
	 */
	private static boolean classifyConversion(AttributeInfo oldAttribute, AttributeInfo newAttribute, ColumnDelta columnDelta) {
		if (!isTypeChanged(oldAttribute, newAttribute)) {
			return false;
		}
		IMetaPrimitive.PrimitiveType oldType = oldAttribute.getType();
		IMetaPrimitive.PrimitiveType newType = newAttribute.getType();
		switch(newType) {
			case Currency:
			case Float:
				switch(oldType) {
					case String:
					case AutoNumber:
					case Long:
						// Length 0 passes; otherwise the source needs at least the target's text
						// length, so a String of length 20 cannot become Float, which needs 24.
						if (oldAttribute.getLength() == 0 || oldAttribute.getLength() >= getStringColumnLength(newType)) {
							columnDelta.setConvertible(true);
						} else {
							columnDelta.setIncompatible(true);
							columnDelta.setRecreate(true);
						}
						break;
					default:
						columnDelta.setIncompatible(true);
						columnDelta.setRecreate(true);
						break;
				}
				break;
			case String:
			case Binary:
			case DateTime:
			case Enum:
			case HashString:
				columnDelta.setIncompatible(true);
				columnDelta.setRecreate(true);
				break;
			// Only a String source can become Boolean; length 0 or at least 5 converts, and length
			// 4 forces recreation.
			case Boolean:
				if (oldType == IMetaPrimitive.PrimitiveType.String &&
						(oldAttribute.getLength() == 0 || oldAttribute.getLength() >= getStringColumnLength(newType))) {
					columnDelta.setConvertible(true);
				} else {
					columnDelta.setIncompatible(true);
					columnDelta.setRecreate(true);
				}
				break;
			// A String of length 10 is below the 11 needed for Integer and is recreated.
			case Integer:
				switch(oldType) {
					case Currency:
					case Float:
					case AutoNumber:
					case Long:
						columnDelta.setConvertible(true);
						break;
					case String:
						if (oldAttribute.getLength() == 0 || oldAttribute.getLength() >= getStringColumnLength(newType)) {
							columnDelta.setConvertible(true);
						} else {
							columnDelta.setIncompatible(true);
							columnDelta.setRecreate(true);
						}
						break;
					default:
						columnDelta.setIncompatible(true);
						columnDelta.setRecreate(true);
						break;
				}
				break;
			case AutoNumber:
			// Integer to Long or AutoNumber is a widening change and is converted.
			case Long:
				switch(oldType) {
					case Integer:
					case Currency:
					case Float:
						columnDelta.setConvertible(true);
						break;
					case String:
						if (oldAttribute.getLength() == 0 || oldAttribute.getLength() >= getStringColumnLength(newType)) {
							columnDelta.setConvertible(true);
						} else {
							columnDelta.setIncompatible(true);
							columnDelta.setRecreate(true);
						}
						break;
					default:
						columnDelta.setIncompatible(true);
						columnDelta.setRecreate(true);
						break;
				}
				break;
			default:
				throw new ConnectionBusRuntimeException("Unknown primitive type " + newType);
		}
		return true;
	}

	private static boolean isTypeChanged(AttributeInfo oldAttribute, AttributeInfo newAttribute) {
		IMetaPrimitive.PrimitiveType oldType = oldAttribute.getType();
		IMetaPrimitive.PrimitiveType newType = newAttribute.getType();
		// The pairs below count as unchanged, so they get no type verdict; a length change on them
		// is still caught by markTypeChange.
		if (oldType == newType) {
			return false;
		} else if ((oldType == IMetaPrimitive.PrimitiveType.AutoNumber && newType == IMetaPrimitive.PrimitiveType.Long) ||
				(oldType == IMetaPrimitive.PrimitiveType.Long && newType == IMetaPrimitive.PrimitiveType.AutoNumber) ||
				(oldType == IMetaPrimitive.PrimitiveType.Float && newType == IMetaPrimitive.PrimitiveType.Currency) ||
				(oldType == IMetaPrimitive.PrimitiveType.Currency && newType == IMetaPrimitive.PrimitiveType.Float) ||
				(oldType == IMetaPrimitive.PrimitiveType.String && newType == IMetaPrimitive.PrimitiveType.HashString) ||
				(oldType == IMetaPrimitive.PrimitiveType.String && newType == IMetaPrimitive.PrimitiveType.Enum)) {
			return false;
		}
		return true;
	}

	// Minimum string column length needed to hold a value of the given type.
	private static int getStringColumnLength(IMetaPrimitive.PrimitiveType type) {
		// classifyConversion only passes types listed here, so it never reaches this exception.
		switch(type) {
			case AutoNumber:
			case Long:
				return 20;
			case Currency:
			case Float:
				return 24;
			case Boolean:
				return 5;
			case Integer:
				return 11;
			default:
				throw new ConnectionBusRuntimeException("Type " + type + " should not be converted to string column");
		}
	}
}
