/*
 * Keeps a case-insensitive map from action names to user action classes, where a name is the class
 * name with its first ".actions." segment dropped. Registration, deregistration and lookup all
 * lower-case with the English locale, so their keys agree.
 */
package com.dravivo.core.actionmanagement

import java.util.Locale

import com.dravivo.core.component.MxRuntime
import com.dravivo.core.log.LogManagerConstants
import com.dravivo.logging.ILogNode
import com.dravivo.systemwideinterfaces.core.UserAction

class ActionRegistry(private[this] val runtime: MxRuntime) extends IActionRegistry {
  private var userActionClassesByName = scala.collection.mutable.Map[String, Class[_ <: UserAction[_]]]()
  private val logger: ILogNode = runtime.getLogger(LogManagerConstants.CORE)

  /**
   * For "mod.actions.DoIt" this gives "mod.DoIt". Only the first occurrence is replaced, and names
   * without it come back unchanged.
   */
  private[actionmanagement] def convertToActionName(classOrActionName: String): String = {
    classOrActionName.replaceFirst("\\.actions\\.", ".")
  }

  def validateAndConvertToActionName(classOrActionName: String): String =  {
    val actionName = convertToActionName(classOrActionName)
    // An unknown name only logs a warning and is still returned. The microflow check uses the
    // converted name in its original case.
    if (!userActionClassesByName.contains(actionName.toLowerCase(Locale.ENGLISH)) && !runtime.getMainComponent.store.getMicroflows.containsKey(actionName)) {
      logger.warn(s"Action with name '$actionName' is not a known action yet. Add the user action before referring to this action.")
    }
    actionName
  }

  override def registerUserAction(userActionClass: Class[_ <: UserAction[_]]): Unit = {
    val name: String = convertToActionName(userActionClass.getName).toLowerCase(Locale.ENGLISH)
    // A class whose converted name is already present replaces the earlier entry.
    userActionClassesByName += name -> userActionClass
    logger.debug(s"Registered action '$name'")
  }

  def deregisterUserAction(userActionClass: Class[_ <: UserAction[_]]): Unit = {
    val name: String = convertToActionName(userActionClass.getName).toLowerCase(Locale.ENGLISH)
    userActionClassesByName -= name
  }

  /**
   * Throws NoSuchElementException for a name that was never registered or was deregistered.
   */
  def getUserActionClass(actionName: String): Class[_ <: UserAction[_]] = userActionClassesByName(actionName.toLowerCase(Locale.ENGLISH))
}

object ActionRegistry
