package com.dravivo;

import com.dravivo.core.component.LocalComponent;

/**
 * Holds the bus and its component for every builder.
 */
public abstract class SqlBuilderBase {
	protected ConnectionBus2 bus;
	protected final LocalComponent component;

	public SqlBuilderBase(ConnectionBus2 bus) {
		this.bus = bus;
		this.component = bus.getComponent();
	}
}
