/*
 * Rebuilds a background job's stored result from its JSON string as three parts: feedback
 * instructions, data validation entries and an optional user exception. fromJson parses the string
 * once and passes the same JSONObject to three private readers. The implicit JSONArrayExt gives
 * org.json arrays Scala-style map and foreach, which those readers use. Object-typed feedback
 * arguments are loaded through the core with the caller's context.
 */
package com.dravivo.systemwideinterfaces.core

import java.math.BigDecimal
import java.util.Date

import org.json.{JSONArray, JSONException, JSONObject}
import java.util

import com.dravivo.core.component.LocalComponent
import com.dravivo.core.conf.JSONConverter
import com.dravivo.core.objectmanagement.{DataValidationInfo, DravivoIdentifier}
import com.dravivo.systemwideinterfaces.DravivoRuntimeException

class JsonToBackgroundJobResult(component: LocalComponent) {

  val core = component.core
  val logger = core.getLogger("BackgroundJobInfo")

  /**
   * Only the parse step is wrapped; if the Instructions or DataValidation key is missing,
   * getJSONArray throws a raw JSONException.
   */
  def fromJson(context: IContext, asyncId: Long, jsonString: String) : (List[Feedback], List[DataValidationInfo], Option[UserException]) = {
    val json = try {
      new JSONObject(jsonString)
    } catch {
      case e: JSONException ⇒
        // The raw stored string is logged before the error is rethrown as DravivoRuntimeException.
        logger.error("An error occurred while creating JSONObject from stored result: '" + jsonString + "'", e)
        throw new DravivoRuntimeException("The stored result of the background job with id '" + asyncId +"' is not a valid json string.", e)
    }
    (getFeedbackList(context, json), getDataValidationList(json), getUserException(json))

  }

  private def getFeedbackList(context: IContext, json: JSONObject) = {
    def toFeedback(fb : Any): Feedback = {
      val fbJson = fb.asInstanceOf[JSONObject]
      val feedback = new Feedback(context)
      feedback.feedbackType = IFeedback.Type.valueOf(fbJson.getString(FeedbackJSONFields.FeedbackType))
      feedback.targetType = IFeedback.TargetType.valueOf(fbJson.getString(FeedbackJSONFields.Target))
      val params = new util.HashMap[String, Object]()
      // This loop compiles through JSONArrayExt.foreach, because JSONArray is not a Scala
      // collection.
      for (argValue <- fbJson.getJSONArray(FeedbackJSONFields.Args)) {
        val argJson = argValue.asInstanceOf[JSONObject]
        val key = argJson.getString(FeedbackJSONFields.ArgName)
        // The stored type tag picks the conversion. DravivoObjectImpl reloads the object by its
        // numeric id. BigDecimal is rebuilt from a string so no precision is lost. Date reads
        // milliseconds since the epoch.
        val value = argJson.getString(FeedbackJSONFields.ArgType) match {
          case "DravivoObjectImpl" => core.retrieveId(context, new DravivoIdentifier(component, argJson.getLong(FeedbackJSONFields.ArgValue)))
          case "BigDecimal" => new BigDecimal(argJson.getString(FeedbackJSONFields.ArgValue))
          case "Date" => new Date(argJson.getLong(FeedbackJSONFields.ArgValue))
          case _ =>
            // let the JSON converter determine the value of any other argument type
            import scala.collection.JavaConverters._
            // Wrapping the value in a one-key object makes convertToMap return a single entry, so
            // head._2 is exactly that value.
            val entry = new JSONObject()
            entry.put(key, argJson.get(FeedbackJSONFields.ArgValue))
            JSONConverter.convertToMap(entry).asScala.head._2
        }

        // If two arguments share a name, the later one overwrites the earlier in the HashMap.
        params.put(key, value)
      }
      feedback.params = params
      feedback
    }

    val fbl = json.getJSONArray(FeedbackJSONFields.Instructions)
    fbl map toFeedback
  }

  private def getDataValidationList(json: JSONObject) = {
    def toDataValidation(dv : Any) = {
      def toErrorField(ef : Any) : Tuple2[String,String] = {
        val efJson = ef.asInstanceOf[JSONObject]
        (efJson.getString(DataValidationInfoJSONFields.Name), efJson.getString(DataValidationInfoJSONFields.Message))
      }
      val dviJson = dv.asInstanceOf[JSONObject]
      val dvi = new DataValidationInfo(dviJson.getLong(DataValidationInfoJSONFields.Guid))
      val efs = dviJson.getJSONArray(DataValidationInfoJSONFields.ErrorFields)
      // Error fields are added to the DataValidationInfo in array order.
      efs map toErrorField foreach { case (n, m) => dvi.addErrorField(n, m) }
      dvi
    }

    val dvl = json.getJSONArray(DataValidationInfoJSONFields.DataValidation)
    dvl map toDataValidation
  }

  private def getUserException(json: JSONObject) =
    // If the key is absent the result is None; if present, its string becomes a Custom-category
    // UserException.
    if (json.has(UserExceptionJSONFields.UserExc))
      Some(new UserException(UserException.ExceptionCategory.Custom, json.getString(UserExceptionJSONFields.UserExc)))
    else None

  /**
   * Indices run from 0 until length, so an empty array gives Nil. Callers cast each element to
   * JSONObject, so any other element type fails with ClassCastException.
   */
  implicit class JSONArrayExt(jsonArray: JSONArray) {
    def map[A](f: Any ⇒ A): List[A] = {
      import scala.collection.JavaConverters._
      (0 until jsonArray.length).map(jsonArray.get).map(f).toList
    }

    def foreach[A](f: Any ⇒ A): Unit = {
      import scala.collection.JavaConverters._
      (0 until jsonArray.length).map(jsonArray.get).foreach(f)
    }
  }
}
