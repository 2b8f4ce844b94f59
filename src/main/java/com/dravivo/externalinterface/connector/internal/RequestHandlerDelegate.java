/*
 * Declares the operations that RequestHandler forwards its helper methods to. Each RequestHandler
 * helper calls the matching method here on the delegate it got from
 * RequestHandlerComponent.createDelegate.
 */
package com.dravivo.externalinterface.connector.internal;

import com.dravivo.core.CoreException;
import com.dravivo.logging.ILogNode;
import com.dravivo.m2ee.api.IMxRuntimeRequest;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.ISession;

import java.text.ParseException;
import java.util.Date;

/**
 * Delegate that provides the implementation of the individual methods of the
 * RequestHandler class.
 */
public interface RequestHandlerDelegate {

	/**
	 * RequestHandler calls this once, in its public constructor, to set its protected logger
	 * field.
	 */
	ILogNode logger();
	
	ISession getSessionFromRequest(IMxRuntimeRequest _request)
			throws CoreException;

	ISession getSessionFromRequest(IMxRuntimeRequest _request,
			final boolean _isWriteRequest) throws CoreException;

	String getSessionIdCookieName();

	boolean isSessionKilledByNewLogin(IMxRuntimeRequest _request);

	String buildUserInfo(final IContext _context);

	/**
	 * RequestHandler passes its int keep-alive seconds here, and Java autoboxes the value to this
	 * Integer parameter.
	 */
	long getExpiresTimeStamp(final Integer _yearsFromNow);

	String formatDate(final Date _date);

	Date parseDate(final String _date) throws ParseException;

}
