/*
 * Abstract base that gives model attribute types the shared model element behaviour; the
 * container-only constructor passes a null id upward.
 */
package com.dravivo.model.domainmodels

import java.util.UUID

import com.dravivo.modelstorage.{ModelElement, ModelElementImpl}

abstract class ModelAttributeTypeBaseImpl (id:UUID, container:ModelElement) extends ModelElementImpl(id, container) with ModelAttributeType{
  def this(container:ModelElement) = {
    this(null, container)
  }
}
