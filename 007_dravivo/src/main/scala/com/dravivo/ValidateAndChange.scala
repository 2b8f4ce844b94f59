/*
 * Wraps ChangeObjectSupport.validateAndChange as a function over member changes. It fixes the
 * context, scope, object and validation info, so every change it is applied to is evaluated,
 * validated and written with the same state.
 */
package com.dravivo 

import com.dravivo.systemwideinterfaces.core.IContext

import com.dravivo.core.objectmanagement.DataValidationInfo
import com.dravivo.core.objectmanagement.{DravivoObject}

import com.dravivo.modules.microflowengine.microflow.Scope

final class ValidateAndChange(support: ChangeObjectSupport, context: IContext, scope: Scope, validationInfo: DataValidationInfo, obj: DravivoObject) extends (MemberChange => Unit) {

    def validateAndChange(member: MemberChange) {
        support.validateAndChange(context, scope, obj, member, validationInfo)
    }

    def apply(member: MemberChange) = validateAndChange(member)

}
