package com.dravivo;

import com.dravivo.core.actionmanagement.ActionManager;
import com.dravivo.core.actionmanagement.CoreAction;
import com.dravivo.core.component.ICore;
import com.dravivo.logging.ILogNode;

import java.util.concurrent.Future;

import org.json.JSONObject;

/**
 * A system wide action that logs exceptions of finished futures and removes them
 * from the action manager.
 */
public class FutureCleanupAction extends CoreAction {
  

  private final ActionManager actionManager;
  private final ILogNode logger;

  /**
   * FutureCleanupAction is responsible for cleaning up the list of futures of the action manager
   */
  public FutureCleanupAction(ActionManager actionManager, ICore core) {
    super(core.createSystemContext());
    setSystemAction(true);
    metaInfo = new JSONObject().put("type", "ExceptionHandler");
    
    this.actionManager = actionManager;
    this.logger = core.getLogger("ActionManager");
  }

  /**
   * Iterate through all futures and process and remove them if they are done.
   */
  public Boolean processFutures() {
    int i = 0;
    // The index only advances when the future stays. Removing a done future shifts the next one
    // into slot i, so it must not be skipped.
    while(i < actionManager.getFuturesSize()) {
    	Future<?> future = actionManager.getFuture(i);
    	if(future.isDone()) {
    		//Check the future for exceptions and print these to the logfile
    		try {
				// get() on a done future returns at once. Here it serves only to surface any
				// exception the action threw, so it can be logged.
				future.get();
			} catch (Exception e) {
				logger.error("Exception in VOID action:: ", e);
			}
    		//Remove done action
    		actionManager.removeFuture(future);		
    	}
    	else 
    		i++;
    }
    return true;
  }

  @Override
  public Object execute() throws Exception {
    return processFutures();
  }
}
