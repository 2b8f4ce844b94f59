/*
 * Static helper bodies for IMonitoredAction. monitor runs a function through the runtime's action
 * dispatching under the action's monitor context. It registers that context with the runtime for
 * the duration of the call, and afterwards deregisters it and collects the session's garbage on
 * every exit path. toString formats the action name with the context's execution id and type.
 * $init$ assigns a random UUID as the execution id, so the id exists before monitor copies it into
 * the context.
 */
package com.dravivo.systemwideinterfaces.core;

import com.dravivo.core.component.ICore;
import com.dravivo.core.component.MxRuntime;
import com.dravivo.ComponentNames;

import java.lang.ref.WeakReference;
import java.util.UUID;

import scala.Function0;
import scala.Predef$;
import scala.StringContext;
import scala.collection.Seq;

public abstract class IMonitoredAction$class{
    public IMonitoredAction$class(){ }

    /**
     * The context is stamped with the action's execution id and type before dispatch, so handlers
     * see them. The context is registered through a WeakReference, and that same reference object
     * is the one removed in finally.
     */
    public static Object monitor(final IMonitoredAction action, final MxRuntime runtime, final Function0 f) {
        final ICore core = runtime.getMainComponent().core();
        final WeakReference contextReference = new WeakReference(
                action.monitorContext());

        try {
            action.monitorContext().setExecutionId(action.executionId());
            action.monitorContext().setExecutionType(action.executionType());

            runtime.addExecutionContext(contextReference);
            return runtime.getActionDispatching().handleAction(
                    action.monitorContext(), f);
        } catch (Error err) {
            core.getLogger(ComponentNames.ACTION_MANAGER).critical(
                    new StringContext(Predef$.MODULE$.wrapRefArray(new String[] {
                            "Error in execution of monitored action ", "" }))
                            .s(Predef$.MODULE$.genericWrapArray(new Object[] { action })), err);
            throw err;
        } catch (Exception ex) {
            // Only execution types other than CLIENT, WEB_SERVICE and CUSTOM are logged here;
            // those three are rethrown without logging.
            if ((action.executionType() != IContext.ExecutionType.CLIENT)
                    && (action.executionType() != IContext.ExecutionType.WEB_SERVICE)
                    && (action.executionType() != IContext.ExecutionType.CUSTOM)) {

                core.getLogger(ComponentNames.ACTION_MANAGER).error(
                        new StringContext(Predef$.MODULE$.wrapRefArray(new String[] {
                                "Exception in execution of monitored action ", "" })).s(
                                Predef$.MODULE$.genericWrapArray(new Object[] { action })),
                        ex);
                // scheduled events do not rethrow the exception
                if ((action.executionType() == IContext.ExecutionType.SCHEDULED_EVENT)) {
                    return null;
                }
            }

            throw ex;
        } finally {
            // This runs on success, error and exception alike, so garbage is collected for the
            // context's session and the context is deregistered even when the action fails.
            runtime.getActionDispatching().collectGarbage(
                    action.monitorContext().getSession().getId());
            runtime.removeExecutionContext(contextReference);

        }
    }

    public static String toString(final IMonitoredAction action) {
        return new StringContext(Predef$.MODULE$.wrapRefArray(new String[] {
                "'", "' (execution id: ", ", execution type: ", ")" }))
                .s(Predef$.MODULE$.genericWrapArray(new Object[] {
                        action.monitorActionName(),
                        action.monitorContext().getExecutionId(),
                        action.monitorContext().getExecutionType() }));
    }

    public static void $init$(IMonitoredAction action)
    {
        action.com$dravivo$systemwideinterfaces$core$IMonitoredAction$_setter_$executionId_$eq(UUID.randomUUID().toString());
    }
}
