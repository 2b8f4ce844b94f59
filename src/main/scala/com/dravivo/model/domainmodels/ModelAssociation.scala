package com.dravivo.model.domainmodels

import java.util.UUID

import com.dravivo.modelstorage.{ModelElement, ModelProperty}

import scala.beans.BeanProperty

/**
 * An association of a domain model between a parent and a child entity.
 *
 * The GUID is the element ID, except for an association made from a cross association, which
 * takes the cross association's GUID. The qualified name is the module name and the association
 * name, unless one is set (as for an association made from a cross association).
 */
class ModelAssociation(elementId: UUID, container: ModelElement) extends ModelElement(container) {
  id = elementId

  def this(container: ModelElement) = {
    this(UUID.randomUUID(), container)
  }

  @ModelProperty(name = "Name")
  @BeanProperty
  var unqualifiedName: String = _

  @ModelProperty(name = "Parent", isPointer = true)
  @BeanProperty
  var parentPointer: ModelEntity = _

  @ModelProperty(name = "Child", isPointer = true)
  @BeanProperty
  var childPointer: ModelEntity = _

  @ModelProperty(name = "Type")
  var _type: ModelAssociationType = _

  @ModelProperty(name = "Owner")
  @BeanProperty
  var owner: ModelAssociationOwner = _

  @ModelProperty(name = "DeleteBehavior")
  @BeanProperty
  var deleteBehavior: ModelDeleteBehavior = _

  @BeanProperty
  var gUID: UUID = elementId

  var qualifiedName: String = _

  def getType: ModelAssociationType = _type

  def getQualifiedName: String =
    if (qualifiedName != null) qualifiedName else getModule.getName + "." + unqualifiedName
}

object ModelAssociation {

  /**
   * Builds the association that a cross association stands for, in the given domain model, with a
   * fresh ID and the cross association's GUID. The child is stored as given, so an unknown child
   * stays null.
   */
  def fromCrossAssociation(domainModel: ModelDomainModel, associationUUID: UUID, parent: ModelEntity, child: ModelEntity,
                           qualifiedname: String, name: String, associationType: ModelAssociationType,
                           owner: ModelAssociationOwner, deleteBehavior: ModelDeleteBehavior): ModelAssociation = {
    val association = new ModelAssociation(UUID.randomUUID(), domainModel)
    association.gUID = associationUUID
    association.parentPointer = parent
    association.childPointer = child
    association.qualifiedName = qualifiedname
    association.unqualifiedName = name
    association._type = associationType
    association.owner = owner
    association.deleteBehavior = deleteBehavior
    association
  }
}
