/*
 * Writes a name-value pair onto the given object through the given context, passing false as the
 * last argument to setValue.
 */
package com.dravivo 

import com.dravivo.systemwideinterfaces.core.IContext

import com.dravivo.core.objectmanagement.{DravivoObject}

final class SetAttribute(context: IContext, obj: DravivoObject) extends (((String, Any)) => Unit) {

    def setAttribute(tuple: (String, Any)) {
        val (name, value) = tuple
        obj.setValue(context, name, value, false)
    }

    def apply(tuple: (String, Any)) = setAttribute(tuple)

}
