/*
 * Gives the state store a system context for its storage calls.
 */
package com.dravivo.core.state

import com.dravivo.core.component.ICore
import com.dravivo.systemwideinterfaces.core.IContext

package object internal {

    def createContext(core: ICore): IContext = {
        core.createSystemContext
    }

}
