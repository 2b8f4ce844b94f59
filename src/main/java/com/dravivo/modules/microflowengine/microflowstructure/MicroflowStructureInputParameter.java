package com.dravivo.modules.microflowengine.microflowstructure;

/**
 * A declared input parameter of a microflow: its name and its type as the model writes it.
 */
public class MicroflowStructureInputParameter {
	private final String name;
	private final String type;

	public MicroflowStructureInputParameter(String name, String type) {
		this.name = name;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}
}
