/*
 * Sweeps the action manager's pending futures as a system action. It logs the exception of each
 * finished void action and removes finished futures so they are not checked again.
 */
package com.dravivo;

import com.dravivo.core.actionmanagement.ActionManager;
import com.dravivo.core.actionmanagement.CoreAction;
import com.dravivo.core.component.ICore;
import com.dravivo.logging.ILogNode;

import java.util.concurrent.Future;

import org.json.JSONObject;

public class ExceptionHandlerAction extends CoreAction {

    private final ActionManager actionManager;

    private final ILogNode logger;

    public ExceptionHandlerAction(ActionManager actionManager, ICore core) {
        super(core.createSystemContext());
        setSystemAction(true);
        this.metaInfo = new JSONObject().put("type", "ExceptionHandler");
        this.actionManager = actionManager;
        logger = core.getLogger("ActionManager");
    }

    public Boolean processFutures() {
        // The size is re-read on every iteration, and i grows only past unfinished futures. After
        // a removal the same index is checked again for the future that moved into it.
        for (int i = 0; i < actionManager.getFuturesSize(); /*increment in loop*/) {
            Future future = actionManager.getFuture(i);
            if (future.isDone()) {
                try {
                    // get() rethrows any exception raised by the finished action
                    future.get();
                } catch (Exception e) {
                    logger.error("Exception in VOID action:: ", e);
                }
                actionManager.removeFuture(future);
            } else {
                i++;
            }
        }
        // Always returns true; failures are logged, never rethrown.
        return true;
    }

    @Override
    public Object execute() throws Exception {
        return processFutures();
    }
}
