package com.dravivo 

import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier

import com.dravivo.core.action.user.Changer
import com.dravivo.core.component.LocalComponent
import com.dravivo.core.objectmanagement.DravivoObject
import com.dravivo.modules.microflowengine.microflow.Microflow
import com.dravivo.model.microflows.{ModelCommitEnum}

trait ChangeObjectSupport extends Changer {

    /**
     * Implementers decide how a variable value becomes identifiers.
     */
    def toIdList(ids: Any): java.util.List[IDravivoIdentifier]

    def toId(id: Any): IDravivoIdentifier

    def applyChange(component: LocalComponent, microflow: Microflow, obj: DravivoObject, changes: java.util.List[MemberChange], commitType: ModelCommitEnum, refreshAfterChange: Boolean)

    /**
     * Only a present list is joined; None stays None and an empty list gives an empty string.
     */
    def formatIds(ids: Option[List[IDravivoIdentifier]]): Option[String] = ids.map(new JoinIds)

}
