/*
 * Routes each runtime request to a RequestHandler chosen by the first segment of its resource
 * path, counting calls per handler. Handlers and counters sit in two maps under the same key and
 * are added and removed together, so each registered key has a counter. A path with no matching
 * key goes to the handler registered under the empty key, if there is one; otherwise the response
 * gets 503. Any exception a handler throws ends in processException, which turns it into an HTTP
 * status.
 */
package com.dravivo.externalinterface.connector;

import com.dravivo.externalinterface.mxclientsystem.exceptions.ClientException;
import com.dravivo.externalinterface.mxclientsystem.exceptions.UnknownClientException;
import com.dravivo.logging.ILogManager;
import com.dravivo.logging.ILogNode;
import com.dravivo.m2ee.api.IMxRuntimeRequest;
import com.dravivo.m2ee.api.IMxRuntimeResponse;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 *         This class is responsible for receiving all requests and dispatching them to the request handlers that are
 *         registered
 */
public class MxRuntimeConnector {

	protected final ILogNode logger;

	private final Map<String, RequestHandler> handlers = new HashMap<String, RequestHandler>();
	private final Map<String, AtomicInteger> requestCounters = new HashMap<String, AtomicInteger>();

	protected static final String XAS_ID = "XASID";

	public MxRuntimeConnector(ILogManager lm) {
		logger = lm.getLogNode("Connector");
	}

	public void processRequest(IMxRuntimeRequest request, IMxRuntimeResponse response) {
		boolean isTraceEnabled = logger.isTraceEnabled();

		if (request == null) {
			response.setStatus(HttpURLConnection.HTTP_BAD_REQUEST);
			response.sendError("Request must not be null");
			return;
		}

		if (request.isFileUpload()) {
			// in case we're uploading a file: add a Cache-Control: no-cache header
			response.addHeader("Cache-Control", "no-cache");
		}

		String resourcePath = request.getResourcePath().substring(1); // strip leading '/'

		// split resourcePath into handler and handler-specific resourcePath
		String handler = "";
		String handlerResourcePath = "";
		int slashIndex = resourcePath.indexOf("/");
		if (slashIndex != -1) {
			// The handler key keeps its trailing slash: "xas/abc" gives handler "xas/" and
			// remainder "abc", so handlers must be registered with that slash. A path with no
			// slash, like "index.html", is its own key with an empty remainder.
			handler = resourcePath.substring(0, slashIndex + 1);
			handlerResourcePath = resourcePath.substring(slashIndex + 1);
		} else {
			handler = resourcePath;
		}

		if (isTraceEnabled)
			logger.trace("Request: " + resourcePath + " split into: handler: " + handler + " and pathRemainder: "
					+ handlerResourcePath);

		try {
			if (!handlers.containsKey(handler)) {
				// no handler registered for this path: fall back to the default handler or error out
				if (handlers.get("") != null) {
					requestCounters.get("").getAndIncrement();
					// The default handler gets the whole stripped path, not a remainder, since no
					// prefix matched.
					handlers.get("").processRequest(request, response, resourcePath);
				} else {
					logger.error("Could not find a handler for resource: '" + request.getResourcePath()
							+ "', has the Runtime been started yet?");
					response.setStatus(HttpURLConnection.HTTP_UNAVAILABLE);
				}
			} else {
				requestCounters.get(handler).getAndIncrement();
				handlers.get(handler).processRequest(request, response, handlerResourcePath);
			}
		} catch (Exception e) {
			processException(e, response);
		}
	}

	public void processException(Exception e, IMxRuntimeResponse response) {
		// A ClientException keeps its own status code; anything else is wrapped, so the response
		// gets the unknown-client status of 560.
		ClientException ce = (e instanceof ClientException) ? (ClientException)e : new UnknownClientException(e);
		logger.error(e);
		response.setStatus(ce.getStatusCode());
	}

	public void addRequestHandler(String resourcePath, RequestHandler handler) {
		handlers.put(resourcePath, handler);
		requestCounters.put(resourcePath, new AtomicInteger(0));
	}

	public void removeRequestHandler(String resourcePath) {
		handlers.remove(resourcePath);
		requestCounters.remove(resourcePath);
	}

	public void shutdown() {
		handlers.clear();
		requestCounters.clear();
	}

	/**
	 * Returns the map field itself, so callers see counts and removals as they happen.
	 */
	public Map<String, AtomicInteger> getRequestCounters() {
		return requestCounters;
	}

}
