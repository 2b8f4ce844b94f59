/*
 * A composite select column that holds an ordered list of child columns, with an optional operator
 * prefix and an optional alias. It renders as "<op> (<child> <child> ...) AS <alias>", separating
 * the children with single spaces. The unique name is the alias. clone copies the children deeply.
 * The security columns are the union of the children's sets, or null if any child reports null.
 */
package com.dravivo.connectionbus.retrieve.query.oql;

import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class SelectColumnGroup implements SelectColumn, Cloneable, Iterable<SelectColumn> {

	private String alias;
	/**
	 * Nothing in this class reassigns the list, so add, getColumns and iterator all work on the
	 * same instance.
	 */
	private List<SelectColumn> columns = new ArrayList<>();	
	private OperatorType operatorType;
			
	public String getAlias() {
		return alias;
	}

	@Override
	public String getUniqueName() {
		// Has no fallback, so a group without an alias has a null unique name.
		return getAlias();
	}
	
	public void setAlias(String alias) {
		this.alias = alias;
	}

	/**
	 * Returns this group so that calls can be chained.
	 */
	public SelectColumnGroup add(SelectColumn selectColumn)
	{
		columns.add(selectColumn);
		return this;
	}
	
	/**
	 * Returns the live list, so changes made to it change the group and its equality.
	 */
	public List<SelectColumn> getColumns()
	{
		return columns;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((alias == null) ? 0 : alias.hashCode());
		result = prime * result + ((columns == null) ? 0 : columns.hashCode());
		result = prime
				* result
				+ ((operatorType == null) ? 0 : operatorType.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		SelectColumnGroup other = (SelectColumnGroup) obj;
		if (alias == null) {
			if (other.alias != null)
				return false;
		} else if (!alias.equals(other.alias))
			return false;
		if (columns == null) {
			if (other.columns != null)
				return false;
		} else if (!columns.equals(other.columns))
			return false;
		if (operatorType != other.operatorType)
			return false;
		return true;
	}

	@Override
	public String toString() {

		StringBuilder builder = new StringBuilder();

		// For example, ADDITION with children "a" and "b" and alias "s" renders as "+ (a b) AS s".
		// Without an operator or alias it is just "(a b)".
		if (operatorType != null) {
			builder.append(operatorType.toString());
			builder.append(' ');
		}
		
		builder.append('(');

		boolean firstColumn = true;

		for (SelectColumn selectItem : columns) {
			if (!firstColumn)
			{
				builder.append(' ');
			} else {
				firstColumn = false;
			}
			builder.append(selectItem);
		}
		builder.append(')');
		
		if (getAlias() != null)
		{
			builder.append(" AS ").append(getAlias());
		}
		
		return builder.toString();
	}

	@Override
	public SelectColumnGroup clone() {
		// Each child is cloned, so the copy's list and children are independent of this group's.
		SelectColumnGroup result = new SelectColumnGroup();
		result.alias = alias;
		result.operatorType = operatorType;
		for (SelectColumn selectColumn : columns)
		{
			result.columns.add(selectColumn.clone());
		}
		return result;
	}
	
	@Override
	public OperatorType getOperatorType() {
		return operatorType;
	}

	@Override
	public void setOperatorType(OperatorType operatorType) {
		this.operatorType = operatorType;
	}

	@Override
	public Iterator<SelectColumn> iterator() {
		return columns.iterator();
	}
	
	public int size()
	{
		return columns.size();
	}
	
	public IMetaPrimitive.PrimitiveType getPrimitiveType()
	{
		// A group has no single primitive type, so it always returns null here.
		return null;
	}
	
	@Override
	public Set<SelectColumnInfo> getSecurityColumnNames() {
		// A single child returning null makes the whole result null right away. For example,
		// children giving {x}, {y} and null give null. A group with no children gives a new empty
		// HashSet, which is not the SelectColumn.EMPTY_SET instance.
		HashSet<SelectColumnInfo> result = new HashSet<>();
		if(columns != null){
			for (SelectColumn column : columns) {
				Set<SelectColumnInfo> securityColumnNames = column.getSecurityColumnNames();
				if(securityColumnNames == null){
					return null;
				}
				result.addAll(securityColumnNames);
			}
		}
		return result;
	}
}
