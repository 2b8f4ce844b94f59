/*
 * Rebuilds a DravivoObjectImpl from its JSON form. The "type" name picks a fresh scheme instance,
 * then its id, state and delete rights are set, and each entry of "members" is applied to the
 * member of the same name. The metamodel decides how each member's JSON is read, with separate
 * paths for hash strings, auto-numbers, single references, reference sets and other primitives.
 * Reference ids become DravivoIdentifier values bound to the session's LocalComponent, and
 * JSONObject.NULL becomes null. Every lookup and setter runs with a sudo clone of the caller's
 * context, passed implicitly together with the component.
 */
package com.dravivo.core.objectmanagement

import java.nio.charset.StandardCharsets
import java.util.Date
import com.dravivo.core.component.LocalComponent
import com.dravivo.core.objectmanagement.member.{DravivoHashString, DravivoObjectReference, DravivoObjectReferenceSet}
import com.dravivo.systemwideinterfaces.core._
import com.dravivo.systemwideinterfaces.core.meta.{IMetaAssociation, IMetaObject, IMetaPrimitive}
import org.apache.commons.codec.binary.Base64
import org.json.{JSONArray, JSONObject}
import scala.collection.JavaConverters._

class JsonToMxObject {
  def toMxObject(jsonObject: JSONObject, initialContext: IContext): IDravivoObject = {
    // Both implicits feed the private helpers below, so every member read and write uses this sudo
    // clone instead of initialContext.
    implicit val sudoContext: IContext = initialContext.createSudoClone
    implicit val localComponent: LocalComponent = initialContext.getSession.getComponent

    val mxObject = localComponent.schemeManager().getInstance(sudoContext, jsonObject.getString("type")).asInstanceOf[DravivoObjectImpl]
    mxObject.setId(toMxId(jsonObject.getLong("id")))
    mxObject.setState(IDravivoObject.ObjectState.valueOf(jsonObject.getString("state")))
    // opt yields null for a missing key, and the cast keeps that null, so delete rights stay unset
    // instead of becoming false.
    mxObject.hasDeleteRights = jsonObject.opt("hasDeleteRights").asInstanceOf[java.lang.Boolean]

    // Uses JSONObjectExt to walk every key of "members". Each value is matched only as a
    // JSONObject holding value, originalValue, states and access flags.
    jsonObject.getJSONObject("members").foreach { (memberName, value) =>
      value match {
        case memberObject: JSONObject => setObjectMember(mxObject, memberName, memberObject)
      }
    }

    mxObject
  }

  private def setObjectMember(mxObject: DravivoObject, memberName: String, memberObject: JSONObject)
                             (implicit sudoContext: IContext, localComponent: LocalComponent): Unit = {

    // getMember runs under the sudo context, so the lookup itself needs no access rights.
    val member = mxObject.getMember(sudoContext, memberName).asInstanceOf[DravivoObjectMemberImpl[Any]]

    // Virtual members only receive their access rights
    if (!member.isVirtual) {
      determineMemberType(mxObject.getMetaObject, memberName) match {
        case p: IMetaPrimitive if p.getType == IMetaPrimitive.PrimitiveType.HashString =>
          val mxHashString = member.asInstanceOf[DravivoHashString]
          // The org.json get result is wrapped by the implicit asOption, so JSONObject.NULL
          // reaches valueFromJson as None and is stored as null.
          mxHashString.setInitialHash(valueFromJson(mxObject.getMetaObject, memberName, memberObject.get("originalValue")).asInstanceOf[String])
          mxHashString.setHash(sudoContext, valueFromJson(mxObject.getMetaObject, memberName, memberObject.get("value")).asInstanceOf[String])
          mxHashString.setIsEmpty(memberObject.getBoolean("isEmpty"))
        // For auto-numbers only the original value is restored, and no current value is set.
        case p: IMetaPrimitive if p.getType == IMetaPrimitive.PrimitiveType.AutoNumber =>
          member.setInitialValue(valueFromJson(mxObject.getMetaObject, memberName, memberObject.get("originalValue")))
        case a: IMetaAssociation if a.getType == IMetaAssociation.AssociationType.REFERENCE =>
          member.setInitialValue(refFromJson(memberObject.get("originalValue")))
          member.asInstanceOf[DravivoObjectReference].setValueFromDeserialization(sudoContext, refFromJson(memberObject.get("value")))
        case a: IMetaAssociation if a.getType == IMetaAssociation.AssociationType.REFERENCESET =>
          member.setInitialValue(refSetFromJson(memberObject.get("originalValue")).toList.asJava)
          // Ids are copied into a LinkedHashSet so the JSON array order is kept.
          member.asInstanceOf[DravivoObjectReferenceSet].setValueFromDeserialization(sudoContext, collection.mutable.LinkedHashSet(refSetFromJson(memberObject.get("value")):_*))
        case _ =>
          member.setInitialValue(valueFromJson(mxObject.getMetaObject, memberName, memberObject.get("originalValue")))
          member.setValue(sudoContext, valueFromJson(mxObject.getMetaObject, memberName, memberObject.get("value")), false)
      }
      member.setState(IDravivoObjectMember.MemberState.valueOf(memberObject.getString("state")))
      member.setMemberValueState(IDravivoObjectMember.MemberValueState.valueOf(memberObject.getString("memberValueState")))
    }

    // These flags are applied even to virtual members, and a missing key leaves them null.
    member.hasReadAccess = memberObject.opt("hasReadAccess").asInstanceOf[java.lang.Boolean]
    member.hasWriteAccess = memberObject.opt("hasWriteAccess").asInstanceOf[java.lang.Boolean]
  }

  private def toMxId(id: Long)(implicit localComponent: LocalComponent): DravivoIdentifier =
    new DravivoIdentifier(localComponent, id)

  private def valueFromJson(metaObject: IMetaObject, memberName: String, value: Option[Any]): Any =
    determineMemberType(metaObject, memberName) match {
      // Only primitive members are matched here. Reference members go through refFromJson and
      // refSetFromJson instead.
      case p: IMetaPrimitive => primitiveFromJson(p, value).orNull
    }

  // Looks the member up as primitive, then as parent association, then as child association
  private def determineMemberType(metaObject: IMetaObject, memberName: String): Any =
    asOption(metaObject.getMetaPrimitive(memberName))
      .orElse(asOption(metaObject.getMetaAssociationParent(memberName)))
      .orElse(asOption(metaObject.getMetaAssociationChild(memberName)))
      .orNull

  /**
   * Converts by meta type. For example, DateTime 0 becomes new Date(0), and Decimal 12.5 becomes
   * BigDecimal("12.5") via toString. Binary is Base64-decoded and wrapped as a byte WrappedArray,
   * and other types pass through unchanged.
   */
  private def primitiveFromJson(metaPrimitive: IMetaPrimitive, value: Option[Any]): Option[Any] =
    value.map { v =>
      metaPrimitive.getType match {
        case IMetaPrimitive.PrimitiveType.DateTime => new Date(v.asInstanceOf[Long])
        case IMetaPrimitive.PrimitiveType.Binary =>
          new collection.mutable.WrappedArray.ofByte(Base64.decodeBase64(v.asInstanceOf[String].getBytes(StandardCharsets.UTF_8)))
        case IMetaPrimitive.PrimitiveType.Decimal => new java.math.BigDecimal(v.toString)
        case _ => v
      }
    }

  private def refFromJson(value: Option[Any])(implicit localComponent: LocalComponent): DravivoIdentifier =
    // A None input gives null. A Long such as 42 gives DravivoIdentifier(localComponent, 42).
    value.map(_.asInstanceOf[Long]).map(id => toMxId(id)).orNull

  private def refSetFromJson(value: Option[Any])(implicit localComponent: LocalComponent): Seq[DravivoIdentifier] =
    // A None input gives Nil. An array [3, 5] gives two identifiers in that order.
    value.map(jsonArray => jsonArray.asInstanceOf[JSONArray].map(_.asInstanceOf[Long]).map(id => toMxId(id))).getOrElse(Nil)

  private implicit class JSONObjectExt(jsonObject: JSONObject) {
    def foreach(f: (String, Any) => Unit): Unit = jsonObject.keys().asInstanceOf[java.util.Iterator[String]].asScala.foreach(k => f(k, jsonObject.get(k)))
  }

  private implicit class JSONArrayExt(jsonArray: JSONArray) {
    /**
     * Reads the array by index from 0 to length - 1, so the mapped result keeps the element order.
     */
    def map[B](f: Any => B): Seq[B] = (0 until jsonArray.length).map(jsonArray.get).map(f).toSeq
  }

  // JSONObject.NULL and null both become None
  private implicit def asOption(value: Any): Option[Any] = if (JSONObject.NULL == value) None else Option(value)
}
