/*
 * Turns an org.json object into a Java HashMap, recursing so that nested objects become maps,
 * arrays become Scala sequences and JSON null becomes a real null.
 */
package com.dravivo.core.conf

import scala.collection.JavaConversions._

import org.json.{JSONArray, JSONObject}

object JSONConverter {

  def convertToMap(json: JSONObject): java.util.Map[String, AnyRef] = {
    def getValue(value: Any): Object = {
      value match {
        case array: JSONArray => convertToList(array)
        case objectValue: JSONObject => convertToMap(objectValue)
        case _ => if (value == JSONObject.NULL) null else value.asInstanceOf[Object]
      }
    }

    def convertToList(array: JSONArray): Iterable[Object] = {
      (0 until array.length).map(array.get) map {a => {getValue(a)}}
    }

    val result = new java.util.HashMap[String, AnyRef]
    // A null input yields an empty map; for example {"a":[1,null]} gives a -> Seq(1, null).
    if (json != null) {
      json.keys.asInstanceOf[java.util.Iterator[String]] foreach {param =>
        result.put(param, getValue(json.get(param)))
      }
    }
    result
  }

}
