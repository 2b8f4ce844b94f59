package com.dravivo.externalinterface.connector;

import com.dravivo.core.CoreException;
import com.dravivo.externalinterface.connector.internal.RequestHandlerComponent;
import com.dravivo.externalinterface.connector.internal.RequestHandlerDelegate;
import com.dravivo.logging.ILogNode;
import com.dravivo.m2ee.api.IMxRuntimeRequest;
import com.dravivo.m2ee.api.IMxRuntimeResponse;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.ISession;

import java.text.ParseException;
import java.util.Date;

/**
 * Base class for request handlers. It provides generic helper methods for
 * dealing with request processing, all of which are forwarded to the wired
 * RequestHandlerDelegate.
 * doProcessRequest forwards to processRequest, which implementers override.
 */
public abstract class RequestHandler implements IRequestHandler {

	/**
	 * Logger to write log lines with.
	 */
	protected ILogNode logger;

	/**
	 * Assigned once in the constructor and used by every helper below; no method ever reassigns
	 * it.
	 */
	private RequestHandlerDelegate delegate = null;

	/**
	 * Kept private so that subclasses always receive the one delegate registered with
	 * RequestHandlerComponent.
	 */
	private RequestHandler(RequestHandlerDelegate requestHandlerDelegate) {
		delegate = requestHandlerDelegate;
	}

	/**
	 * Throws IllegalStateException when no delegate has been wired yet, so a handler can only be
	 * constructed after the component is activated. The logger is copied from the delegate after
	 * it has been stored.
	 */
	public RequestHandler() {
		this(RequestHandlerComponent.createDelegate());
		logger = delegate.logger();
	}

	/**
	 * A plain pass-through kept as a separate method so that subclasses implement processRequest
	 * and not the interface method.
	 */
	@Override
	public void doProcessRequest(final IMxRuntimeRequest _request,
			final IMxRuntimeResponse _response, final String _path) throws Exception {
		processRequest(_request, _response, _path);
	}

	/**
	 * Override this method to perform your own request handling.
	 * 
	 * @param _request
	 *        the request as it was passed to the runtime
	 * @param _response
	 *        the response to write the result of the request to
	 * @param _path
	 *        the specific path that caused the request to end up at this
	 *        implementer of a request handler
	 * @throws Exception
	 *         if handling the request fails
	 */
	protected abstract void processRequest(final IMxRuntimeRequest _request,
			final IMxRuntimeResponse _response, final String _path) throws Exception;

	/**
	 * Utility method, obtains the ISession object from an IMxRuntimeRequest.
	 * 
	 * @param _request
	 *        the request that we wish to obtain a session from
	 * @return the corresponding session object
	 * @throws CoreException
	 *         if the session could not be obtained
	 */
	protected ISession getSessionFromRequest(IMxRuntimeRequest _request)
			throws CoreException {
		return delegate.getSessionFromRequest(_request);
	}

	/**
	 * Obtains the ISession object from an IMxRuntimeRequest.
	 * 
	 * @param _request
	 *        the request that we wish to obtain a session from
	 * @param _create
	 *        flag passed on to the delegate
	 * @return the corresponding session object
	 */
	protected ISession getSessionFromRequest(IMxRuntimeRequest _request,
			final boolean _create) throws CoreException {
		// The _create flag goes to the delegate unchanged; what it means is decided there.
		return delegate.getSessionFromRequest(_request, _create);
	}

	/**
	 * Utility method: returns true if the session of the request was killed by a
	 * newer login.
	 * 
	 * @param _request
	 *        the request object to use
	 * @return true if a newer login killed the session
	 */
	protected boolean isSessionKilledByNewLogin(IMxRuntimeRequest _request) {
		return delegate.isSessionKilledByNewLogin(_request);
	}

	/**
	 * Utility method: Builds a string containing the user info of the given
	 * context.
	 * 
	 * @param _context
	 *        the context to extract user information from
	 * @return log-friendly user identifier string
	 */
	protected String buildUserInfo(final IContext _context) {
		return delegate.buildUserInfo(_context);
	}

	/**
	 * Utility method: computes an expiry time stamp for the given keep alive
	 * period.
	 */
	protected long getExpiresTimeStamp(final int _sessionKeepAliveInSeconds) {
		// The int is boxed to Integer because the delegate takes an Integer.
		return delegate.getExpiresTimeStamp(_sessionKeepAliveInSeconds);
	}

	/**
	 * Formats a date in the internal application format.
	 * 
	 * @param _date
	 *        the date object to format
	 * @return String representation in internal application format
	 */
	protected String formatDate(final Date _date) {
		return delegate.formatDate(_date);
	}

	/**
	 * Parses a date from the internal application format.
	 * 
	 * @param _date
	 *        the formatted String to parse according to the internal date format
	 *        of the application
	 * @return the parsed date
	 * @throws ParseException
	 *         if the given String is in an invalid format
	 */
	protected Date parseDate(final String _date) throws ParseException {
		return delegate.parseDate(_date);
	}

	/**
	 * Simple syntactic sugar method to obtain the session ID cookie name
	 * 
	 * @return the name that is used in configuration for the session cookie.
	 */
	protected String getSessionCookieName() {
		// Delegates to getSessionIdCookieName; the two methods have different names but return the
		// same value.
		return delegate.getSessionIdCookieName();
	}

}
