/*
 * Lets IContext values be passed wherever Context is needed, by casting.
 */
package com.dravivo.core
import com.dravivo.core.action.Context
import com.dravivo.systemwideinterfaces.core.IContext

package object actionmanagement {
  implicit def toContext(c: IContext): Context = c.asInstanceOf[Context]
}
