/*
 * Loads model files with ModelClassRegistry and ModelLoader, passing a proxy log node that
 * collects warnings and errors in problems, so the test can demand a load that reported none. Each
 * test instance has its own actor system, which stop shuts down. The shipped model is checked for
 * user roles, entities, an association and a microflow's actions and flows. A repeated class
 * registration and a missing model file are covered as well.
 */
package com.dravivo.modelstorage

import java.lang.reflect.{InvocationHandler, Method, Proxy}

import akka.actor.ActorSystem
import com.dravivo.logging.ILogNode
import com.dravivo.model.ModelClassMap
import com.dravivo.model.domainmodels.ModelEntity
import com.dravivo.model.microflows.{ModelActionActivity, ModelMicroflowBase}
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import org.junit.Assert._
import org.junit.{After, Test}

import scala.collection.JavaConverters._
import scala.collection.mutable

class ModelLoaderTest {
  /**
   * JUnit makes a new instance for each test, so each test gets its own actor system.
   */
  private val system = ActorSystem.create("model-loader-test")
  private val problems = mutable.Buffer[String]()

  /** A log node that records what the loader reports at warning level or above. */
  private val log = Proxy.newProxyInstance(getClass.getClassLoader, Array(classOf[ILogNode]), new InvocationHandler {
    // Every ILogNode call lands here. The is*Enabled checks return a boxed FALSE, because a null
    // returned for a primitive boolean would throw; the other methods get null.
    def invoke(p: AnyRef, m: Method, args: Array[AnyRef]): AnyRef = m.getName match {
      case "isDebugEnabled" | "isTraceEnabled" => java.lang.Boolean.FALSE
      // Only the first argument is kept, as text.
      case "warn" | "error" | "critical" => problems += String.valueOf(args(0)); null
      case _ => null
    }
  }).asInstanceOf[ILogNode]

  @After def stop(): Unit = system.shutdown()

  /**
   * Registers the model classes in a new registry before loading, as every load needs them.
   */
  private def load(file: String) = {
    val registry = new ModelClassRegistry(system)
    registry.registerClasses(ModelClassMap.classes())
    new ModelLoader(registry).loadModel(log, file)
  }

  @Test def loadsTheShippedModelIntoOneComponentStore(): Unit = {
    val store = new ProjectModelStoreImpl(load("runtime/model/model.mdp"), false)
    // Nil means the loader reported no warning or error.
    assertEquals(Nil, problems.toList)
    assertTrue(Set("Administrator", "User").subsetOf(store.getUserRoles.keySet.asScala.toSet))
    val component = store.getComponentStores.get(0)
    val entities = component.getModelEntities.asScala
    assertTrue(entities.contains("System.User"))
    val car: ModelEntity = entities("MyFirstModule.Car")
    // Counts taken from the shipped model: 5 validation rules and 1 event handler on Car.
    assertEquals(5, car.getValidationRules.size)
    assertEquals(1, car.getEventHandlers.size)
    val owner = component.getModelerAssociations.get("MyFirstModule.Car_Owner")
    assertEquals("MyFirstModule.Owner", owner.getChildPointer.getQualifiedName)

    val afterStartup: ModelMicroflowBase = component.getMicroflows.get("MyFirstModule.AfterStartup")
    // Keeps only the action activities and records the class name of each one's action.
    val actions = afterStartup.getObjectCollection.getObjects.asScala.collect { case a: ModelActionActivity => a.getAction.getClass.getSimpleName }
    assertTrue(actions.contains("ModelCommitAction"))
    // Every flow joins two objects of the microflow.
    for (flow <- afterStartup.getSequenceFlows.asScala) {
      assertNotNull(flow.getOriginPointer)
      assertNotNull(flow.getDestinationPointer)
    }
  }

  /** A second registration of the same classes is refused and keeps those registered before. */
  @Test def aRepeatedRegistrationKeepsTheRegisteredClasses(): Unit = {
    val registry = new ModelClassRegistry(system)
    registry.registerClasses(ModelClassMap.classes())
    registry.registerClasses(ModelClassMap.classes())
    // A class registered the first time can still be looked up after the second call.
    assertNotNull(registry.getClassInfo("DomainModels$Entity"))
  }

  @Test(expected = classOf[DravivoRuntimeException]) def refusesAMissingModelFile(): Unit =
    load("runtime/model/no-such-model.mdp")
}
