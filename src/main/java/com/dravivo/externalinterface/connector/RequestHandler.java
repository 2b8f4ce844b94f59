/*
 * Base class for HTTP request handlers: each subclass implements processRequest, and the helpers
 * here do the shared work. The helpers find the caller's session from the session cookie, and for
 * write requests they also require a matching CSRF token. They describe the user for log messages
 * and build expiry times. They also format and parse HTTP dates with one shared formatter. The
 * component passed to the constructor supplies the session manager, the cookie name and the
 * "Connector" logger; the no-argument constructor uses the runtime's main component.
 */
package com.dravivo.externalinterface.connector;

import com.google.common.base.Joiner;
import com.dravivo.core.CoreException;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.core.impl.MxRuntimeImpl;
import com.dravivo.core.session.Session;
import com.dravivo.logging.ILogNode;
import com.dravivo.m2ee.api.IMxRuntimeRequest;
import com.dravivo.m2ee.api.IMxRuntimeResponse;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.ISession;
import com.dravivo.systemwideinterfaces.core.IUser;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

public abstract class RequestHandler
{
	@Deprecated
	public static final String XAS_SESSION_ID = "XASSESSIONID";
	public static final String CSRF_TOKEN_HEADER = "X-Csrf-Token";
	public static final String CSRF_TOKEN_PARAMETER = "csrfToken";
	public static final String EXPIRES = "Expires";

	protected static final String APPLICATION_OCTET_STREAM_TYPE = "application/octet-stream";

	/**
	 * Every instance shares one SimpleDateFormat, which is not thread-safe, so formatDate and
	 * parseDate both lock on it.
	 */
	protected static final SimpleDateFormat sdf;
	static
	{
		sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);
		// UTC under the name GMT, which HTTP dates require (e.g. "Mon, 01 Jan 2024 00:00:00 GMT").
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
	}

	protected final LocalComponent component;
	protected ILogNode logger;

	public RequestHandler()
	{
		this(MxRuntimeImpl.getInstance().getMainComponent());
	}

	public RequestHandler(LocalComponent component)
	{
		this.component = component;
		this.logger = component.core().getLogger("Connector");
	}

	protected abstract void processRequest(IMxRuntimeRequest request, IMxRuntimeResponse response, String requestHandlerPath) throws Exception;

	protected ISession getSessionFromRequest(IMxRuntimeRequest request) throws CoreException
	{
		return this.getSessionFromRequest(request, false);
	}

	/**
	 * Returns null rather than throwing in each failing case: no cookie or a malformed one, no
	 * session with that id, a non-interactive session, or, for writes, no token or a token that
	 * does not match. The header wins over the parameter when both are present.
	 */
	protected ISession getSessionFromRequest(IMxRuntimeRequest request, boolean isWriteRequest) throws CoreException
	{
		UUID sessionId = getSessionIdFromCookie(request);
		if (sessionId == null)
			return null;
		Session session = component.sessionManager().getSessionById(sessionId);
		if (session == null || !session.isInteractive())
			return null;

		if (isWriteRequest)
		{
			String requestCsrfToken = request.getHeader(CSRF_TOKEN_HEADER);
			if (requestCsrfToken == null)
			{
				requestCsrfToken = request.getParameter(CSRF_TOKEN_PARAMETER);
			}
			// A session whose data has no "CSRFToken" entry also fails here, since equals(null) is
			// false.
			if (requestCsrfToken == null || !requestCsrfToken.equals(session.getData().get("CSRFToken")))
				return null;
		}
		return session;
	}

	/**
	 * Uses only the cookie's id, so it can answer true for a session the session manager no longer
	 * returns.
	 */
	protected boolean isSessionKilledByNewLogin(IMxRuntimeRequest request)
	{
		UUID sessionId = getSessionIdFromCookie(request);
		if (sessionId != null)
			return component.sessionManager().isSessionKilledByNewLogin(sessionId);
		return false;
	}

	/**
	 * The session id of the request's cookie; null when there is no cookie or its value is not a
	 * UUID, so a malformed cookie is treated like a missing session.
	 */
	private UUID getSessionIdFromCookie(IMxRuntimeRequest request)
	{
		String sessionId = request.getCookie(this.getSessionCookieName());
		if (sessionId == null)
			return null;
		try
		{
			return UUID.fromString(sessionId);
		}
		catch (IllegalArgumentException e)
		{
			return null;
		}
	}

	/**
	 * Returns "" for a null context or a session without a user. Otherwise it gives e.g. "[User
	 * 'x' with session id '…' and roles 'Admin, User']" for roles Admin and User.
	 */
	protected String buildUserInfo(IContext c)
	{
		if (c == null)
		{
			return "";
		}
		ISession s = c.getSession();
		IUser u = s.getUser();

		if (u != null)
		{
			return "[User '" + u.getName() + "' with session id '" + s.getId() + "' and roles '" + Joiner.on(", ").join(u.getUserRoleNames()) + "']";
		}

		return "";
	}

	/**
	 * Adds whole calendar years to the current instant and returns epoch milliseconds;
	 * Calendar.add clamps the day, so a start on 29 February with one year added lands on 28
	 * February.
	 */
	protected long getExpiresTimeStamp(int yearsFromNow)
	{
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		cal.add(Calendar.YEAR, yearsFromNow);

		return cal.getTimeInMillis();
	}

	/**
	 * Synchronized on the shared static formatter, so all handler instances use it one at a time.
	 */
	protected String formatDate(Date t)
	{
		synchronized (sdf)
		{
			return sdf.format(t);
		}
	}

	/**
	 * Throws ParseException for text that does not fit "EEE, dd MMM yyyy HH:mm:ss zzz" with
	 * English day and month names.
	 */
	protected Date parseDate(String d) throws ParseException
	{
		synchronized (sdf)
		{
			return sdf.parse(d);
		}
	}

	/**
	 * Read from configuration on each call.
	 */
	protected String getSessionCookieName()
	{
		return this.component.configuration().getSessionIdCookieName();
	}
}
