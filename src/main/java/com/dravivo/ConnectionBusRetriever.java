/*
 * Front end for reading and storing data on the connection bus. retrieve logs the request at debug
 * and trace level, hands it to a GetRequestRetriever and, when debug logging is off, rewraps a
 * ConnectionBusException or runtime failure with text naming the request; update passes data
 * batches straight to an EntityStorer.
 */
package com.dravivo;

import com.dravivo.connectionbus.ConnectionBusException;
import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.logging.ILogNode;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataSet;
import com.dravivo.systemwideinterfaces.connectionbus.requests.types.IGetRequest;
import com.dravivo.systemwideinterfaces.core.IContext;

import org.apache.commons.lang3.SystemUtils;

public class ConnectionBusRetriever {

    private final ILogNode logger;
    private final GetRequestRetriever retriever;
    private final EntityStorer updater;

    public ConnectionBusRetriever(ConnectionBus connectionBus) {
        logger = connectionBus.getComponent().core().getLogger(ConnectionBusNames.RETRIEVE_LOGGER_NAME);
        retriever = new GetRequestRetriever(connectionBus);
        updater = new EntityStorer(connectionBus);
    }

    public IDataSet retrieve(IContext context, IGetRequest request) throws ConnectionBusException {
        if (request != null) {
            logRequest(request);
        }

        try {
            return retriever.retrieve(context, request);
        } catch (ConnectionBusException ex) {
            // Each failure keeps its kind: a ConnectionBusException is rewrapped as one and a
            // RuntimeException as a ConnectionBusRuntimeException, both with the original as
            // cause.
            final String requestsOutput = describeRequest(request);
            if (requestsOutput != null) {
                throw new ConnectionBusException(requestsOutput, ex);
            } else {
                throw ex;
            }
        } catch (RuntimeException ex) {
            final String requestsOutput = describeRequest(request);
            if (requestsOutput != null) {
                throw new ConnectionBusRuntimeException(requestsOutput, ex);
            } else {
                throw ex;
            }
        }
    }

    private String describeRequest(IGetRequest request) {
        // With debug enabled the request was already written by logRequest, and with no request
        // there is nothing to describe; null tells retrieve to rethrow the exception unchanged.
        if (request == null || logger.isDebugEnabled()) {
            return null;
        }

        StringBuilder builder = new StringBuilder();
        builder.append("An exception has occurred for the following request(s): ");

        builder.append(SystemUtils.LINE_SEPARATOR)
                .append('\t');

        builder.append(request);
        return builder.toString();
    }

    public void update(IContext context, DataBatch[] requests)
            throws ConnectionBusException {
        updater.storeRequests(context, requests);
    }

    private void logRequest(IGetRequest request) {
        if (logger.isDebugEnabled()) {
            logger.debug("RequestAnalyzer: incoming request " + request.toString());
        }

        // toTraceString may return null, in which case nothing is traced.
        if (logger.isTraceEnabled()) {
            String traceInfo = request.toTraceString();

            if (traceInfo != null) {
                logger.trace("RequestAnalyzer: incoming request info:" + traceInfo);
            }
        }
    }
}
