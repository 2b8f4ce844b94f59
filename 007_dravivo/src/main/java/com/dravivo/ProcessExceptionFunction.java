/*
 * Scala two-argument function that passes an exception and a microflow to
 * MicroflowUtil.processException and returns Unit. Its type matches the handler parameter of
 * executeWithRollback. apply casts its arguments, so arguments of other types throw
 * ClassCastException.
 */
package com.dravivo;

import com.dravivo.modules.microflowengine.MicroflowUtil;
import com.dravivo.modules.microflowengine.microflow.Microflow;

import scala.Serializable;
import scala.runtime.AbstractFunction2;
import scala.runtime.BoxedUnit;

public final class ProcessExceptionFunction extends AbstractFunction2<Exception, Microflow, BoxedUnit> implements Serializable {
	public static final long serialVersionUID = 0L;
	
	public final void processException(Exception exception, Microflow e) {
		 MicroflowUtil.processException(exception, e);
	}
	
	@Override
	public final Object apply(Object v1, Object v2) {
		 processException((Exception)v1, (Microflow)v2);
		 return BoxedUnit.UNIT;
	}

	public ProcessExceptionFunction(ErrorNode errorNode) {
	}
}
