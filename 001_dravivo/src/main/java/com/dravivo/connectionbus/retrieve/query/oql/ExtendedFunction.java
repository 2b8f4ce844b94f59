/*
 * Represents a function call used as a select column. The call is named either by a fixed
 * FunctionType or by a free-form name. items holds every argument in order, including non-column
 * values such as DataType markers. selectColumns holds only the SelectColumn arguments, and both
 * lists are filled together by addItem(SelectColumn). Text rendering walks items, while the type
 * and security lookups and the column iterator work on selectColumns. The iterator's set keeps
 * both lists in step.
 */
package com.dravivo.connectionbus.retrieve.query.oql;

import com.google.common.collect.Lists;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import org.apache.commons.collections.iterators.EmptyListIterator;

public class ExtendedFunction implements SelectColumn, Cloneable, Iterable<Object> {

	private String functionName;
	private String alias;
	private OperatorType operatorType;
	/**
	 * All arguments in call order. The entries of selectColumns also appear here, so the two lists
	 * must be changed together.
	 */
	List<Object> items = new ArrayList<Object>();
	private	List<SelectColumn> selectColumns;
	private FunctionType functionType;
	private IMetaPrimitive.PrimitiveType primitiveType;

	public enum FunctionType {
		CAST, DATEPART, DATEDIFF, ROUND, COALESCE, RANGEBEGIN, RANGEEND, LENGTH, LEFT
	}

	public ExtendedFunction(String functionName) {
		this.functionName = functionName;
	}

	public ExtendedFunction(FunctionType functionType) {
		this.functionType = functionType;
	}

	@Override
	public String getAlias() {
		return alias;
	}

	@Override
	public String getUniqueName() {
		return alias;
	}

	@Override
	public OperatorType getOperatorType() {
		return operatorType;
	}

	/**
	 * Java picks this overload only when the argument's static type is SelectColumn. A column
	 * passed as Object goes through addItem(Object) into items alone and is then missed by the
	 * type and security lookups.
	 */
	public void addItem(SelectColumn param) {
		if (selectColumns == null) {
			selectColumns = new ArrayList<SelectColumn>();
		}

		selectColumns.add(param);
		addItem((Object)param);
	}

	public void addItem(Object item) {
		items.add(item);
	}

	public ListIterator<SelectColumn> getSelectColumnsIterator() {
		if (selectColumns == null) {
			// Returns a shared empty iterator while no column argument has been added yet.
			return EmptyListIterator.INSTANCE;
		}

		final ListIterator<SelectColumn> li = selectColumns.listIterator();
		return new ListIterator<SelectColumn>() {
			SelectColumn lastReturned = null;

			public void insert(SelectColumn o) {
				throw new UnsupportedOperationException();
			}

			@Override
			public boolean hasNext() {
				return li.hasNext();
			}

			@Override
			public boolean hasPrevious() {
				return li.hasPrevious();
			}

			public SelectColumn nextColumn() {
				lastReturned = li.next();
				return lastReturned;
			}



			@Override
			public int nextIndex() {
				throw new UnsupportedOperationException();
			}

			public SelectColumn previousColumn() {
				lastReturned  = li.previous();
				return lastReturned;
			}

			@Override
			public int previousIndex() {
				throw new UnsupportedOperationException();
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException();
			}

			// Finds the position in items with indexOf, so it replaces the first item equal to the
			// last column returned. Calling set before next or previous has no last column, so
			// indexOf finds no position unless items holds a null, and items.set then throws
			// IndexOutOfBoundsException.
			public void replace(SelectColumn o) {
				items.set(items.indexOf(lastReturned), o);
				li.set(o);
			}

			@Override
			public void add(SelectColumn e) {
				insert(e);
			}

			@Override
			public void set(SelectColumn e) {
				replace(e);
			}

			@Override
			public SelectColumn previous() {
				return previousColumn();
			}

			@Override
			public SelectColumn next() {
				return nextColumn();
			}

		};

	}

	@Override
	public String toString() {
		StringBuilder stringBuilder = new StringBuilder();
		if (operatorType != null) {
			stringBuilder.append(operatorType.toString());
			stringBuilder.append(' ');
		}
		if (functionType != null) {
			stringBuilder.append(functionType);
		} else {
			stringBuilder.append(functionName);
		}
		stringBuilder.append('(');
		// LEFT, COALESCE, ROUND, DATEPART, DATEDIFF, LENGTH and the range functions separate items
		// with ", ". CAST and free-form names use a space, so ROUND with col and 2 prints
		// "ROUND(col, 2)" while CAST with col and STRING prints "CAST(col STRING)".
		String sep;
		if (functionType == null) {
			sep = " ";
		} else {
			sep = ", ";
			switch (functionType) {
			case LEFT:
			case COALESCE:
			case ROUND:
			case DATEPART:
			case DATEDIFF:
			case LENGTH:
			case RANGEBEGIN:
			case RANGEEND:
			    break;
			default:
			sep = " ";
			}
		}
		Iterator<Object> sciIt = items.iterator();
		if (sciIt.hasNext()) {
			stringBuilder.append(sciIt.next());
		}
		while (sciIt.hasNext()) {
			stringBuilder.append(sep);
			stringBuilder.append(sciIt.next());
		}
		stringBuilder.append(')');
		return stringBuilder.toString();
	}

	@Override
	public void setAlias(String alias) {
		this.alias = alias;
	}

	@Override
	public void setOperatorType(OperatorType operatorType) {
		this.operatorType = operatorType;
	}

	@Override
	public SelectColumn clone() {
		ExtendedFunction clone;
		try {
			// super.clone copies the fields shallowly. Both lists are then rebuilt so that adding
			// arguments to the clone leaves the original untouched. The argument objects
			// themselves are shared.
			clone = (ExtendedFunction) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e.getLocalizedMessage());
		}
		clone.functionName = functionName;
		clone.alias = alias;
		clone.operatorType = operatorType;
		clone.functionType = functionType;
		clone.functionName = functionName;
		clone.selectColumns = null;
		clone.items = Lists.newArrayList();
		for (Object workItem : this.items) {
			if (workItem instanceof SelectColumn) {
				// The cast selects the SelectColumn overload, so selectColumns is refilled in step
				// with items.
				clone.addItem((SelectColumn) workItem);
			} else {
				clone.addItem(workItem);
			}
		}
		return clone;
	}

	public String getFunctionName() {
		return functionName;
	}

	public void setFunctionName(String functionName) {
		this.functionName = functionName;
	}

	@Override
	public Iterator<Object> iterator() {
		return items.iterator();
	}

	@Override
	public IMetaPrimitive.PrimitiveType getPrimitiveType() {
		// An explicit primitiveType wins, and then the function type decides. CAST reports String
		// only when its last item is DataType.STRING. Otherwise the first column argument decides,
		// so CAST(col INTEGER) on a Long column reports Long, and COALESCE(a, b) reports a's type.
		IMetaPrimitive.PrimitiveType result = null;
		if (primitiveType != null) {
			result = primitiveType;
		} else if (functionType != null) {
			switch (functionType) {
			case ROUND:
				result = IMetaPrimitive.PrimitiveType.Float;
				break;
			case DATEPART:
				result = IMetaPrimitive.PrimitiveType.Integer;
				break;
			case DATEDIFF:
			case LENGTH:
				result = IMetaPrimitive.PrimitiveType.Long; // TODO: Does datediff really have
												// to be long?
				break;
			case CAST:
			    if (items != null && items.size() > 0) {
    				Object o = items.get(items.size()-1);
    				if (DataType.STRING.equals(o)) {
    					result = IMetaPrimitive.PrimitiveType.String;
    				}
			    }
				break;
			default:
				break;
			}
		}

		if (result == null && selectColumns != null && selectColumns.size() > 0) {
			result = selectColumns.get(0).getPrimitiveType();
		}
		return result;
	}
	public FunctionType getFunctionType() {
		return this.functionType;
	}

	public void setPrimitiveType(IMetaPrimitive.PrimitiveType primitiveType) {
		this.primitiveType = primitiveType;
	}

	@Override
	public Set<SelectColumnInfo> getSecurityColumnNames() {
	    // Unions the security columns of the column arguments only; non-column items are ignored.
	    // Any argument reporting null makes the result null, and a call without column arguments
	    // yields an empty set.
	    Set<SelectColumnInfo> securityColumnNameSet = new HashSet<SelectColumnInfo>();
        if (selectColumns != null) {
            for (SelectColumn selectColumn : selectColumns) {
                Set<SelectColumnInfo> columnNameSet = selectColumn.getSecurityColumnNames();
                if (columnNameSet == null) {
                    return null;
                } else {
                    securityColumnNameSet.addAll(columnNameSet);
                }
            }
        }
	    return securityColumnNameSet;
	}
}
