/*
 * Implicitly converts any IContext to the action Context for this package.
 */
package com.dravivo.core.action

import com.dravivo.systemwideinterfaces.core.IContext

package object user {

  /**
   * A plain cast, so non-Context implementations throw ClassCastException.
   */
  implicit def toContext(c: IContext): com.dravivo.core.action.Context = c.asInstanceOf[com.dravivo.core.action.Context]

}
