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
import com.dravivo.util.timezone.TimeZoneUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

public abstract class RequestHandler {

	/**
	 * Class implementing functionality for a kind of request
	 */

	public static final String XAS_SESSION_ID = "XASSESSIONID";
	public static final String CSRF_TOKEN_HEADER = "X-Csrf-Token";
	public static final String CSRF_TOKEN_PARAMETER = "csrfToken";

	protected static final String APPLICATION_OCTET_STREAM_TYPE = "application/octet-stream";

	protected ILogNode logger;

	/**
	 * Standard Expires header that can be used for giving instructions to proxy server(s) not to cache response(s)
	 */
	public static final String EXPIRES = "Expires";
	/**
	 * SimpleDateFormat is not thread-safe and this instance is shared by all handlers; use it only
	 * through formatDate and parseDate.
	 */
	protected static final SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);
	static {
		// The format yields HTTP dates in UTC, e.g. "Mon, 01 Jan 2024 00:00:00 UTC".
		sdf.setTimeZone(TimeZoneUtil.getUTCTimeZone());
	}
	protected final LocalComponent component;

	public RequestHandler() {
		// Binds to the runtime's main component, so that must already exist when a handler is
		// built this way.
		this(MxRuntimeImpl.getInstance().getMainComponent());
	}

	public RequestHandler(LocalComponent component) {
		this.component = component;
		this.logger = component.core().getLogger("Connector");
	}

	/**
	 * Implements the request(s) that this handler was designed to process
	 */
	protected abstract void processRequest(IMxRuntimeRequest request, IMxRuntimeResponse response, String path)
			throws Exception;

	protected ISession getSessionFromRequest(IMxRuntimeRequest request) throws CoreException {
		return getSessionFromRequest(request, false);
	}

	protected ISession getSessionFromRequest(IMxRuntimeRequest request, boolean validateCsrfToken) throws CoreException {
		UUID sessionId = getSessionIdFromCookie(request);
		if (sessionId == null) {
			return null;
		}

		Session session = component.sessionManager().getSessionById(sessionId);
		// Only interactive sessions count; any other session is reported as null.
		if(session == null || !session.isInteractive()) {
			return null;
		}
		if (validateCsrfToken) {
			String csrfToken = request.getHeader(CSRF_TOKEN_HEADER);
			if (csrfToken == null) {
				csrfToken = request.getParameter(CSRF_TOKEN_PARAMETER); // fall back to the request parameter
			}
			// A missing token and a mismatched token are both treated as having no session.
			if (csrfToken == null || !csrfToken.equals(session.getData().get("CSRFToken"))) {
				return null;
			}
		}
		return session;
	}

	protected boolean isSessionKilledByNewLogin(IMxRuntimeRequest request) {
		UUID sessionId = getSessionIdFromCookie(request);
		if (sessionId != null) {
			return component.sessionManager().isSessionKilledByNewLogin(sessionId);
		}
		return false;
	}

	// A cookie that is missing or not a UUID gives null, so it is treated like a missing session.
	private UUID getSessionIdFromCookie(IMxRuntimeRequest request) {
		String sessionId = request.getCookie(XAS_SESSION_ID);
		if (sessionId == null) {
			return null;
		}
		try {
			return UUID.fromString(sessionId);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/**
	 * Provides a nice descriptive log string for the user in the context.
	 */
	protected String buildUserInfo(IContext ctx) {
		if (ctx == null) {
			return "";
		}
		ISession s = ctx.getSession();
		// Expects the context to have a session; only a null user is handled.
		IUser u = s.getUser();
		if (u != null) {
			return "[User '" + u.getName() + "' with session id '" + s.getId() + "' and roles '"
					+ Joiner.on(", ").join(u.getUserRoleNames()) + "']";
		}
		return "";
	}

	/**
	 * A negative count gives a past instant; -1 is one year ago.
	 */
	protected long getExpiresTimeStamp(int years) {
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		cal.add(Calendar.YEAR, years);
		return cal.getTimeInMillis();
	}

	/**
	 * Locks on the shared static sdf, so all handler instances use it one at a time.
	 */
	protected synchronized String formatDate(Date date) {
		synchronized (sdf) {
			return sdf.format(date);
		}
	}

	protected synchronized Date parseDate(String date) throws ParseException {
		synchronized (sdf) {
			return sdf.parse(date);
		}
	}

}
