/*
 * Most tests run microflows of the shipped model through the MicroflowFixture m, which is built
 * per test instance and shut down after each test. They check results, log lines and transaction
 * calls; as the assertions use it, m.transactions holds the calls of the latest run only. Tests
 * that need extra microflows call withModel. It writes the model from the Python helpers in
 * microflows followed by an edit, starts an OwnRuntime on it, and shuts the runtime down whatever
 * the outcome.
 */
package com.dravivo.modules.microflowengine

import com.dravivo.core.session.User
import com.dravivo.systemwideinterfaces.core.IDravivoObject
import com.dravivo.testing.OwnRuntime
import org.junit.Assert._
import org.junit.{After, Test}

import scala.collection.JavaConverters._

/**
 * microflows holds helper definitions that each edit can use. i makes a fresh id, node builds a
 * typed Microflows element, and act builds an ActionActivity whose action rolls back on error.
 * retrieve builds a database retrieve of a Car list with an XPath constraint. microflow adds a
 * named microflow whose start, objects and end are joined in order by sequence flows.
 */
object MicroflowEngineTest {
  /** Python for OwnRuntime.buildModel: adds a microflow of MyFirstModule that runs the activities one after the other. */
  val microflows: String =
    """import uuid
      |def i(): return str(uuid.uuid4())
      |def node(t, **k): return dict([('$Type', 'Microflows$' + t), ('$ID', i())] + list(k.items()))
      |def act(t, **k): return node('ActionActivity', Caption=t, Action=node(t, ErrorHandlingType='Rollback', **k))
      |def retrieve(name, xpath): return act('RetrieveAction', ResultVariableName=name, RetrieveSource=node('DatabaseRetrieveSource',
      |  Type='[MyFirstModule.Car]', XpathConstraint=xpath, Range=node('ConstantRange', SingleObject=False), NewSortings=node('Sortings', Sortings=[])))
      |def microflow(name, ret, params, objs, end):
      |  seq = [node('StartEvent')] + objs + [node('EndEvent', ReturnValue=end)]
      |  module('MyFirstModule')['Documents'].append(node('Microflow', Name=name, Documentation='', ReturnType=ret, ApplyEntityAccess=False,
      |    AllowConcurrentExecution=True, ConcurrencyErrorMicroflow='', ConcurrenyErrorMessage={'$Type': 'Texts$Text', '$ID': i()},
      |    ObjectCollection=node('MicroflowObjectCollection', Objects=[node('MicroflowParameter', Name=n, Type=t) for n, t in params] + seq),
      |    SequenceFlows=[node('SequenceFlow', OriginPointer=a['$ID'], DestinationPointer=b['$ID'], NewCaseValue=node('NoCase'),
      |                        IsErrorHandler=False) for a, b in zip(seq, seq[1:])]))
      |""".stripMargin
}

/**
 * Microflows of the shipped model, built at start by the runtime's microflow engine and run by
 * name with parameters, as ICore.execute runs them for callers.
 */
class MicroflowEngineTest {
  private val m = new MicroflowFixture

  /** A runtime of its own, started on the shipped model with the microflows that `edit` adds. */
  private def withModel(edit: String)(test: OwnRuntime => Unit): Unit = {
    // The model is rebuilt under the base path before the runtime starts. The finally shuts the
    // runtime down even when the test fails.
    val base = OwnRuntime.basePath()
    OwnRuntime.buildModel(base, MicroflowEngineTest.microflows + edit)
    val rt = new OwnRuntime(base, true)
    try test(rt) finally rt.shutdown()
  }

  @After def shutdown(): Unit = m.shutdown()

  /**
   * Reads the Code attribute of each object in a list result, keeping the list's order.
   */
  private def codes(result: AnyRef): List[String] =
    result.asInstanceOf[java.util.List[IDravivoObject]].asScala.map(_.getValue[String](m.context, "Code")).toList

  /**
   * Returns the message of the innermost cause.
   */
  private def rootMessage(e: Throwable): String = if (e.getCause == null) e.getMessage else rootMessage(e.getCause)

  @Test def buildsAndOptimisesEveryMicroflowAtStart(): Unit = {
    val engine = m.component.microflowEngine
    // These are the store's microflow names, which every top-level structure must match.
    val microflows = m.component.store.getMicroflows.keySet.asScala.toSet
    // Loop bodies get structures of their own, whose names contain .nested. after the microflow's
    // name. The remaining structures must match the store's microflows one to one.
    val (loops, top) = engine.getMicroflowStructures.asScala.partition(_._1.contains(".nested."))
    assertEquals(microflows, top.keySet)
    // Only these two microflows contain loops.
    assertEquals(Set("MyFirstModule.AfterStartup", "MyFirstModule.CountZones"), loops.keySet.map(_.split("\\.nested\\.")(0)))
    for ((name, s) <- engine.getMicroflowStructures.asScala) assertNotNull(name, s.getStartMicroflowObject)
  }

  @Test def runsAMicroflowByNameWithParameters(): Unit = {
    // 95 gives excellent; 50 is the lowest score asserted to pass, and 49 fails.
    assertEquals("excellent", m.run("Grade", "Score" -> 95L))
    assertEquals("pass", m.run("Grade", "Score" -> 50L))
    assertEquals("fail", m.run("Grade", "Score" -> 49L))
    // A single commit, from the latest run.
    assertEquals(Seq("commitTransaction"), m.transactions)
  }

  @Test def exclusiveSplitOnAnEnumerationTakesTheCaseOfItsValue(): Unit = {
    // Callers pass an enumeration by its key.
    assertEquals("warm", m.run("ColorName", "Color" -> "Red"))
    assertEquals("none", m.run("ColorName"))
    try {
      // Blue has no case of its own, so the engine finds no flow and reports the activity and the
      // value.
      m.run("ColorName", "Color" -> "Blue"); fail()
    } catch {
      case e: Exception => assertTrue(e.toString, rootMessage(e).contains(
        "No connecting flow found after processing activity 'Which color?' (gateway value: Blue) in microflow 'MyFirstModule.ColorName'"))
    }
  }

  /**
   * The edit inserts two flows ahead of the model's other flows: a default case and an
   * error-handler flow, both from the split to a new end that returns 'other'. Red still ends in
   * "warm", so their position in the list does not make them win.
   */
  @Test def exclusiveSplitWithAnErrorFlowTakesTheCaseBeforeTheDefault(): Unit = withModel(
    """d = document('MyFirstModule', 'ColorName')
      |split = [o for o in d['ObjectCollection']['Objects'] if o['$Type'] == 'Microflows$ExclusiveSplit'][0]
      |other = node('EndEvent', ReturnValue="'other'")
      |d['ObjectCollection']['Objects'].append(other)
      |d['SequenceFlows'][1:1] = [node('SequenceFlow', OriginPointer=split['$ID'], DestinationPointer=other['$ID'], NewCaseValue=c,
      |  IsErrorHandler=e) for c, e in [(node('EnumerationCase', Value='(default)'), False), (node('NoCase'), True)]]""".stripMargin) { rt =>
    val color = new java.util.HashMap[String, AnyRef](Map[String, AnyRef]("Color" -> "Red").asJava)
    assertEquals("warm", rt.core.execute[String](rt.core.createSystemContext, "MyFirstModule.ColorName", color))
  }

  @Test def loopStopsAtBreakAndSkipsAtContinue(): Unit = {
    // The body continues past zones west of UTC, breaks at StopCode and counts the others.
    val zones = java.util.Arrays.asList(m.zone("CET", 3600000), m.zone("EST", -18000000), m.zone("JST", 32400000), m.zone("UTC", 0))
    // With StopCode none, CET, JST and UTC are counted and EST is skipped, giving 3. With StopCode
    // JST, CET is counted, EST skipped and the loop breaks at JST, giving 1. An empty list runs no
    // body, giving 0.
    assertEquals(3L, m.run("CountZones", "Zones" -> zones, "StopCode" -> "none"))
    assertEquals(1L, m.run("CountZones", "Zones" -> zones, "StopCode" -> "JST"))
    assertEquals(0L, m.run("CountZones", "Zones" -> new java.util.ArrayList[IDravivoObject], "StopCode" -> "none"))
  }

  @Test def listOperationsCombineFilterSortAndFind(): Unit = {
    // Filter and find compare each object's member with the expression's value.
    val (cet, est, jst, utc) = (m.zone("CET", 3600000), m.zone("EST", -18000000), m.zone("JST", 32400000), m.zone("UTC", 0))
    val first = java.util.Arrays.asList(cet, est, jst)
    val second = java.util.Arrays.asList(jst, utc, cet)
    // Code stays null for the operations that don't use it.
    def op(operation: String, code: String = null) = codes(m.run("ZoneLists", "Operation" -> operation, "First" -> first, "Second" -> second, "Code" -> code))
    // Union keeps First's order and then adds UTC from Second. Intersect and subtract also keep
    // First's order.
    assertEquals(List("CET", "EST", "JST", "UTC"), op("union"))
    assertEquals(List("CET", "JST"), op("intersect"))
    assertEquals(List("EST"), op("subtract"))
    assertEquals(List("EST"), op("filter", "EST"))
    // Sorted by offset, highest first: JST 32400000, CET 3600000, EST -18000000.
    assertEquals(List("JST", "CET", "EST"), op("sort"))
    assertEquals("Zone JST false", m.run("FindZone", "Zones" -> first, "Others" -> second, "Code" -> "JST"))
    assertEquals("none true", m.run("FindZone", "Zones" -> first, "Others" -> java.util.Arrays.asList(est), "Code" -> "UTC"))
  }

  @Test def aggregatesOverAList(): Unit = {
    val zones = java.util.Arrays.asList(m.zone("CET", 3600000), m.zone("EST", -18000000), m.zone("UTC", 0))
    // Count, sum, minimum, maximum (Integer attribute: whole numbers), average (a Float).
    assertEquals("3 -14400000 -18000000 3600000 -4800000.0", m.run("OffsetSummary", "Zones" -> zones))
  }

  @Test def logsAndHandlesErrorsWithOrWithoutRollback(): Unit = {
    // Handling picks the error path inside Divide, and a nonzero divisor takes none of them.
    assertEquals("25", m.run("Divide", "Divisor" -> 4L, "Handling" -> "rollback"))
    // The log line goes to the MyFirstModule node with the divisor in it.
    assertTrue(m.logged.toString, m.logged.contains("MyFirstModule: Dividing by 4"))
    // Rollback: the microflow stops, its transaction is rolled back and the error reaches the caller.
    for (handling <- Seq("rollback", "rethrow")) try {
      m.run("Divide", "Divisor" -> 0L, "Handling" -> handling); fail(handling)
    } catch {
      case e: Exception => assertEquals(handling, "Division by zero", rootMessage(e))
    }
    // The latest run of the loop, rethrow, began its transaction calls with a rollback.
    assertEquals(Seq("rollbackTransaction"), m.transactions.take(1))
    // Custom: rolled back, then the error flow runs (in a new transaction) and reads $latestError.
    assertEquals("custom: Division by zero", m.run("Divide", "Divisor" -> 0L, "Handling" -> "custom"))
    assertEquals("rollbackTransaction", m.transactions.head)
    // Without rollback and continue: nothing is rolled back.
    assertEquals("without: Division by zero", m.run("Divide", "Divisor" -> 0L, "Handling" -> "without"))
    // Only a commit is recorded for this run.
    assertEquals(Seq("commitTransaction"), m.transactions)
    assertEquals("-1", m.run("Divide", "Divisor" -> 0L, "Handling" -> "continue"))
    assertEquals(Seq("commitTransaction"), m.transactions)
  }

  @Test def callsSubMicroflowsAndCatchesTheirErrors(): Unit = {
    assertEquals("pass excellent 2", m.run("GradeTwice", "Score" -> 50L))
    assertEquals("fail fail caught", m.run("GradeTwice", "Score" -> 0L))
    // Even though the error was caught, the latest run's first transaction call is a rollback.
    assertEquals("rollbackTransaction", m.transactions.head)
  }

  @Test def inheritanceSplitTakesTheMostSpecificCase(): Unit = {
    // The model lists the System.Error case before System.SoapFault; the optimiser orders them.
    assertEquals("error boom", m.run("Describe", "Error" -> m.instantiate("System.Error", "Message" -> "boom")))
    // A SoapFault takes the fault case, although the Error case comes first in the model.
    assertEquals("fault Client", m.run("Describe", "Error" -> m.instantiate("System.SoapFault", "Code" -> "Client")))
    assertEquals("none", m.run("Describe"))
  }

  @Test def changeVariableWithoutValueClearsIt(): Unit = withModel(
    """microflow('ClearAfterRetrieve', 'Boolean', [], [
      |  retrieve('Cars', ''),
      |  act('CreateVariableAction', VariableName='Text', Type='String', InitialValue="'x'"),
      |  act('ChangeVariableAction', ChangeVariableName='Text', Value='')], '$Text = empty')""".stripMargin) { rt =>
    // The optimiser looks past the retrieve for the variables each action reads, at start.
    assertEquals("RUNNING", rt.status)
    // Changing Text with an empty value makes $Text = empty true.
    assertEquals(true, rt.core.execute[AnyRef](rt.core.createSystemContext, "MyFirstModule.ClearAfterRetrieve", new java.util.HashMap[String, AnyRef]))
  }

  @Test def filterMatchesAFloatMemberWithADecimal(): Unit = withModel(
    """microflow('WeighingOneAndAHalf', '[MyFirstModule.Car]', [('Cars', '[MyFirstModule.Car]')], [
      |  act('ListOperationsAction', ResultVariableName='Result',
      |      NewOperation=node('Filter', ListName='Cars', Attribute='MyFirstModule.Car.Weight', Expression='1.5'))], '$Result')""".stripMargin) { rt =>
    val context = rt.core.createSystemContext
    // These cars are created but not committed; the list itself is the parameter.
    val cars = for (weight <- List(1.5, 2.5)) yield {
      val car = rt.core.instantiate(context, "MyFirstModule.Car")
      car.setValue(context, "Weight", Double.box(weight))
      car
    }
    val found = rt.core.execute[java.util.List[IDravivoObject]](context, "MyFirstModule.WeighingOneAndAHalf", Map[String, AnyRef]("Cars" -> cars.asJava).asJava)
    // Weight 1.5 equals the decimal 1.5 and 2.5 does not, so only the first car is returned.
    assertEquals(List(cars.head), found.asScala.toList)
  }

  @Test def retrieveConstraintTakesABooleanVariable(): Unit = withModel(
    "microflow('SoldCars', '[MyFirstModule.Car]', [('Sold', 'Boolean')], [retrieve('Cars', '[Sold = $Sold]')], '$Cars')") { rt =>
    val context = rt.core.createSystemContext
    val car = rt.core.instantiate(context, "MyFirstModule.Car")
    car.setValue(context, "Plate", "SOLD-1")
    car.setValue(context, "Sold", java.lang.Boolean.TRUE)
    rt.core.commit(context, car)
    // The constraint [Sold = $Sold] is filled with the Boolean parameter TRUE.
    val sold = rt.core.execute[java.util.List[IDravivoObject]](context, "MyFirstModule.SoldCars", Map[String, AnyRef]("Sold" -> java.lang.Boolean.TRUE).asJava)
    assertEquals(List("SOLD-1"), sold.asScala.map(_.getValue[String](context, "Plate")).toList)
  }

  @Test def positionalArgumentsOfOneEntityFillItsParametersInOrder(): Unit = withModel(
    "microflow('TwoCars', 'String', [('First', 'MyFirstModule.Car'), ('Second', 'MyFirstModule.Car')], [], \"$First/Plate + ' ' + $Second/Plate\")") { rt =>
    val context = rt.core.createSystemContext
    val cars = for (plate <- List("A-1", "B-2")) yield {
      val car = rt.core.instantiate(context, "MyFirstModule.Car")
      car.setValue(context, "Plate", plate)
      car
    }
    // The varargs fill First and then Second in declaration order, giving "A-1 B-2".
    assertEquals("A-1 B-2", rt.core.execute[String](context, "MyFirstModule.TwoCars", cars: _*))
  }

  @Test def setListFromItselfKeepsItsObjects(): Unit = withModel(
    """microflow('SetFromItself', '[MyFirstModule.Car]', [('Cars', '[MyFirstModule.Car]')],
      |  [act('ChangeListAction', ChangeVariableName='Cars', Type='Set', Value='$Cars')], '$Cars')""".stripMargin) { rt =>
    val context = rt.core.createSystemContext
    val cars = new java.util.ArrayList[IDravivoObject](java.util.Arrays.asList(rt.core.instantiate(context, "MyFirstModule.Car")))
    // Setting Cars to $Cars leaves its one object in place.
    assertEquals(1, rt.core.execute[java.util.List[IDravivoObject]](context, "MyFirstModule.SetFromItself", Map[String, AnyRef]("Cars" -> cars).asJava).size)
  }

  @Test def retrieveReadInOneBranchIsNotFoldedIntoAnAggregateOfAnother(): Unit = withModel(
    """s, r = node('StartEvent'), retrieve('Cars', '')
      |split = node('ExclusiveSplit', Caption='', ErrorHandlingType='Rollback', SplitCondition=node('ExpressionSplitCondition', Expression='$AsCount'))
      |text = act('CreateVariableAction', VariableName='Text', Type='String', InitialValue="'x'")
      |has = act('CreateVariableAction', VariableName='HasCars', Type='Boolean', InitialValue='$Cars != empty')
      |count = act('AggregateAction', AggregateVariableName='Cars', AggregateFunction='Count', Attribute='', VariableName='Count')
      |ends = [node('EndEvent', ReturnValue='$HasCars'), node('EndEvent', ReturnValue='$Count > 0')]
      |def flow(a, b, case=None): return node('SequenceFlow', OriginPointer=a['$ID'], DestinationPointer=b['$ID'], IsErrorHandler=False,
      |  NewCaseValue=node('EnumerationCase', Value=case) if case else node('NoCase'))
      |module('MyFirstModule')['Documents'].append(node('Microflow', Name='AnyCars', Documentation='', ReturnType='Boolean', ApplyEntityAccess=False,
      |  AllowConcurrentExecution=True, ConcurrencyErrorMicroflow='', ConcurrenyErrorMessage={'$Type': 'Texts$Text', '$ID': i()},
      |  ObjectCollection=node('MicroflowObjectCollection', Objects=[node('MicroflowParameter', Name='AsCount', Type='Boolean'), s, r, split, text, has, count] + ends),
      |  SequenceFlows=[flow(s, r), flow(r, split), flow(split, text, 'false'), flow(text, has), flow(has, ends[0]), flow(split, count, 'true'), flow(count, ends[1])]))
      |""".stripMargin) { rt =>
    // The list is read past the first activity of one branch, so the count in the other branch can't take its place.
    val context = rt.core.createSystemContext
    // One committed car, so the retrieve in either branch finds a list that is not empty.
    val car = rt.core.instantiate(context, "MyFirstModule.Car")
    car.setValue(context, "Plate", "CAR-1")
    rt.core.commit(context, car)
    // AsCount false returns $HasCars, and true returns $Count > 0; with the committed car both are
    // true.
    for (asCount <- List(false, true))
      assertEquals(true, rt.core.execute[AnyRef](context, "MyFirstModule.AnyCars", Map[String, AnyRef]("AsCount" -> Boolean.box(asCount)).asJava))
  }

  @Test def currentUserIsTheUserOfTheSession(): Unit = withModel("microflow('WhoAmI', 'String', [], [], '$currentUser/Name')") { rt =>
    val system = rt.core.createSystemContext
    val component = rt.launcher.getRuntime.getMainComponent
    // Creates a user, gives it the Administrator role and commits it before a session is opened
    // for it.
    val ann = new User(component, system, User.createUser(component, system, "ann"))
    ann.addUserRole("Administrator")
    ann.commit()
    // The context comes from that user's session, which makes $currentUser that user.
    val context = rt.core.initializeSession(rt.core.getUser(system, "ann"), null).createContext()
    assertEquals("ann", rt.core.execute[String](context, "MyFirstModule.WhoAmI", new java.util.HashMap[String, AnyRef]))
  }
}
