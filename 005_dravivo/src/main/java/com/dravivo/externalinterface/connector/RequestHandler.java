package com.dravivo.externalinterface.connector;

import com.dravivo.core.CoreException;
import com.dravivo.externalinterface.connector.internal.RequestHandlerDelegate;
import com.dravivo.externalinterface.connector.internal.RequestHandlerObject;
import com.dravivo.logging.ILogNode;
import com.dravivo.m2ee.api.IMxRuntimeRequest;
import com.dravivo.m2ee.api.IMxRuntimeResponse;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.ISession;

import java.text.ParseException;
import java.util.Date;

/**
 * A Request Handler makes it possible to create custom web service endpoints
 * without all the hassle that the servlet API makes you go through.
 * <br/><br/>
 * Each request handler must be registered in the custom_runtime.xml file.
 * There should be one entry under the <code>RequestHandlers</code> section 
 * and possibly multiple entries under the <code>WebServiceHandlers</code> section.
 * <br/><br/>
 * To register the request handler entry in the <code>RequestHandlers</code> section
 * of custom_runtime.xml, a unique text identifier (starting at root) has to be chosen.
 * All requests will be directed to the Dravivo Runtime by the application server if 
 * they start with /"unique_text_identifier"/. Next to the identifier the Java class 
 * has to be entered which extends from the <code>RequestHandler</code> abstract class.
 * <br/><br/>
 * In the <code>WebServiceHandlers</code> section a list of web services can be entered 
 * where the key is a string and the value is a microflow that will be called on each 
 * request. First the key is matched against the request uri. Second,
 * the microflow will be called when the key is a substring of the request uri.
 * As an example consider two webservice entries: <code>services/myservice/person</code>
 * and <code>/services/myservice/person/country</code>. If a uri is called using
 * <code>/services/myservice/person/country/OO</code>, the first entry will match, but
 * the second entry will be skipped.
 * <br/><br/>
 * As you can see in the example below, the <code>RequestHandler</code> provides
 * some utility methods to grab users from a request and to validate an X-Csrf-Token.
 * Furthermore it provides an extensive logger that can be used to report any errors and
 * other useful information, the logger is called <code>logger</code> and is per default declared
 * as <code>protected ILogNode logger</code> so it's available directly from any subclass.
 * <br/><br/>
 * The example below is a fully functional request handler that will return the version
 * of the currently logged in user if the users is able to provide a valid X-Csrf-Token.
 * <br/><br/>
 * <pre>
 *{@code
 * 
 * public class ExampleRequestHandler extends RequestHandler {
 *     
 *     @Override
 *     public void processRequest(IMxRuntimeRequest request, IMxRuntimeResponse response, String s) throws Exception {
 *         if(!request.getHttpServletRequest().getMethod().equals("POST")){
 *             response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
 *             return;
 *         }
 * 
 *         ISession currentSession = getSessionFromRequest(request);
 *         IContext currentContext = currentSession.createContext();
 * 
 *         if(!currentSession.validateXSRFToken(request.getHttpServletRequest().getHeader(RequestHandler.CSRF_TOKEN_HEADER))){
 *             response.setStatus(HttpServletResponse.SC_FORBIDDEN);
 *             logger.error("Invalid X-CSRF token!");
 *             return;
 *         }
 *  
 *         response.setStatus(HttpServletResponse.SC_OK);
 *         response.getWriter().print(Core.getUser(currentContext).getAttribute("Version"));
 *     }
 * }
 *}
 *</pre>
 */
public abstract class RequestHandler {

	/*
	* Delegate holding all the implementation-specific logic of this class
	*/
	private RequestHandlerDelegate delegate;

    /**
     * Name of the header and of the request parameter that carry the CSRF token checked by
     * ISession.validateXSRFToken.
     */
    public static final String CSRF_TOKEN_HEADER = "X-Csrf-Token";
    public static final String CSRF_TOKEN_PARAMETER = "csrfToken";

	/**
	 * The offical HTTP 'Expires' header name.
	 */
	public static final String EXPIRES ="Expires";

	/**
	 * Used to set the 'Content-Type' for binary data responses such as files.
	 */
	protected static final String APPLICATION_OCTET_STREAM_TYPE = "application/octet-stream";

	 /**
      * The primary Logger for debugging and error logging goals.
    */
	protected ILogNode logger;

	/**
	 * Every public constructor ends up here, so delegate is always set before logger is read from
	 * it.
	 */
	private RequestHandler(RequestHandlerDelegate delegate) {
		this.delegate = delegate;
	}

	/**
	 * Creates and initializes a new request handler.
	 */
	public RequestHandler() {
		// The delegate is created first; the logger comes from it on the next line, so the two
		// steps must stay in this order.
		this(RequestHandlerObject.createDelegate());
		this.logger = delegate.logger();
	}


	/**
	 * Creates and initializes a new request handler; the given argument is ignored.
	 * @param nodeNameAndLogLevel
	 */
	public RequestHandler(Object nodeNameAndLogLevel) {
		// The argument is never used; this only chains to the no-argument constructor.
		this();
	}



	/**
	 * Processes a request without changing the original signature, further calls inheriting processRequest().
	 * @param request
	 * @param response
	 * @param filePath
	 * @throws Exception
	 */
	public void doProcessRequest(IMxRuntimeRequest request, IMxRuntimeResponse response, String filePath) throws Exception {
		// Public entry point; it passes all three arguments unchanged to the subclass's
		// processRequest.
		processRequest(request, response, filePath);
	}

	/**
     * Does the actual processing of the request, to be implemented in a subclass with control of the request and response.
	 * @param request
	 * @param response
	 * @param filePath
	 * @throws Exception
	 */
	protected abstract void processRequest(IMxRuntimeRequest request, IMxRuntimeResponse response, String filePath)
			throws Exception;

	/**
	 * Simply get the current session from the request using the session cookie.
	 */
	protected ISession getSessionFromRequest(IMxRuntimeRequest request) throws CoreException {
		// Uses the session cookie only; a session is not created here, unlike the two-argument
		// overload.
		return delegate.getSessionFromRequest(request);
	}

	/**
	 * Get the current session from a request, optionally create if none exists yet using specified parameter create
	 *
	 * @param request
	 * @param createIfNonExist when true, create a new session if no valid Dravivo session can be found using the session cookie
	 * @throws CoreException
	 */
	protected ISession getSessionFromRequest(IMxRuntimeRequest request, boolean createIfNonExist) throws CoreException {
		// With createIfNonExist set to false this has the same effect as the one-argument
		// overload.
		return delegate.getSessionFromRequest(request, createIfNonExist);
	}

	/**
	 * Checks whether a Dravivo Session has been invalidated by a new Login action of the same user.
	 * Returns a boolean indicating whether the session has been killed by a new login
	 */
	protected boolean isSessionKilledByNewLogin(IMxRuntimeRequest request) {
		return delegate.isSessionKilledByNewLogin(request);
	}


	/**
	 * Build a proper identifying string of a certain user, specified by the current context, this is used for log messages across request handlers.
	 */
	protected String buildUserInfo(IContext context) {
		return delegate.buildUserInfo(context);
	}


    /**
	 * Utility method to get the Expires timestamp for a response ({@link #EXPIRES}),
	 * with the given time-to-live.
	 *
     * @param ttlSeconds duration in seconds between now and the time that the data
     * should expire
	 * @return the expiry timestamp
	 */
    protected long getExpiresTimeStamp(int ttlSeconds) {
		// The result is a point in time ttlSeconds from now, for use in the Expires header.
		return delegate.getExpiresTimeStamp(ttlSeconds);
	}


	/**
	 * Formats the given date using the HTTP RFC 5322 date format.
	 */
    protected String formatDate(Date date) {
		return delegate.formatDate(date);
	}

	/**
	 * Parses the given string using the HTTP RFC 5322 date format.
	 */
    protected synchronized Date parseDate(String date) throws ParseException {
		// This method is synchronized, so parallel requests on the same handler call the delegate
		// one at a time.
		return delegate.parseDate(date);
	}


	/**
	 * The name of the session/access token cookie.
	 */
	protected String getSessionCookieName() {
		// Gets the cookie name from the delegate, so this method holds no fixed name.
		return delegate.getSessionIdCookieName();
	}
}
