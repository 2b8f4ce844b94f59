/*
 * Shared logic for actions that change object members from string input, for classes that supply
 * getComponent. changeMember parses and sets one member and turns a number-parse failure on a
 * primitive attribute into a localized field error in the DataValidationInfo. It wraps security
 * failures in a DravivoRuntimeException that names the session. validateObject then checks the
 * changed members, plus members whose equals-to or range validations refer to a changed member,
 * and adds any failures to the same DataValidationInfo. setSystemAttributes stamps changed-by and
 * changed-date.
 */
package com.dravivo.core.action.user

import java.util.Date

import scala.collection.JavaConversions.asScalaBuffer
import scala.collection.JavaConverters.mapAsScalaMapConverter

import com.dravivo.core.component.LocalComponent
import com.dravivo.core.objectmanagement.DravivoObject
import com.dravivo.core.objectmanagement.DataValidationInfo
import com.dravivo.core.objectmanagement.DataValidationUtil
import com.dravivo.core.objectmanagement.SecurityRuntimeException
import com.dravivo.core.log.LogManagerConstants
import com.dravivo.systemwideinterfaces.core.IContext
import com.dravivo.systemwideinterfaces.core.meta.IMetaObject
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.DataValidationRuntimeException
import com.dravivo.core.objectmanagement.meta.datavalidation.EqualsToValidation
import com.dravivo.core.objectmanagement.meta.datavalidation.RangeValidation
import com.dravivo.systemwideinterfaces.core.IDravivoObjectMember
import com.dravivo.util.paths.Paths

trait Changer {
  /**
   * This is evaluated when the trait is initialized, so getComponent must already return a
   * component at that point.
   */
  protected val logger = getComponent.core.getLogger(LogManagerConstants.CORE)
  def getComponent: LocalComponent

  protected def changeMember(context: IContext, mxObject : DravivoObject, memberName : String, value : String, dvInfo : DataValidationInfo) {
    val entity = getComponent.core.getMetaObject(mxObject.getType)
    require(entity != null, "entity should not be null.")

    try {
      setMemberValue(context, entity, mxObject, memberName, value, dvInfo)
    } catch {
      // Parse failures become field errors only for primitive attributes; for any other member the
      // exception is rethrown.
      case e: NumberFormatException => {
        val metaPrimitive = entity.getMetaPrimitive(memberName)
        if (metaPrimitive == null) {
          throw e
        }
        dvInfo.addErrorField(memberName, getValidationMessage(context, value, metaPrimitive.getType))
      }
      // The message names either the system session or the current user's name.
      case e: SecurityRuntimeException => {
         val userInfo =
          if (context.getSession.isSystemSession) "system session"
          else "user " + context.getSession.getUser.getName
        val message = "Changing member '%s' of '%s' by %s failed for security reasons: %s".format(memberName, entity.getName(), userInfo, e.getMessage)
        throw new DravivoRuntimeException(message, e)
      }
    }
  }

  private def setMemberValue(context: IContext, entity: IMetaObject, mxObject: DravivoObject, memberName: String, value: String, dvInfo: DataValidationInfo) {
    val member = mxObject.getMember(context, memberName)

    // Virtual members are only logged, and nothing is added to dvInfo for them.
    if (member.isVirtual()) {
      logger.error("Value can not be set for attribute '%s' of object '%s' as it is virtual".format(memberName, entity.getName()))
    } else {
      // The member is written only when its parsed value differs from the current value, or when
      // the object is new. For example, setting "5" on an existing member that already holds 5
      // writes nothing. A NumberFormatException thrown by getValueFromString reaches the handler
      // in changeMember.
      if (isDifferentValue(context, member, member.getValueFromString(value)) || mxObject.isNew()) {
        member.parseValueFromString(context, value, false)
      }
    }
  }

  /**
   * The comparison is null-aware: a null new value counts as different only when the current value
   * is non-null.
   */
  private def isDifferentValue(context: IContext, member: IDravivoObjectMember[_], newValue: Any) = {
    if (newValue == null) {
      member.getValue(context.createSudoClone) != null
    } else {
      !newValue.equals(member.getValue(context.createSudoClone))
    }
  }

  private def getValidationMessage(context: IContext, value: String, attrType: IMetaPrimitive.PrimitiveType): String = {
    // Any type not listed falls back to the default key, which goes through the same lookup as the
    // others.
    val messageKey = attrType match {
      case IMetaPrimitive.PrimitiveType.Currency => "dravivo.platform.invalid_currency"
      case IMetaPrimitive.PrimitiveType.DateTime => "dravivo.platform.invalid_date"
      case IMetaPrimitive.PrimitiveType.Float => "dravivo.platform.invalid_float"
      case IMetaPrimitive.PrimitiveType.Integer => messageKeyForInteger(value)
      case IMetaPrimitive.PrimitiveType.Long => messageKeyForLong(value)
      case _ => ""
    }

    // If the message key is not in the system text mapping, a DravivoRuntimeException is thrown
    // instead of returning a message.
    val i18nKey = getComponent.runtime.getModelProjectStore.getSystemTextKeyMapping.asScala.getOrElse(messageKey, {
      throw new DravivoRuntimeException("Could not find 18n key '%s' in system text library".format(messageKey))
    })

    getComponent.core.getInternationalizedString(context, i18nKey)
  }

  /**
   * Tells overflow apart from bad syntax. "3000000000" gives integer_above_max and "-3000000000"
   * gives integer_below_min. "12a" makes BigDecimal.exact throw, and "1.5" is in range, so both
   * give invalid_integer.
   */
  private def messageKeyForInteger(value: String) = {
    try {
      val decimal = BigDecimal.exact(value)
      if (decimal > Integer.MAX_VALUE) "dravivo.platform.integer_above_max"
      else if (decimal < Integer.MIN_VALUE) "dravivo.platform.integer_below_min"
      else "dravivo.platform.invalid_integer"
    } catch {
      case _: NumberFormatException => "dravivo.platform.invalid_integer"
    }
  }

  /**
   * Same classification as for integers, but against the bounds of a Java long.
   */
  private def messageKeyForLong(value: String) = {
    try {
      val decimal = BigDecimal.exact(value)
      if (decimal > java.lang.Long.MAX_VALUE) "dravivo.platform.long_above_max"
      else if (decimal < java.lang.Long.MIN_VALUE) "dravivo.platform.long_below_min"
      else "dravivo.platform.invalid_long"
    } catch {
      case _: NumberFormatException => "dravivo.platform.invalid_long"
    }
  }

  protected def setSystemAttributes(context : IContext, mxObject : DravivoObject) = {
    // Changed-by is set only for non-system sessions, using the id of the current user's object,
    // and both attributes are written through a sudo clone.
    if (mxObject.hasChangedByAttribute && (! context.getSession().isSystemSession()))
      mxObject.setChangedBy(context.createSudoClone(), context.getSession().getUser().getDravivoObject().getId())
    if (mxObject.hasChangedDateAttribute)
      mxObject.setChangedDate(context.createSudoClone(), new Date())
  }

  def validateObject (context : IContext, changedMemberNames : Set[String], mxObject : DravivoObject, dvInfo : DataValidationInfo) {
    val sudoContext = context.createSudoClone()
    // Validations that compare against a changed member must also be re-evaluated
    val memberNamesOfValidationsReferringChangedMembers = getComponent.core.getMetaObject(mxObject.getType()).getDataValidations().map{
      dv =>
      dv match {
        case equalsToValidation: EqualsToValidation => {
          if(changedMemberNames.contains(Paths.getAttributeName(equalsToValidation.getEqualsToAttributeAsString())))
            Seq(equalsToValidation.getMetaPrimitive.getName)
          else
            Nil
        }
        case rangeValidation: RangeValidation => {
          val referencedAttributes = Set(rangeValidation.getMaxAttributeAsString(), rangeValidation.getMinAttributeAsString()).map(Paths.getAttributeName(_))
          if(changedMemberNames.intersect(referencedAttributes).isEmpty)
            Nil
          else
            Seq(rangeValidation.getMetaPrimitive.getName)
        }
        case _ => Nil
      }
    }

    // A failed validation adds an error for that member instead of stopping, so all members are
    // checked.
    def validateMember(member: com.dravivo.core.objectmanagement.DravivoObjectMember[_]) {
      try{
        new DataValidationUtil(getComponent).validateObjectMember(sudoContext, mxObject, member, member.getValue(sudoContext))
      }
      catch {
        case e: DataValidationRuntimeException => dvInfo.addErrorField(member.getName(), e.getMessage())
      }
    }

    // Taking the union removes duplicate names, so each member is validated only once.
    val namesOfMembersToValidate = memberNamesOfValidationsReferringChangedMembers.flatten.toSet ++ changedMemberNames
    namesOfMembersToValidate.foreach{ memberName => validateMember(mxObject.getMember(sudoContext, memberName))}
  }
}
