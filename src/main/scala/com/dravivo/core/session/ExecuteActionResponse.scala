/*
 * Holds one result value of any type R in an immutable case class.
 */
package com.dravivo.core.session

case class ExecuteActionResponse[R](result: R)
