/*
 * Base for microflow model elements; the container-only constructor passes a null id to
 * ModelElementImpl.
 */
package com.dravivo.model.microflows

import java.util.UUID

import com.dravivo.modelstorage.{ModelElement, ModelElementImpl}

abstract class ModelMicroflowObjectImpl(id: UUID, container: ModelElement) extends ModelElementImpl(id, container) with ModelMicroflowObject {
  def this(container: ModelElement) ={
    this(null, container);
  }
}
