/*
 * Front for data requests: retrieves go to a RetrieveHandler and change batches to an
 * UpdateHandler, both built from the same connection bus. retrieve logs the incoming request and,
 * on failure, may wrap the error with a text of the request. processUpdates passes straight
 * through without logging or wrapping.
 */
package com.dravivo;

import com.dravivo.connectionbus.ConnectionBusException;
import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.logging.ILogNode;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataSet;
import com.dravivo.systemwideinterfaces.connectionbus.requests.types.IGetRequest;
import com.dravivo.systemwideinterfaces.core.IContext;

import org.apache.commons.lang3.SystemUtils;

/**
 * Routes the incoming retrieveData and changes methods to the proper
 * RetrieveHandler or UpdateHandler.
 */
public class RetrieveDispatcher {

    private final ILogNode logger;
    private final RetrieveHandler retriever;
    private final UpdateHandler updater;

    public RetrieveDispatcher(ConnectionBus connBus) {
        // Log output goes to the ConnectionBus_Retrieve node of the component core's logger.
        logger = connBus.getComponent().core().getLogger("ConnectionBus_Retrieve");
        retriever = new RetrieveHandler(connBus);
        updater = new UpdateHandler(connBus);
    }

    public IDataSet retrieve(IContext context, IGetRequest requests)throws ConnectionBusException {
        // A null request skips logging but is still passed to the retriever.
        if (requests != null) {
            logRequest(requests);
        }
        try {
            return retriever.retrieve(context, requests);
        }
        catch (ConnectionBusException cbe) {
            String description = describeRequest(requests);
            if(description != null)
                throw new ConnectionBusException(description, cbe);
            else
                throw cbe;
        }
        catch (RuntimeException rte) {
            String description = describeRequest(requests);
            if(description != null)
                throw new ConnectionBusRuntimeException(description, rte);
            throw rte;
        }
    }

    private String describeRequest(IGetRequest requests) {
        // Returns null when requests is null or debug logging is on; in the debug case, logRequest
        // has already written the request on entry.
        if(requests != null && !logger.isDebugEnabled()) {
                StringBuilder msg = new StringBuilder();
                msg.append("An exception has occurred for the following request(s): ");
                msg.append(SystemUtils.LINE_SEPARATOR).append('\t');
                msg.append(requests);
                return msg.toString();
        }
        return null;
    }

    public void processUpdates(IContext context, Change[] changes)throws ConnectionBusException {
        updater.processUpdates(context, changes);
    }

    private void logRequest(IGetRequest getRequest) {
        if (logger.isDebugEnabled()) {
            logger.debug("RequestAnalyzer: incoming request " + getRequest.toString());
        }

        // The trace line is written only when the request offers a non-null trace string.
        if (logger.isTraceEnabled() && getRequest.toTraceString()!=null) {
            logger.trace("RequestAnalyzer: incoming request info:" + getRequest.toTraceString());
        }
    }

}
