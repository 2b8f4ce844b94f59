package com.dravivo.externalinterface.connector;

import com.dravivo.externalinterface.mxclientsystem.exceptions.ClientException;
import com.dravivo.externalinterface.mxclientsystem.exceptions.UnknownClientException;
import com.dravivo.logging.ILogManager;
import com.dravivo.logging.ILogNode;
import com.dravivo.m2ee.api.IMxRuntimeRequest;
import com.dravivo.m2ee.api.IMxRuntimeResponse;

import java.util.HashMap;
import java.util.Map;

public class MxRuntimeConnector {

	protected final ILogNode logger;
	/**
	 * A list of all the registered handlers keyed by some ID
	 */
	private final Map<String, RequestHandler> handlers = new HashMap<String, RequestHandler>();

	/**
	 * A list of the corresponding RequestHandlerStatistics for the registerd
	 * handlers. needs to be keyed the exact same way as the handlers map
	 */
	private final Map<String, RequestHandlerStatistics> requestStatistics = new HashMap<String, RequestHandlerStatistics>();

	protected static final String XAS_ID = "XASID";

	public MxRuntimeConnector(ILogManager loggerFactory) {
		logger = loggerFactory.getLogNode("Connector");
	}

	public void processRequest(IMxRuntimeRequest req, IMxRuntimeResponse resp) {
		boolean isTraceEnabled = logger.isTraceEnabled();
		if (req == null) {
			resp.setStatus(IMxRuntimeResponse.BAD_REQUEST);
			resp.sendError("Request must not be null");
			return;
		} 
	
		if (req.isFileUpload()) {
			resp.addHeader("Cache-Control", "no-cache");
		}
		// The leading character of the resource path is dropped and the rest is split at the first
		// slash. For "/api/orders/5" the handler key is "api/" (slash kept) and the remainder
		// "orders/5"; a path with no slash after the first character uses the whole string as key.
		// An empty resource path makes substring(1) throw here, outside the try block.
		String uri = req.getResourcePath().substring(1);
		
		String handlerId;
		String pathRemainder = "";
		int indexOfSlash = uri.indexOf("/");

		if (indexOfSlash != -1) {
			// request for a specific resource
			handlerId = uri.substring(0, indexOfSlash + 1);
			pathRemainder = uri.substring(indexOfSlash + 1);
		} else {
			// request for a single resource, which means no subpath is
			// listed
			handlerId = uri;
		}
		
		if (isTraceEnabled) {
			logger.trace("Request: " + uri + 
					" split into: handler: " + handlerId +
					" and pathRemainder: " + pathRemainder);
		}

		try {
			// process the request
			if (!handlers.containsKey(handlerId)) {
				// check if there is a _default handler to forward the
				// request to
				if (handlers.get("") != null) {
					// The "" key acts as the default handler, and it receives the full uri rather
					// than the remainder. Its statistics entry must exist, which addRequestHandler
					// guarantees.
					requestStatistics.get("").updateStatisticsForRequest();
					//in this case, want to pass on the full request
					//since the default handler might have specific interest in all the 
					//parts (User service, Atmosphere, etc.)
					handlers.get("").processRequest(req, resp, uri);
				} else {
					logger.error("Could not find a handler for resource: '" + req.getResourcePath() + "', has the Runtime been started yet?");
					resp.setStatus(IMxRuntimeResponse.SERVICE_UNAVAILABLE);
				}
			} else {
				requestStatistics.get(handlerId).updateStatisticsForRequest();
				handlers.get(handlerId).processRequest(req, resp, pathRemainder);
			}
		} catch (Exception e) {
			// Any exception from a handler is turned into a status code here instead of
			// propagating to the caller.
			processException(e, resp);
		}
	}

	public void processException(Exception e, IMxRuntimeResponse resp) {
		ClientException clientException;

		if (e instanceof ClientException) {
			clientException = (ClientException)e;
		} else {
			clientException = new UnknownClientException(e);
		}

		logger.error(e);
		resp.setStatus(clientException.getStatusCode());
	}
	
	/**
	 * Handlers and statistics are always added and removed together so both maps keep the same
	 * keys. Re-registering an id replaces the handler and resets its statistics.
	 */
	public void addRequestHandler(String handlerId, RequestHandler handler) {
		handlers.put(handlerId, handler);
		requestStatistics.put(handlerId, new RequestHandlerStatistics());
	}
	
	public void removeRequestHandler(String handlerId) {
		handlers.remove(handlerId);
		requestStatistics.remove(handlerId);
	}
	
	public void shutdown() {
		handlers.clear();
		requestStatistics.clear();
	}
	
	public Map<String,RequestHandlerStatistics> getRequestStatistics(){
		// The live map is returned, so callers see later additions and removals.
		return requestStatistics;
	}

}
