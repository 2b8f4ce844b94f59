/*
 * Pairs a changed member's name with that member's current value on the given object, read through
 * the given context.
 */
package com.dravivo 

import com.dravivo.systemwideinterfaces.core.IContext

import com.dravivo.core.objectmanagement.{DravivoObject}

final class ToNameValuePair(context: IContext, obj: DravivoObject) extends (MemberChange => (String, AnyRef)) {

    def toNameValuePair(it: MemberChange) = {
        (it.memberName, obj.getValue[AnyRef](context, it.memberName))
    }

    override def apply(it: MemberChange) = toNameValuePair(it)

}
