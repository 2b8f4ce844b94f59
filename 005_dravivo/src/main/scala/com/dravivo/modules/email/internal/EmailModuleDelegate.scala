/*
 * Declares the email module's one delegate call, which sends a message through an SMTP
 * configuration with HTML and plain bodies, a subject, To, Cc and Bcc lists and attachments, and
 * can fail with CoreException.
 */
package com.dravivo.modules.email.internal

import java.util

import com.dravivo.core.CoreException
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}
import com.dravivo.modules.email.interfaces.ISMTPConfiguration

trait EmailModuleDelegate {
  @throws[CoreException]
  def mail(configuration: ISMTPConfiguration, htmlmsg: String, plainmsg: String, subject: String,
           to: util.List[String], cc: util.List[String], bcc: util.List[String], context: IContext,
           attachments: util.List[IDravivoObject]): Unit
}
