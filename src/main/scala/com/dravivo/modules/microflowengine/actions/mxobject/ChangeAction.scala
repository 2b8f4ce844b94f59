/*
 * Microflow action that changes the object held in one input variable. Its inputs are that
 * variable plus every variable the change expressions reference, and it exposes its commit type,
 * refresh flag and change items as constants. On execute, it resolves the object and passes it
 * with the change items to ChangeObjectSupport.applyChange, which validates the changes, applies
 * them, commits and refreshes.
 */
package com.dravivo.modules.microflowengine.actions.mxobject

import collection.JavaConversions._

import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier

import com.dravivo.core.actionmanagement.ActionManager

import com.dravivo.core.component.LocalComponent
import com.dravivo.core.objectmanagement.DravivoObject
import com.dravivo.ChangeObjectSupport

import com.dravivo.modules.microflowengine.actions.MicroflowAction
import com.dravivo.modules.microflowengine.actions.impl.MicroflowActionConstants
import com.dravivo.modules.microflowengine.microflow.Microflow
import com.dravivo.modules.microflowengine.MicroflowUtil

import com.dravivo.model.microflows.ModelCommitEnum

import scala.collection.mutable.Buffer

class ChangeAction(component: LocalComponent, commitType: ModelCommitEnum, inputVariable: String, changes: java.util.List[ChangeActionItem], refreshAfterChange: java.lang.Boolean) extends ChangeObjectSupport with MicroflowAction {

    val actionManager: ActionManager = component.actionManager

    override def getName = MicroflowActionConstants.CHANGE

    override def getComponent = component

    /**
     * The set union keeps a variable that is both the input and used in an expression only once.
     */
    override def getInputVariableNames: java.util.Set[String] = Set(inputVariable) ++ collectReferencedVariables

    override def getInputConstants: java.util.Map[String, Object] = Map[String, Object](MicroflowActionConstants.COMMIT_TYPE -> commitType, MicroflowActionConstants.REFRESH_IN_CLIENT -> refreshAfterChange, MicroflowActionConstants.CHANGES -> changes)

    def collectReferencedVariables: Buffer[String] = changes.flatMap(_.getExpression.referencedVariables)

    /**
     * ChangeObjectSupport uses this for ADD, REMOVE and reference-set values, and uses toId for
     * single references.
     */
    override def toIdList(o: Any): java.util.List[IDravivoIdentifier] = MicroflowUtil.translateVariableValueToIdList(o)

    override def toId(o: Any): IDravivoIdentifier = MicroflowUtil.translateVariableValueToId(o)

    def executeChange(microflow: Microflow) {
        // Only the variable lookup runs under the sudo context. applyChange takes its own contexts
        // from the microflow.
        implicit val context = microflow.getContext.getSudoContext

        val obj = MicroflowUtil.translateVariableValueToObj(microflow.getScope.getVariable(inputVariable)).asInstanceOf[DravivoObject]
        // A missing object fails here with IllegalArgumentException, before any state is stored or
        // changed.
        require(obj != null, "Change object '%s' should not be null".format(inputVariable))

        applyChange(component, microflow, obj, changes, commitType, refreshAfterChange)
    }

    override def execute(microflow: Microflow): Any = executeChange(microflow)

}
