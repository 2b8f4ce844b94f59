/*
 * Supplies the system context used by every session state store operation.
 */
package com.dravivo.core.state.internal

package object mxdb {

  import com.dravivo.systemwideinterfaces.core.IContext
  import com.dravivo.core.component.ICore

  def createContext(core: ICore): IContext = {
    core.createSystemContext
  }

}
