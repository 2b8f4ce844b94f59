package myfirstmodule.actions {
  import com.dravivo.systemwideinterfaces.core.{IContext, UserAction}

  /** Waits until its thread is interrupted, at most 30 seconds. */
  class WaitForInterrupt(context: IContext) extends UserAction[String](context) {
    override def executeAction(): String =
      try { Thread.sleep(30000); "slept" } catch { case _: InterruptedException => "interrupted" }
  }
}

package com.dravivo.core.session {
  import com.dravivo.testing.OwnRuntime
  import org.junit.Assert._
  import org.junit.Test

  import scala.collection.JavaConverters._
  import scala.concurrent.ExecutionContext.Implicits.global
  import scala.concurrent.duration._
  import scala.concurrent.{Await, Future}

  /**
   * interrupt_request stops a running request on the thread its dispatch recorded: a worker's when
   * not clustered, the caller's when clustered.
   */
  class InterruptRequestTest {
    private def interruptsARunningRequest(settings: (String, String)*): Unit = {
      val rt = new OwnRuntime(OwnRuntime.basePath(), true, settings: _*)
      try {
        rt.core.addUserAction(classOf[myfirstmodule.actions.WaitForInterrupt])
        // A direct call hands the constructor its arguments, the context first; run on a thread of
        // its own, it is monitored as a custom request.
        val context = rt.core.createSystemContext
        val result = Future(rt.core.execute[String](context, "MyFirstModule.WaitForInterrupt", context))
        val deadline = System.currentTimeMillis + 10000
        def waiting = { val r = rt.ok("get_current_runtime_requests"); r.keySet.asScala.map(_.toString).find(r.get(_).toString.contains("WaitForInterrupt")) }
        while (waiting.isEmpty && System.currentTimeMillis < deadline) Thread.sleep(50)
        val requestId = waiting.get
        assertTrue(rt.ok("interrupt_request", new org.json.JSONObject().put("request_id", requestId)).getBoolean("result"))
        assertEquals("interrupted", Await.result(result, 10.seconds))
      } finally rt.shutdown()
    }

    @Test def singleInstance(): Unit = interruptsARunningRequest()

    @Test def clustered(): Unit = interruptsARunningRequest("com.dravivo.core.IsClustered" -> "true")
  }
}
