package com.dravivo;

import com.dravivo.connectionbus.retrieve.query.oql.SelectColumnInfo;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataColumnSchema;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * One column of a result or change table: its name and position, the query alias of the table it
 * comes from, the attribute it holds, and the members whose access rules decide who reads it.
 */
public class DataColumn implements IDataColumnSchema {
	private final String name;
	private final int index;
	private boolean hidden;
	private boolean secured;
	private boolean primaryKey;
	private String owner;
	private IMetaPrimitive metaPrimitive;
	private Set<SelectColumnInfo> selectColumnInfos;

	public DataColumn(String name, int index) {
		this.name = name;
		this.index = index;
	}

	public DataColumn(String name, int index, boolean hidden, boolean secured) {
		this(name, index);
		this.hidden = hidden;
		this.secured = secured;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public int getIndex() {
		return index;
	}

	/**
	 * The name without the alias of the owning table in front ("o.Name" gives "Name").
	 */
	public String getEffectiveName() {
		if (owner != null && name != null && name.startsWith(owner + '.')) {
			return name.substring(owner.length() + 1);
		}
		return name;
	}

	public boolean isHidden() {
		return hidden;
	}

	public boolean isSecured() {
		return secured;
	}

	public boolean isPrimaryKey() {
		return primaryKey;
	}

	public void setPrimaryKey(boolean primaryKey) {
		this.primaryKey = primaryKey;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public IMetaPrimitive getMetaPrimitive() {
		return metaPrimitive;
	}

	public void setMetaPrimitive(IMetaPrimitive metaPrimitive) {
		this.metaPrimitive = metaPrimitive;
	}

	public Set<SelectColumnInfo> getSelectColumnInfos() {
		return selectColumnInfos;
	}

	public void setSelectColumnInfos(Set<SelectColumnInfo> selectColumnInfos) {
		this.selectColumnInfos = selectColumnInfos;
	}

	public void setSelectColumnInfos(SelectColumnInfo[] selectColumnInfos) {
		this.selectColumnInfos = selectColumnInfos == null ? null : new HashSet<SelectColumnInfo>(Arrays.asList(selectColumnInfos));
	}

	/**
	 * A column with the same name and settings at the given position.
	 */
	public DataColumn copy(int newIndex) {
		DataColumn copy = new DataColumn(name, newIndex, hidden, secured);
		copy.primaryKey = primaryKey;
		copy.owner = owner;
		copy.metaPrimitive = metaPrimitive;
		copy.selectColumnInfos = selectColumnInfos;
		return copy;
	}

	public DataColumn copy() {
		return copy(index);
	}

	@Override
	public String toString() {
		return index + ":" + name;
	}
}
