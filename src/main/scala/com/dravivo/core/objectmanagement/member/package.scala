/*
 * Lets code in this package pass an IContext where a Context is needed, by casting it.
 */
package com.dravivo.core.objectmanagement

import com.dravivo.core.action.Context
import com.dravivo.systemwideinterfaces.core.IContext

package object member {

  implicit def toContext(c:IContext): Context = c.asInstanceOf[Context]
}
