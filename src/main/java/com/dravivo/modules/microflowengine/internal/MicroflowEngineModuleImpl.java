package com.dravivo.modules.microflowengine.internal;

import com.dravivo.core.component.LocalComponent;
import com.dravivo.modules.microflowengine.MicroflowEngineModule;
import com.dravivo.modules.microflowengine.actions.impl.MicroflowActionRegistry;

/**
 * The microflow engine of one component. It is made together with the component, before the
 * model and the database are ready, so the microflows are built only when initialize is called.
 */
public class MicroflowEngineModuleImpl extends MicroflowEngineModule {
	private final LocalComponent localComponent;
	private final MicroflowActionRegistry microflowActionRegistry;

	public MicroflowEngineModuleImpl(LocalComponent localComponent, MicroflowActionRegistry microflowActionRegistry) {
		this.localComponent = localComponent;
		this.microflowActionRegistry = microflowActionRegistry;
	}

	@Override
	public void initialize() {
		initialize(localComponent, microflowActionRegistry);
	}
}
