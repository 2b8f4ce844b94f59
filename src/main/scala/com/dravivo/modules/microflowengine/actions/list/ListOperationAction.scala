/*
 * Runs one list operation of a microflow over objects held in its scope variables. execute reads
 * the first and second lists from scope, reduces each to an insertion-ordered set of object ids,
 * and answers Contains and Equals with a boxed Boolean. Union, Intersect, Subtract, Filter and
 * Sort build a new ArrayList, and Find returns one object or null. Filter and Find evaluate the
 * expression against the scope and compare each object's named attribute with the result. Sort
 * hands its sortings to sortObjects, which picks an Ordering from the attribute's primitive type.
 */
package com.dravivo.modules.microflowengine.actions.list

import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive.PrimitiveType
import com.dravivo.model.microflows._
import com.dravivo.systemwideinterfaces.core._
import scala.collection.JavaConverters._
import scala.collection.mutable.LinkedHashSet
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.meta.IMetaEnumValue
import com.dravivo.core.component.LocalComponent
import com.dravivo.languages.mxexpressions.MxExpression
import com.dravivo.modules.microflowengine.MicroflowUtil
import com.dravivo.modules.microflowengine.actions.MicroflowAction
import com.dravivo.modules.microflowengine.actions.impl.MicroflowActionConstants
import com.dravivo.modules.microflowengine.microflow.Microflow
import com.dravivo.util.paths.Paths

class ListOperationAction(component: LocalComponent, attributeName: String, expression: MxExpression,
                          listOperation: ModelListOperation, outputVariableName: String) extends MicroflowAction {

  private val firstListName: String = listOperation.getListName
  /**
   * Only binary operations have a second list, so for the others this name is null and is still
   * passed on as an input variable name.
   */
  private val secondListName: String = listOperation match {
    case op: ModelBinaryOperation => op.getSecondListOrObjectName
    case op => null
  }

  override def getName: String = MicroflowActionConstants.LIST_OPERATION

  override def getInputVariableNames: java.util.Set[String] = {
    Set(getFirstListName, getSecondListName).asJava
  }

  override def getInputConstants: java.util.Map[String, AnyRef] = {
    Map[String, AnyRef](MicroflowActionConstants.LIST_OPERATION_TYPE -> listOperation).asJava
  }

  override def getOutputVariableName: String = outputVariableName

  def getFirstListName: String = firstListName

  def getSecondListName: String = secondListName

  override def execute(microflow: Microflow): AnyRef = {
    val context = microflow.getContext
    val scopeVariables = microflow.getScopeVariables
    val firstList = MicroflowUtil.translateVariableValueToObjectList(scopeVariables.get(getFirstListName)).asScala
    val secondList = MicroflowUtil.translateVariableValueToObjectList(scopeVariables.get(getSecondListName)).asScala
    // LinkedHashSet keeps first-seen order and collapses duplicates, so for first [a,b] and second
    // [b,c] the union is [a,b,c], the intersect [b] and the subtract [a].
    val firstIds = LinkedHashSet[IDravivoIdentifier]() ++ firstList.map(_.getId)
    val secondIds = LinkedHashSet[IDravivoIdentifier]() ++ secondList.map(_.getId)
    // When an id is in both lists, toMap keeps secondList's pair, so shared results are
    // secondList's objects.
    val all = (firstList.map(o => (o.getId, o)) ++ secondList.map(o => (o.getId, o))).toMap

    // Enum filter values are compared by identifier, not as enum objects, and the result is a
    // plain == on the attribute value.
    def matchesAttributeValue(obj: IDravivoObject, filterValue: Object): Boolean = {
      val value = obj.getValue[AnyRef](context, attributeName)
      val identifier = filterValue match {
        case enumValue: IMetaEnumValue => enumValue.getIdentifier
        // A decimal is matched as the Double that Float and Currency members hold.
        case decimal: java.math.BigDecimal => Double.box(decimal.doubleValue)
        case _ => filterValue
      }
      value == identifier
    }

    listOperation match {
      // True when every id of the second list is also in the first, so an empty second list always
      // yields true.
      case op: ModelContains => Boolean.box(secondIds.subsetOf(firstIds))
      case op: ModelUnion => new java.util.ArrayList[IDravivoObject]((firstIds | secondIds).map(all).asJava)
      case op: ModelIntersect => new java.util.ArrayList[IDravivoObject]((firstIds & secondIds).map(all).asJava)
      case op: ModelSubtract => new java.util.ArrayList[IDravivoObject]((firstIds -- secondIds).map(all).asJava)
      // Compares id sets, so order and repeats do not count: [a,b,a] equals [b,a].
      case op: ModelEquals => Boolean.box(firstIds == secondIds)
      case op: ModelFilter => {
        val filterValue = expression.evaluate(context, scopeVariables)
        // Unlike the set operations, filter keeps firstList's order and any repeated objects.
        new java.util.ArrayList[IDravivoObject](firstList.filter(o => matchesAttributeValue(o, filterValue)).asJava)
      }
      case op: ModelFind => {
        val filterValue = expression.evaluate(context, scopeVariables)
        // Returns the first match in list order, or null when nothing matches.
        firstList.find(o => matchesAttributeValue(o, filterValue)).getOrElse(null)
      }
      case op: ModelSort =>
        new java.util.ArrayList[IDravivoObject](sortObjects(context, op.getSortings.getSortings.asScala.toList, firstList.toList).asJava)
      case op => throw new DravivoRuntimeException("Undefined list operation '%s'".format(op))
    }
  }

  def sortObjects(context: IContext, sortings: List[ModelRetrieveSorting], objects: List[IDravivoObject]): List[IDravivoObject] = {
    // An attribute type missing from this map makes map(primitiveType) throw
    // NoSuchElementException when that sorting runs.
    val map = Map[PrimitiveType, Ordering[AnyRef]](
      PrimitiveType.Integer -> Ordering[Int].asInstanceOf[Ordering[AnyRef]],
      PrimitiveType.Long -> Ordering[Long].asInstanceOf[Ordering[AnyRef]],
      PrimitiveType.AutoNumber -> Ordering[Long].asInstanceOf[Ordering[AnyRef]],
      PrimitiveType.Float -> Ordering[Double].asInstanceOf[Ordering[AnyRef]],
      PrimitiveType.Currency -> Ordering[Double].asInstanceOf[Ordering[AnyRef]],
      PrimitiveType.Boolean -> Ordering[Boolean].asInstanceOf[Ordering[AnyRef]],
      PrimitiveType.DateTime -> Ordering[java.util.Date].asInstanceOf[Ordering[AnyRef]],
      PrimitiveType.Enum -> Ordering[String].asInstanceOf[Ordering[AnyRef]],
      PrimitiveType.String -> Ordering[String].asInstanceOf[Ordering[AnyRef]],
      PrimitiveType.HashString -> Ordering[String].asInstanceOf[Ordering[AnyRef]]
    )

    def getAttributeValue(obj: IDravivoObject, context: IContext, attributeName: String): AnyRef = {
      obj.getValue(context, attributeName)
    }

    def getSortOrdering(sorting: ModelRetrieveSorting, primitiveType: PrimitiveType) =
      // Descending order reverses the same Ordering.
      if (sorting.getSortOrder == ModelSortOrderEnum.ASCENDING) map(primitiveType)
      else map(primitiveType).reverse

    def sortByAttribute(sorting: ModelRetrieveSorting, list: List[IDravivoObject]): List[IDravivoObject] = {
      if (list.isEmpty)
        list
      else {
        val attributeName: String = Paths.getAttributeName(sorting.getAttributePath)

        // objects without a value are left out of the sort and appended after the sorted ones
        val (nonEmpty, empty) = list.partition(o => o.getValue(context, attributeName) != null)

        // The first object's meta object decides the ordering for the whole list.
        val primitiveType = component.core.getMetaObject(list.head.getType).getMetaPrimitive(attributeName).getType()
        // sortBy is stable, so objects with equal values keep the order left by the previous
        // sorting pass.
        nonEmpty.sortBy[AnyRef](o => getAttributeValue(o, context, attributeName))(getSortOrdering(sorting, primitiveType)) ++ empty
      }
    }

    // foldRight applies the last sorting first and the first sorting last, so the first one is the
    // primary key. For [name, age], objects are sorted by age, then stably by name, and age breaks
    // ties among equal names. Objects with no name value end up after all the others, still in age
    // order.
    sortings.foldRight[List[IDravivoObject]](objects)(sortByAttribute)
  }
}
