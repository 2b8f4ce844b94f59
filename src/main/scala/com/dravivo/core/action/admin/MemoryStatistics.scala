/*
 * Builds a JSON snapshot of JVM memory from the platform management beans: one entry per memory
 * pool with its used bytes and heap flag, then flat init, committed, used and max byte figures for
 * heap and non-heap memory.
 */
package com.dravivo.core.action.admin

import java.lang.management.{MemoryType, ManagementFactory}
import scala.collection.JavaConverters._
import org.json
import org.json.{JSONArray, JSONObject}

object MemoryStatistics {

  def get: json.JSONObject = {
    val memoryUsage = new JSONObject()
    // zipWithIndex pairs each pool with its position in the bean list, so the first pool reported
    // gets index 0.
    val beans = ManagementFactory.getMemoryPoolMXBeans.asScala.zipWithIndex
    val memoryPools = new JSONArray()
    for((b, i) <- beans) {
      val p = new JSONObject()
      p.put("index", i)
      p.put("name", b.getName)
      p.put("usage", b.getUsage.getUsed)
      p.put("is_heap", b.getType == MemoryType.HEAP)

      memoryPools.put(p)
    }
    memoryUsage.put("memorypools", memoryPools)

    val memoryMXBean = ManagementFactory.getMemoryMXBean
    memoryUsage.put("init_nonheap", memoryMXBean.getNonHeapMemoryUsage.getInit)
    memoryUsage.put("committed_nonheap", memoryMXBean.getNonHeapMemoryUsage.getCommitted)
    memoryUsage.put("used_nonheap", memoryMXBean.getNonHeapMemoryUsage.getUsed)
    // getMax returns -1 when no maximum is defined, and that -1 is stored unchanged.
    memoryUsage.put("max_nonheap", memoryMXBean.getNonHeapMemoryUsage.getMax)

    memoryUsage.put("init_heap", memoryMXBean.getHeapMemoryUsage.getInit)
    memoryUsage.put("committed_heap", memoryMXBean.getHeapMemoryUsage.getCommitted)
    memoryUsage.put("used_heap", memoryMXBean.getHeapMemoryUsage.getUsed)
    memoryUsage.put("max_heap", memoryMXBean.getHeapMemoryUsage.getMax)

    return memoryUsage
  }
}
