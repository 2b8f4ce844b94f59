package com.dravivo.webui.internal.component

import java.util

import com.dravivo.systemwideinterfaces.core.IFeedback.{FormTarget, MessageType}
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoIdentifier}

/**
  * CustomJavaActionDelegate
  *
  * Delegate through which custom Java actions add client feedback to an action context.
  */
trait CustomJavaActionDelegate {

  /**
   * This Method add a Feedback action to the given context. This could be used to give the user feedback / error message
   * after running a Java action. The user can specify a type of message as well as a message to show.
   *
   * @param context     The action context for which this feedback is generated.
   * @param messageType The type of feedback.
   * @param message     The message that should be shown.
   * @param blocking    Whether the message should be blocking.
   */
  def addTextMessageFeedback(context: IContext,
                             messageType: MessageType,
                             message: String,
                             blocking: Boolean)

  /**
   * Adds a refresh object client action operation to the given context. This client action refreshes the object
   * with the given id if it is shown on the current page/screen. This could be used to refresh any data changes
   * that are made to an object after a page has opened. Use this when the object itself is changed.
   *
   * @param context The action context for which this action is added.
   * @param id      The ID of the object that should be refreshed.
   **/
  def addRefreshObjectFeedback(context: IContext,
                               id: IDravivoIdentifier)

  /**
   * Adds a refresh object list client action operation to the given context. This client action refreshes the
   * objects with the given IDs. This could be used to refresh any data changes that are made to a list of objects,
   * after a page has opened. Use this when one of the objects is changed
   *
   * @param context The action context for which this action is added.
   * @param ids     A list of IDs that identify all objects that should be refreshed.
   **/
  def addRefreshObjectListFeedback(context: IContext,
                                   ids: util.List[IDravivoIdentifier])

  /**
   * Adds a client action operation to the given context. This client action notifies the pages that the data for the
   * given object class is changed. When all objects of class 'Customer' are changed (for example when adding,
   * caused by a commit), the refresh grid feedback should be used.
   *
   * @param context     The action context for which this feedback is generated.
   * @param objectClass The name of the class that should be refreshed.
   **/
  def addRefreshClass(context: IContext,
                      objectClass: String)

  /**
   * Adds a client action operation to the given context. This client action opens the given form. Make sure the form
   * is not a pop-up form but a regular form.
   *
   * @param context           The action context for which this action should be added.
   * @param formName          Indicates which form must be opened.
   * @param target            Indicates how the form must be opened.
   * @param currentIdentifier The Dravivo Object identifier of the object.
   * @param constraints       A sequence of Dravivo Object ids that have been used to go through. Cannot be null use empty list instead.
   */
  def addOpenFormFeedback(context: IContext,
                          formName: String,
                          target: FormTarget,
                          currentIdentifier: IDravivoIdentifier,
                          constraints: util.List[IDravivoIdentifier])

  /**
   * Adds a client action operation to the given context. This client action opens the given form. Make sure the form
   * is not a pop-up form but a regular form.
   *
   * @param context           The action context for which this action should be added.
   * @param formName          Indicates which form must be opened.
   * @param title             Indicates the form's title if it can have multiple instances with different titles. This value should be null when it's not needed (i.e. when form can't have multiple instances with different titles).
   * @param target            Indicates how the form must be opened.
   * @param currentIdentifier The Dravivo Object identifier of the object.
   * @param constraints       A sequence of Dravivo Object ids that have been used to go through. Cannot be null use empty list instead.
   */
  def addOpenFormFeedback(context: IContext,
                          formName: String,
                          title: String,
                          target: FormTarget,
                          currentIdentifier: IDravivoIdentifier,
                          constraints: util.List[IDravivoIdentifier])

  /**
   * Adds a client action operation to the given context. This client action opens the given form in a popup or as
   * in-out scope parameter. This form has extra parameters that specify the size of the form. These are only taken
   * into account if the form target is set to popup...
   *
   * @param context           The action context for which this action should be added.
   * @param formName          Indicates which form must be opened.
   * @param target            Indicates how the form must be opened. If it is not a popup form then the width and height settings will be ignored.
   * @param isResizable       Indicates whether the popup form can be resized by the user
   * @param width             Will set, if the form target is popup, the width of the form. Will be ignored if < 0
   * @param height            Will set, if the form target is popup, the height of the form. Will be ignored if < 0
   * @param currentIdentifier The Dravivo Object identifier of the object.
   * @param constraints       A sequence of Dravivo Object ids that have been used to go through. Cannot be null use empty list instead.
   */
  def addOpenFormFeedback(context: IContext,
                          formName: String,
                          target: FormTarget,
                          isResizable: Boolean,
                          width: Int,
                          height: Int,
                          currentIdentifier: IDravivoIdentifier,
                          constraints: util.List[IDravivoIdentifier])

  /**
   * Adds a client action operation to the given context. This client action opens the given form in a popup or as
   * in-out scope parameter. This form has extra parameters that specify the size of the form. These are only taken
   * into account if the form target is set to popup...
   *
   * @param context           The action context for which this action should be added.
   * @param formName          Indicates which form must be opened.
   * @param title             Indicates the form's title if it can have multiple instances with different titles. This value should be null when it's not needed (i.e. when form can't have multiple instances with different titles).
   * @param target            Indicates how the form must be opened. If it is not a popup form then the width and height settings will be ignored.
   * @param isResizable       Indicates whether the popup form can be resized by the user
   * @param width             Will set, if the form target is popup, the width of the form. Will be ignored if < 0
   * @param height            Will set, if the form target is popup, the height of the form. Will be ignored if < 0
   * @param currentIdentifier The Dravivo Object identifier of the object.
   * @param constraints       A sequence of Dravivo Object ids that have been used to go through. Cannot be null use empty list instead.
   */
  def addOpenFormFeedback(context: IContext,
                          formName: String,
                          title: String,
                          target: FormTarget,
                          isResizable: Boolean,
                          width: Int,
                          height: Int,
                          currentIdentifier: IDravivoIdentifier,
                          constraints: util.List[IDravivoIdentifier])

  /**
   * Adds a client action operation to the given context. This client action executes the login action. When the user
   * is already logged in, this feedback will never get through. No error message will be shown, this method fails
   * silently.
   *
   * @param context The action context for which this action should be added.
   */
  def addLoginFeedback(context: IContext)

  /**
   * Adds a client action operation to the given context. This client action executes the logout action.
   *
   * @param context The action context for which this action should be added.
   */
  def addLogoutFeedback(context: IContext)

  /**
   * This method closes the page that called this Java action. (Normally, this will be a pop-up form, but not
   * necessarily)
   *
   * @param context The action context for which this feedback is added.
   */
  def addCloseCallerFeedback(context: IContext)

}
