package com.dravivo;

import com.dravivo.core.component.LocalComponent;

/**
 * Holds the dialect and its component for every builder.
 */
public abstract class SqlBuilderBase {
	protected DdlDialect dialect;
	protected final LocalComponent component;

	public SqlBuilderBase(DdlDialect dialect) {
		this.dialect = dialect;
		this.component = dialect.getComponent();
	}
}
