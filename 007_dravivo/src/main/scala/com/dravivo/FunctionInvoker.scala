/*
 * Runs a side-effecting function on a value by delegating to FunctionRunner.run.
 */
package com.dravivo 

final object FunctionInvoker {

    def invoke[T](it: T, f: T => Unit) = FunctionRunner.run(it, f)

}
