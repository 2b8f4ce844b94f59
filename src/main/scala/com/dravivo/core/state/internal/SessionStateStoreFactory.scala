/*
 * Picks the session state store and its monitoring service from the runtime configuration.
 * Clustered runtimes get a database- or Redis-backed store chosen by name; otherwise state stays
 * in memory. toTuple unpacks the pair.
 */
package com.dravivo.core.state.internal

import com.dravivo.core.component.{LocalComponent, MxRuntime}
import com.dravivo.core.conf.MxRuntimeConfiguration
import com.dravivo.core.objectmanagement.{JsonToMxObject, MxObjectToJson}
import com.dravivo.core.state.{SessionStateMonitoring, SessionStateStore}
import com.dravivo.core.state.internal.mxdb.{MxDbSessionStateMonitoring, MxDbSessionStateStore}
import com.dravivo.core.state.internal.redis.Redis2StepMapSessionStateStore

case class SessionStateStoreResult(stateStore: SessionStateStore, monitoring: SessionStateMonitoring) {
  def toTuple = (stateStore, monitoring)
}

object SessionStateStoreFactory {
  def apply(runtime: MxRuntime, component: LocalComponent, config: MxRuntimeConfiguration): SessionStateStoreResult = {
    if (config.isClustered) {
      val impl = config.stateStoreImplementation
      // Only "mxdb" and "redis" are matched; any other name throws a MatchError here.
      impl match {
        case "mxdb" => {
          val dbStateService = new MxDbSessionStateStore(component, new MxObjectToJson(), new JsonToMxObject())
          val dbMonitoringService = new MxDbSessionStateMonitoring(component.core)
          new SessionStateStoreResult(dbStateService, dbMonitoringService)
        }
        // The Redis store also implements monitoring, so one instance fills both slots.
        case "redis" => {
          val redisStateService = new Redis2StepMapSessionStateStore(config, component, new MxObjectToJson(), new JsonToMxObject())
          new SessionStateStoreResult(redisStateService, redisStateService)
        }
      }
    } else {
      // Without clustering, one in-memory object backed by the runtime's actor system serves as
      // both store and monitoring.
      val inMem = new InMemorySessionStateStoreAndMonitoring(component, runtime.getActorSystem)
      new SessionStateStoreResult(inMem, inMem)
    }
  }
}
