/*
 * Maps storage type names to the model element classes that represent them, and exposes the table
 * as a Java map so Java-facing code can look a class up by name.
 */
package com.dravivo.model

import com.dravivo.modelstorage._
import com.dravivo.model.datasets._

import scala.collection.JavaConversions

object DataStorageModelClassMap {
  /**
   * The bounded wildcard lets every value be handled as a class of some ModelElement subtype.
   */
  val classes: java.util.Map[String, Class[_ <: ModelElement]] =
    // Keys use the dollar-separated nested-name form, so a lookup must pass exactly such a string,
    // for example DataSets$DataSet.
    JavaConversions.mapAsJavaMap(Map[String, Class[_ <: ModelElement]](
       "DataSets$DataSet" -> classOf[ModelDataSet],
   "DataSets$DataSetAccess" -> classOf[ModelDataSetAccess],
   "DataSets$DataSetColumn" -> classOf[ModelDataSetColumn],
   "DataSets$DataSetConstraintAccess" -> classOf[ModelDataSetConstraintAccess],
   "DataSets$DataSetDateTimeConstraint" -> classOf[ModelDataSetDateTimeConstraint],
   "DataSets$DataSetModuleRoleAccess" -> classOf[ModelDataSetModuleRoleAccess],
   "DataSets$DataSetNumericConstraint" -> classOf[ModelDataSetNumericConstraint],
   "DataSets$DataSetObjectConstraint" -> classOf[ModelDataSetObjectConstraint],
   "DataSets$DataSetParameter" -> classOf[ModelDataSetParameter],
   "DataSets$DataSetParameterAccess" -> classOf[ModelDataSetParameterAccess],
   "DataSets$JavaDataSetSource" -> classOf[ModelJavaDataSetSource],
   "DataSets$OqlDataSetSource" -> classOf[ModelOqlDataSetSource]
    ))
}
