/*
 * Message carrying a session context and the action to run in it.
 */
package com.dravivo.core.session

import com.dravivo.systemwideinterfaces.core.IContext

case class ExecuteAction[R](context: IContext, execute: () => R)
