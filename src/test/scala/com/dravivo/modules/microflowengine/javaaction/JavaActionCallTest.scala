// The action registry keys a user action by its class name less ".actions.", lowercased, and a
// microflow calls a Java action by its qualified model name: MyFirstModule.RepeatText is the class
// myfirstmodule.actions.RepeatText.
package myfirstmodule.actions {
  import com.dravivo.systemwideinterfaces.core.{IContext, UserAction}

  /** Repeats the text; the microflow's Integer arrives widened to Long. */
  class RepeatText(context: IContext, text: String, times: AnyRef) extends UserAction[String](context) {
    /**
     * The result is the repeated text, a slash and the runtime class name of times, so the test
     * sees both the repetition and the type the engine passed. With text "ab" and a Long 3 it
     * gives "ababab/Long"; any other boxed type would fail the cast to java.lang.Long.
     */
    override def executeAction(): String = text * times.asInstanceOf[java.lang.Long].intValue + "/" + times.getClass.getSimpleName
  }
}

package com.dravivo.modules.microflowengine.javaaction {
  import com.dravivo.testing.OwnRuntime
  import org.junit.Assert._
  import org.junit.Test

  import scala.collection.JavaConverters._

  /** A microflow's Java action call runs the registered user action and takes its result. */
  class JavaActionCallTest {
    /**
     * A model script for OwnRuntime.buildModel. It adds to MyFirstModule the Java action
     * RepeatText (String Text and Integer Times, returning String) and the microflow
     * CallRepeatText. The start event flows to an activity that calls the action with the
     * microflow's own $Text and $Times and stores the result as Repeated, then on to an end event
     * returning $Repeated. i() gives each element a fresh id; start, call and end are drawn first
     * so that both sequence flows can point at them.
     */
    private val model =
      """import uuid
        |def i(): return str(uuid.uuid4())
        |def flow(a, b): return {'$Type': 'Microflows$SequenceFlow', '$ID': i(), 'OriginPointer': a, 'DestinationPointer': b,
        |                        'NewCaseValue': {'$Type': 'Microflows$NoCase', '$ID': i()}, 'IsErrorHandler': False}
        |def par(t, n, ty): return {'$Type': t, '$ID': i(), 'Name': n, 'Type': ty}
        |start, call, end = i(), i(), i()
        |module('MyFirstModule')['Documents'] += [
        |  {'$Type': 'JavaActions$JavaAction', '$ID': i(), 'Name': 'RepeatText', 'Documentation': '', 'ReturnType': 'String',
        |   'Parameters': [par('JavaActions$JavaActionParameter', 'Text', 'String'), par('JavaActions$JavaActionParameter', 'Times', 'Integer')]},
        |  {'$Type': 'Microflows$Microflow', '$ID': i(), 'Name': 'CallRepeatText', 'Documentation': '', 'ReturnType': 'String',
        |   'ApplyEntityAccess': False, 'AllowConcurrentExecution': True, 'ConcurrencyErrorMicroflow': '',
        |   'ConcurrenyErrorMessage': {'$Type': 'Texts$Text', '$ID': i()},
        |   'ObjectCollection': {'$Type': 'Microflows$MicroflowObjectCollection', '$ID': i(), 'Objects': [
        |     par('Microflows$MicroflowParameter', 'Text', 'String'), par('Microflows$MicroflowParameter', 'Times', 'Integer'),
        |     {'$Type': 'Microflows$StartEvent', '$ID': start},
        |     {'$Type': 'Microflows$ActionActivity', '$ID': call, 'Caption': 'Repeat', 'Action': {
        |       '$Type': 'Microflows$JavaActionCallAction', '$ID': i(), 'ErrorHandlingType': 'Rollback',
        |       'JavaAction': 'MyFirstModule.RepeatText', 'ResultVariableName': 'Repeated', 'ParameterMappings': [
        |         {'$Type': 'Microflows$JavaActionParameterMapping', '$ID': i(), 'Parameter': 'MyFirstModule.RepeatText.Text', 'Argument': '$Text'},
        |         {'$Type': 'Microflows$JavaActionParameterMapping', '$ID': i(), 'Parameter': 'MyFirstModule.RepeatText.Times', 'Argument': '$Times'}]}},
        |     {'$Type': 'Microflows$EndEvent', '$ID': end, 'ReturnValue': '$Repeated'}]},
        |   'SequenceFlows': [flow(start, call), flow(call, end)]}]""".stripMargin

    @Test def microflowCallsTheRegisteredJavaActionWithItsParameters(): Unit = {
      val base = OwnRuntime.basePath()
      OwnRuntime.buildModel(base, model)
      val rt = new OwnRuntime(base, true)
      try {
        assertEquals("RUNNING", rt.status)
        // Registered after the runtime has started and before execute, so the microflow's call
        // finds the action under the key the registry derives from the class name.
        rt.core.addUserAction(classOf[myfirstmodule.actions.RepeatText])
        // Times goes in as a boxed Int; the expected "/Long" suffix shows that the engine widens
        // it before the action receives it.
        val params = Map[String, AnyRef]("Text" -> "ab", "Times" -> Int.box(3)).asJava
        assertEquals("ababab/Long", rt.core.execute[String](rt.core.createSystemContext, "MyFirstModule.CallRepeatText", params))
      } finally rt.shutdown()
    }
  }
}
