package com.dravivo.core.action.system;

import com.dravivo.core.actionmanagement.ActionManager;
import com.dravivo.core.component.ICore;
import com.dravivo.core.actionmanagement.CoreAction;
import com.dravivo.logging.ILogNode;
import org.json.JSONObject;

import java.util.concurrent.Future;

/**
 * System action that drains finished background futures from the action manager.
 */
public class ExceptionHandler extends CoreAction<Boolean> {

    private final ActionManager actionManager;
    private final ILogNode logger;

    /*
     * This action checks the futures of actions that have been executed in the background,
     * logs any exception thrown by a finished action and removes the finished futures
     * from the queue.
     */
    public ExceptionHandler(ActionManager actionManager, ICore core) {
        super(core.createSystemContext());
        this.setSystemAction(true);
        this.setMetaInfo(new JSONObject().put("type", "ExceptionHandler"));

        this.actionManager = actionManager;
        this.logger = core.getLogger("ActionManager");

    }

    @Override
    public Boolean execute() {
        // The index only advances past futures that are still running, because removing a finished
        // one shifts later entries down into the current slot.
        for (int index = 0; index < actionManager.getFuturesSize(); )
        {
            Future uncastedFuture = actionManager.getFuture(index);
            if (uncastedFuture.isDone()) {
                try {
                    // get() on a finished future rethrows its failure, so this is where errors
                    // from void background actions get logged.
                    uncastedFuture.get();
                } catch (Exception e) {
                    logger.error("Exception in VOID action:: ", e);
                }
                actionManager.removeFuture(uncastedFuture);
            }
            else {
                index++;
            }
        }
        return true;
    }
}
