/*
 * Serializes a Dravivo object into a JSONObject holding its id, type name, state, delete right and
 * a map of member name to member JSON. toJson makes a sudo clone of the caller's context and
 * passes it implicitly through membersToJson and memberToJson, so every member read uses that
 * clone. valueToJson chooses an encoding by member kind: reference sets become arrays of long ids,
 * single references a long id, and everything else goes through primitiveToJson. Null values come
 * out as JSONObject.NULL.
 */
package com.dravivo.core.objectmanagement

import java.math.BigDecimal
import java.nio.charset.StandardCharsets

import org.apache.commons.codec.binary.Base64
import org.json.{JSONArray, JSONObject}

import com.dravivo.core.objectmanagement.member.{DravivoHashString, DravivoObjectReference, DravivoObjectReferenceSet}
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoIdentifier, IDravivoObject, IDravivoObjectMember}

import scala.collection.JavaConverters._

class MxObjectToJson {
  def toJson(obj: IDravivoObject, initContext: IContext): JSONObject = {

    // Every member and value read below goes through this clone rather than through initContext
    // itself.
    implicit val sudoContext: IContext = initContext.createSudoClone

    // Only DravivoObjectImpl is accepted; any other IDravivoObject implementation throws
    // ClassCastException here.
    val mxObject: DravivoObjectImpl = obj.asInstanceOf[DravivoObjectImpl]
    val jsonObject = new JSONObject
    jsonObject.put("id", idToJson(mxObject.getId))
    jsonObject.put("type", mxObject.getMetaObject.getName)
    jsonObject.put("state", mxObject.getState.toString)
    jsonObject.put("hasDeleteRights", mxObject.hasDeleteRights)
    jsonObject.put("members", membersToJson(mxObject.getMembers(sudoContext).asScala))

    jsonObject

  }

  private def membersToJson(members: scala.collection.Map[java.lang.String, IDravivoObjectMember[_]])
                           (implicit sudoContext: IContext): JSONObject = {
    val jsonObject = new JSONObject()
    members.foreach({
      // Every member must be a DravivoObjectMember; any other member type throws MatchError.
      case (name: String, member: DravivoObjectMember[_]) => jsonObject.put(name, memberToJson(member))
    })
    jsonObject
  }

  private def memberToJson(m: DravivoObjectMember[_])
                          (implicit sudoContext: IContext): JSONObject = {
    val member: DravivoObjectMemberImpl[_] = m.asInstanceOf[DravivoObjectMemberImpl[_]]

    val jsonObject = new JSONObject
    jsonObject.put("state", member.getState.toString)
    jsonObject.put("memberValueState", member.getMemberValueState(sudoContext).toString)
    jsonObject.put("hasReadAccess", member.hasReadAccess)
    jsonObject.put("hasWriteAccess", member.hasWriteAccess)

    // Option turns a null value into None, which valueToJson writes as JSONObject.NULL; the
    // original value is handled the same way.
    jsonObject.put("value", valueToJson(member, Option(member.getValue(sudoContext))))
    jsonObject.put("originalValue", valueToJson(member, Option(member.getOriginalValue(sudoContext))))

    // This matches on the member as passed in, so only hash-string members get the extra isEmpty
    // flag.
    m match {
      case hash: DravivoHashString => jsonObject.put("isEmpty", hash.isEmpty())
      case _ => ()
    }

    jsonObject
  }

  /**
   * The result is typed Any because it may be a JSONArray, a Long, a String, a raw value or
   * JSONObject.NULL. The reference-set case is tested first, so it decides for any member that
   * matches both reference cases.
   */
  private def valueToJson(member: DravivoObjectMember[_], value: Option[Any]): Any = {
    (member match {
      case _: DravivoObjectReferenceSet =>
        refSetToJson(value.map(_.asInstanceOf[java.util.Collection[IDravivoIdentifier]].asScala))
      case _: DravivoObjectReference => refToJson(value.map(_.asInstanceOf[IDravivoIdentifier]))
      case _ => primitiveToJson(value)
    }).orElse(Some(JSONObject.NULL)).get
  }

  private def refSetToJson(value: Option[Iterable[IDravivoIdentifier]]) = {
    def toJsonArray(ids: Iterable[IDravivoIdentifier]) = {
      val jsonArray = new JSONArray
      // Ids are turned into longs and appended in the collection's iteration order.
      ids.map(idToJson).foreach(jsonArray.put)
      jsonArray
    }

    value.map(toJsonArray)
  }

  private def refToJson(value: Option[IDravivoIdentifier]) = value.map(idToJson)

  /**
   * Dates become epoch milliseconds, byte arrays become Base64 text (bytes 1,2,3 give "AQID"),
   * BigDecimal becomes its toString text, and all other values pass through unchanged.
   */
  private def primitiveToJson(value: Option[Any]) = value.map {
    case date: java.util.Date => date.getTime: Any
    case value: Array[Byte] => new String(Base64.encodeBase64(value), StandardCharsets.UTF_8): Any
    case value: BigDecimal => value.toString
    case value => value
  }

  /**
   * Ids are written as plain long numbers, both for the object itself and for references.
   */
  private def idToJson(id: IDravivoIdentifier) = id.toLong

}
