/*
 * Serializes a job context into one JSON object string. Feedback entries go under "instructions",
 * data validation results under "datavalidation", and an optional user exception message under
 * "userexception". The public toJson builds one JSONObject and three local helpers write into it
 * in turn, while the private toJson and toJsonArray turn nested argument values into JSON-ready
 * forms.
 */
package com.dravivo.systemwideinterfaces.core

import com.dravivo.core.objectmanagement.DataValidationInfo
import com.dravivo.core.component.ICore
import org.json.{JSONArray, JSONObject}

import scala.collection.JavaConverters._

class BackgroundJobResultToJson(core: ICore) {
  def toJson(jobContext: IContext, ueo: Option[UserException]): String = {
    val jsonObject = new JSONObject

    def feedbackToJson(fbl: Iterable[IFeedback]): JSONObject = {
      def fbToJson(fb: IFeedback): JSONObject = {
        val fbObj = new JSONObject()
        fbObj.put(FeedbackJSONFields.Target, fb.getTargetType().toString)
        fbObj.put(FeedbackJSONFields.FeedbackType, fb.getType().toString)

        val argsValue = new JSONArray()
        val params = fb.getParams.asScala

        // Each parameter becomes {name, type, value}; for example, a java.util.Date under key
        // "due" gives name "due", type "Date" and its epoch milliseconds as the value.
        params.foreach { case(k,v) => {
          val argEntry = new JSONObject()
          argEntry
            .put(FeedbackJSONFields.ArgName, k)
            .put(FeedbackJSONFields.ArgType, v.getClass.getSimpleName)
            .put(FeedbackJSONFields.ArgValue, toJson(v))

          argsValue.put(argEntry)
        }}
        fbObj.put(FeedbackJSONFields.Args, argsValue)
      }
      // JSONObject.put returns its receiver, so this helper hands back the shared outer object
      // rather than a new one.
      jsonObject.put(FeedbackJSONFields.Instructions, toJsonArray(fbl)(fbToJson))
    }

    def dataValidationToJson(dvl: Iterable[DataValidationInfo]): JSONObject = {
      def dvInfoToJson(info: DataValidationInfo): JSONObject = {
        def efToJson(entry: (String,String)): JSONObject = {
         val efObj = new JSONObject
         efObj.put(DataValidationInfoJSONFields.Name, entry._1)
         efObj.put(DataValidationInfoJSONFields.Message, entry._2)
        }

        val infoJson = new JSONObject
        infoJson.put(DataValidationInfoJSONFields.Guid, info.guid)
        infoJson.put(DataValidationInfoJSONFields.ErrorFields, toJsonArray(info.errorFields.asScala)(efToJson))
      }
      jsonObject.put(DataValidationInfoJSONFields.DataValidation, toJsonArray(dvl)(dvInfoToJson))
    }

    def userExceptionToJson = ueo.foreach(ue => {
      jsonObject.put(UserExceptionJSONFields.UserExc, ue.getMessage)
    })

    // Each helper writes a distinct key, so their order does not change the result.
    feedbackToJson(jobContext.getFeedbackList)
    dataValidationToJson(jobContext.getDataValidationList)
    userExceptionToJson

    jsonObject.toString
  }

  /**
    * Recursively map all kinds of objects to JSON-compatible values.
    */
  private def toJson(v: Any) : Any = v match {
    case d: java.util.Date => d.getTime
    case d: java.math.BigDecimal => d.toString
    case id: IDravivoIdentifier => id.toLong
    case i: Iterable[_] => toJsonArray(i)(toJson(_))
    case o: IDravivoObject => o.getId.toLong
    case o: Any => o
  }

  /**
    * Perform the mapping of one nesting level to a JSONArray
    */
  private def toJsonArray[A](i: Iterable[A])(f: A => Any): JSONArray = {
    val jsonArray = new JSONArray
    i map(f) foreach(jsonArray.put(_))
    jsonArray
  }

  /**
   * Lets java.util.Collection values be passed where an Iterable is expected, such as into
   * toJsonArray.
   */
  private implicit def toScalaIterable[A](c: java.util.Collection[A]): Iterable[A] = c.asScala
}
