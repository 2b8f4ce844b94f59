package com.dravivo.modelstorage;

import java.util.UUID;

/**
 * Base of the model classes: keeps the id and the container that the model builder passes to the
 * (UUID, ModelElement) constructor it calls.
 */
public abstract class ModelElementImpl extends ModelElement {

	public ModelElementImpl(UUID id, ModelElement container) {
		super(container);
		this.id = id;
	}

}
