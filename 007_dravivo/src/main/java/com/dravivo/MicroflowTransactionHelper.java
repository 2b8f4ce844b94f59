/*
 * Runs a Scala function, and if it throws, rolls back the microflow's transaction first and then
 * hands the exception and microflow to the handler function; the exception is not rethrown.
 */
package com.dravivo;

import com.dravivo.modules.microflowengine.microflow.Microflow;

import scala.Function0;
import scala.Function2;
import scala.runtime.BoxedUnit;

public abstract class MicroflowTransactionHelper {

	public static void reset(ExecutionContext context){
	}
	
	
	public static void executeWithRollback(ExecutionContext context, Function0<BoxedUnit> function, Microflow microflow, Function2<Exception, Microflow, BoxedUnit> exception) {
		try{
			function.apply$mcV$sp();
		}catch(Exception e){
			microflow.getContext().rollbackTransAction();
			exception.apply(e, microflow);
		}
	}
}
