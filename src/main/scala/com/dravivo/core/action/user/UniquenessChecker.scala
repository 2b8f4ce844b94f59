package com.dravivo.core.action.user

import com.dravivo.core.component.LocalComponent
import com.dravivo.core.objectmanagement.DataValidationInfo
import com.dravivo.core.objectmanagement.meta.datavalidation.{DataValidation, UniqueValidation}
import com.dravivo.systemwideinterfaces.core.meta.{IMetaObject, IMetaPrimitive}
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject, UserException}

import scala.collection.JavaConverters._
import scala.collection.{immutable, mutable}

/**
 * This class takes care of checking a list of objects on uniqueness.
 *
 * @param context   The context the uniquness has to be checked on.
 * @param component The currently used component instance.
 */
class UniquenessChecker(context: IContext, component: LocalComponent) {
  /**
   * Performs an uniqueness check on the given objects.
   *
   * This method executes all points of check concerning uniqueness. This means it needs to find internal constraints, and if they are set it needs to check the database for those
   * values. Will raise an exception when the validation fails.
   *
   * @param mxObjects The objects that need checking.
   * @param entity    The entity that needs checking. Must be the common entity for all given objects.
   */
  def check(mxObjects: immutable.List[IDravivoObject], entity: IMetaObject) {
    // Find the validation and pass them on to checkUniqueness.
    val dvInfos = checkUniqueness(entity.getDataValidations.asScala.collect {
      // Only unique validations are checked; any other kind of data validation on the entity is
      // ignored here.
      case u: UniqueValidation => u
    }.toList, mxObjects, entity)

    // Raise an exception if the check didn't pass.
    dvInfos.headOption.foreach(dvInfo => throw new UserException(dvInfo))
  }

  private[user] def existsInDatabase(validation: DataValidation, entity: IMetaObject, attributeName: String, attributeType: IMetaPrimitive.PrimitiveType, objectGuid: Long, attributeValue: Any): Boolean = {
    val attributeValueToString = attributeType match {
      // Dates are matched by their epoch milliseconds as text; every other type uses its plain
      // string form. Callers never pass null, as checkUniqueness skips absent values.
      case IMetaPrimitive.PrimitiveType.DateTime => attributeValue.asInstanceOf[java.util.Date].getTime.toString
      case _ => String.valueOf(attributeValue)
    }

    val result: mutable.Buffer[IDravivoObject] = findEntityOnAttribute(context, entity, attributeName, attributeValueToString).asScala
    // Only the first match is compared, so a stored row counts as a conflict unless that first row
    // is the object itself, which keeps updates from failing on their own value.
    result.nonEmpty && result.head.getId.toLong != objectGuid
  }

  protected def getInternationalizedString(context: IContext, i18NMessageKey: String): String = {
    component.core.getInternationalizedString(context, i18NMessageKey)
  }

  /**
   * Execute query to retrieve objects and entity where attribute matches value
   * @param context the context to execute it on
   * @param queryEntity The entity to be searched
   * @param attributeName The name of the attribute
   * @param attributeValueToString The value of the attribute
   * @return A list of dravivo objects matching the criteria
   */
  protected def findEntityOnAttribute(context: IContext, queryEntity: IMetaObject, attributeName: String, attributeValueToString: String): java.util.List[IDravivoObject] = {
    // Prepare the query for finding other attributes with the same value.
    val query: String = "//%s[%s='%s']"
    val retrievalSchema = component.connectionBus.createRetrievalSchema
    // The order must match the three %s placeholders in the query: entity name, attribute name,
    // then value.
    val params = immutable.List(findQueryEntity(queryEntity, attributeName), attributeName, attributeValueToString)
    component.core.retrieveXPathSchemaEscaped(context, query, retrievalSchema, false, true, params: _*)
  }

  /**
   * Checks the given objects on all given unique validations.
   *
   * Every object that gives an error on a validation is returned. If no errors occur, an empty list is returned.
   *
   * @param validations The unique validations to check the objects on.
   * @param mxObjects   The object to check for uniqueness.
   * @param entity      The entity all objects must have in common.
   * @return A list with DataValidationInfo per object that gave an error, or an empty list if all checks were successful.
   */
  private def checkUniqueness(validations: immutable.List[UniqueValidation], mxObjects: immutable.List[IDravivoObject], entity: IMetaObject): immutable.List[DataValidationInfo] = {
    // Create a map that can hold all attribute values in the set of mxObjects.
    val attributeValues = mutable.Map.empty[String, mutable.Set[Any]]

    // Values already seen in this batch, per attribute, so two new objects sharing a value are
    // caught before either reaches the database.
    def containsValue(attrName: String, attrValue: Any) = attributeValues.get(attrName).exists(_.contains(attrValue))

    def addValue(attrName: String, attrValue: Any): Unit = {
      // The set for an attribute is created on its first value.
      attributeValues.get(attrName).orElse {
        val values = mutable.Set.empty[Any]
        attributeValues += (attrName -> values)
        Some(values)
      }.foreach(_.add(attrValue))
    }

    // For each object, get the guid and check the given validations.
    mxObjects.flatMap {
      mxObject =>
        val objectGuid = mxObject.getId.toLong
        val dvInfo = new DataValidationInfo(objectGuid)

        // On each validation for the current object, check if the attribute value isn't stored before.
        validations.foreach {
          validation =>
            val attributeName = validation.getMetaPrimitive.getName
            // A null value is neither checked nor recorded, so any number of objects may leave a
            // unique attribute empty.
            val attributeValue = Option(mxObject.getValue[AnyRef](context.createSudoClone, attributeName))
            attributeValue.foreach {
              av =>
                // A value that clashes both within the batch and in the database adds two error
                // entries for the same field.
                if (containsValue(attributeName, av)) {
                  dvInfo.addErrorField(attributeName, getInternationalizedString(context, validation.getI18NMessageKey))
                }
                if (existsInDatabase(validation, entity, attributeName, validation.getMetaPrimitive.getType, objectGuid, av)) {
                  dvInfo.addErrorField(attributeName, getInternationalizedString(context, validation.getI18NMessageKey))
                }
                // Recorded only after both checks, so an object never clashes with its own value.
                addValue(attributeName, av)
            }
        }

        // Return the dvInfo if errors were found. If no errors were found, return an empty result.
        if (dvInfo.errorFields.isEmpty) None else Some(dvInfo)
    }
  }

  /*
  Determines the entity that is at the root of the entity hierarchy where attribute is first present
  Examples:
  Person := Person.name => Person
  Person, Customer(for simplicity all attributes are inherited) := Person.name => Person
   */
  private def findQueryEntity(entity: IMetaObject, attributeName: String): String = {
    val superEntities = entity.getSuperObjects
    // Super objects are searched from last to first, so the last one that defines the attribute is
    // used. If none does, the entity's own name is used.
    val highestEntityWithAttribute = superEntities.asScala.reverse.find(x => x.getMetaPrimitive(attributeName) != null)
    return highestEntityWithAttribute.map(_.getName).getOrElse(entity.getName)
  }

}
