package com.dravivo.core.cache.internal

import java.util.concurrent.TimeoutException

import akka.util.Timeout

import scala.concurrent._
import scala.concurrent.duration._
import scala.util.{Failure, Success, Try}

trait Waiter {

  implicit val timeout = Timeout(60.seconds)

  // Blocks for the result; yields timeoutValue if the future does not complete in time.
  def awaitResult[T](future: Future[Any], convertValue: Any => T, timeoutValue: T): T = {
    // Blocks the calling thread. convertValue runs outside the Try, so its exceptions propagate
    // too.
    Try(Await.result(future, timeout.duration)) match {
      case Success(value) =>
        convertValue(value)
      case Failure(exception) =>
        exception match {
          case timeout: TimeoutException =>
            timeoutValue
          case _ =>
            throw exception
        }
    }
  }
}
