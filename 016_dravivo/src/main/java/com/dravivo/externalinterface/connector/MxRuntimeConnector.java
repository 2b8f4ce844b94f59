/*
 * Routes each runtime request to a handler chosen by the first segment of its resource path and
 * counts requests per handler. addRequestHandler and removeRequestHandler change the handlers and
 * statistics maps together under the same key. processRequest splits the path, calls the matching
 * handler or the "" fallback, and passes any thrown exception to processException to set the
 * status. After shutdown both maps are empty, so requests get 503.
 */
package com.dravivo.externalinterface.connector;

import com.dravivo.externalinterface.mxclientsystem.exceptions.ClientException;
import com.dravivo.externalinterface.mxclientsystem.exceptions.UnknownClientException;
import com.dravivo.externalinterface.connector.RequestHandler;
import com.dravivo.logging.ILogManager;
import com.dravivo.logging.ILogNode;
import com.dravivo.m2ee.api.IMxRuntimeRequest;
import com.dravivo.m2ee.api.IMxRuntimeResponse;
import com.dravivo.util.classloading.Runner;

import java.util.HashMap;
import java.util.Map;

/**
 * Handles all requests/responses to and from the Dravivo server.
 *
 */
public class MxRuntimeConnector {

    protected final ILogNode       logger;

    /**
     * Keys are the first path segment with its trailing slash ("api/"), or the whole path when it
     * has no slash; the key "" is the fallback.
     */
    private final Map<String, RequestHandler> handlers = new HashMap<String, RequestHandler>();
    /**
     * Holds the same keys as handlers, because processRequest reads the entry for a handler it
     * found without a null check.
     */
    private final Map<String, RequestHandlerStatistics> requestStatistics = new HashMap<String, RequestHandlerStatistics>();

    @SuppressWarnings("unused")
    protected static final String  XAS_ID              = "XASID";

    public MxRuntimeConnector (ILogManager logManager) {
        this.logger = logManager.getLogNode("Connector");
    }

    public void processRequest(IMxRuntimeRequest request,
            IMxRuntimeResponse response) {
        boolean traceEnabled = logger.isTraceEnabled();

        if (request == null) {
            response.setStatus(400);
            response.sendError("Request must not be null");
            return;
        }

        if (request.isFileUpload()) {
            response.addHeader("Cache-Control", "no-store");
        }

        // Drops the leading slash: "/api/x/y" becomes "api/x/y".
        String resourcePath = request.getResourcePath().substring(1);
        String handler = "";
        String pathRemainder = "";

        int slashIndex = resourcePath.indexOf("/");

        if (slashIndex != -1) {
            // The key keeps the slash: for "api/x/y" slashIndex is 3, giving "api/" and remainder
            // "x/y"; "api" alone gives key "api" and remainder "".
            handler = resourcePath.substring(0, slashIndex + 1);
            pathRemainder = resourcePath.substring(slashIndex + 1);
        } else {
            handler = resourcePath;
        }

        if (traceEnabled)
            logger.trace(new StringBuilder().append("Request: ")
                    .append(resourcePath).append(" split into: handler: ")
                    .append(handler).append(" and pathRemainder: ")
                    .append(pathRemainder));

        try {
            if (handlers.containsKey(handler)) {
                requestStatistics.get(handler).updateStatisticsForRequest();

                final RequestHandler finalHandler = handlers.get(handler);
                final String finalPathRemainder = pathRemainder;
                // Runs the handler under its own class's class loader; the true result only fills
                // the Runner's type.
                new Runner<Boolean>() {
                    @Override
                    public Boolean execute() throws Exception {
                        finalHandler.doProcessRequest(request, response,
                                finalPathRemainder);
                        return true;
                    }
                }.doRunUsingClassLoaderOf(finalHandler.getClass());
            } else if (handlers.get("") != null) {
                requestStatistics.get("").updateStatisticsForRequest();
                handlers.get("").doProcessRequest(request, response,
                    resourcePath);
            } else {
                logger.error("Could not find a handler for resource: '"
                    + request.getResourcePath()
                    + "', has the Runtime been started yet?");
                response.setStatus(503);
            }
        } catch (Exception e) {
            processException(e, response);
        }
    }

    /**
     * Non-ClientException errors are wrapped in UnknownClientException, so each error sets the
     * status that the ClientException reports.
     */
    public void processException(Exception exception, IMxRuntimeResponse response) {

        ClientException xasException;

        if (exception instanceof ClientException)
            xasException = (ClientException) exception;
        else
            xasException = new UnknownClientException((Exception) exception);

        logger.error(exception);

        response.setStatus(xasException.getStatusCode());
    }

    public void addRequestHandler(String path, RequestHandler handler) {
        handlers.put(path, handler);
        requestStatistics.put(path, new RequestHandlerStatistics());
    }

    public void removeRequestHandler(String path) {
        handlers.remove(path);
        requestStatistics.remove(path);
    }

    public void shutdown() {
        this.handlers.clear();
        this.requestStatistics.clear();
    }

    /**
     * Returns the live map, so later add, remove and shutdown calls show through.
     */
    public Map<String, RequestHandlerStatistics> getRequestStatistics(){
        return requestStatistics;
    }

}
