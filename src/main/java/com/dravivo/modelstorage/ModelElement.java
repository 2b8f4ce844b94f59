package com.dravivo.modelstorage;

import com.dravivo.model.projects.ModelModule;

import java.util.UUID;

/**
 * Parent type for all model classes.
 * 
 * The nesting is anchored by a container element and the module reflects what module (if any) this model object belongs to.
 */
public abstract class ModelElement {
	
	private ModelElement container;
	/**
	 * This is public and not set by the constructor, so it stays null until assigned.
	 */
	public UUID id;
	
	public ModelElement(ModelElement container) {
		this.container = container;
	}

	/**
	 * @return the container of this model object or null if none.
	 */
	public ModelElement getContainer() {
		return container;
	}

	/**
	 * @return the id of this model object..
	 */
	public UUID getId() {
		return id;
	}

	/**
	 * @return the module we belong to or null if none.
	 */
	public ModelModule getModule() {
		// Walks up the container chain to the first module. It returns null when the chain ends
		// without one. A cycle in the chain would recurse without end.
		if (this instanceof ModelModule) {
			return (ModelModule)this;
		}
		if (container != null) {
			// not a module itself -> ask the container
			return container.getModule();
		}
		return null; 
	}

}
