package com.dravivo

import com.dravivo.core.component.LocalComponent
import com.dravivo.languages.mxexpressions.MxExpression
import com.dravivo.model.microflows.ModelExpressionSplitCondition
import com.dravivo.model.microflows.ModelRuleSplitCondition
import com.dravivo.model.microflows.ModelSplitCondition
import com.dravivo.modules.microflowengine.actions.MicroflowAction
import com.dravivo.modules.microflowengine.microflow.Microflow

class SplitConditionAction(component: LocalComponent, condition: ModelSplitCondition, expression: MxExpression, microflowName: String, inputExpressions: java.util.Map[String, MxExpression]) extends MicroflowAction {

  def getName: String = ActionNames.splitAction

  def getInputVariableNames: java.util.Set[String] = {
     import scala.collection.JavaConversions._     
     val input1 = inputExpressions.values.flatMap(_.referencedVariables)
     // Rule splits may carry no expression, so only the rule parameter expressions contribute
     // then; converting to a Set drops variables referenced more than once.
     var input2 = if (expression == null) input1 else input1 ++ expression.referencedVariables
     setAsJavaSet(input2.toSet)     
  }

  override def getOutputVariableName: String = ActionNames.splitResult

  override def getInputConstants: java.util.Map[String, Object] = {
    import scala.collection.JavaConversions._
    mapAsJavaMap(Map[String, Object]((ActionNames.ruleNameKey, microflowName), (ActionNames.expressionKey, expression), (ActionNames.ruleParametersKey, inputExpressions), (ActionNames.conditionKey, condition)))
  }
  
  def execute(microflow: Microflow): Any = {    
    import scala.collection.JavaConversions._
    var context = microflow.getContext
    // Only expression and rule conditions are matched; any other condition type throws a
    // MatchError.
    condition match {
      case e:ModelExpressionSplitCondition => {
        expression.evaluate(microflow.getContext, microflow.getScopeVariables)
      }
      case r:ModelRuleSplitCondition => {
        val microflowStructure = component.microflowEngine.getMicroflowStructure(microflowName)
        val runContext = new MicroflowRunContext(component, context, microflowStructure, false, true)

        // Handle input expression
        microflowStructure.variables.foreach(parameter => {
          var s = parameter.name
          // Every parameter of the called rule needs an entry in inputExpressions, or the lookup
          // throws NoSuchElementException. Each is evaluated in the caller's context and scope.
          var o = inputExpressions(s).evaluate(context, microflow.getScopeVariables)
          runContext.setVariable(s, o)
        })

        // The rule runs synchronously, and its return value becomes this action's result.
        component.core.executeSync(runContext)
      }
    }
  }

}
