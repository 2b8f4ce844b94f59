package com.dravivo.externalinterface.connector;

import com.dravivo.m2ee.api.IMxRuntimeRequest;
import com.dravivo.m2ee.api.IMxRuntimeResponse;

/**
 * This interface needs to be implemented in your main Connector class that
 * handles all incoming requests, and that has been mapped to specific paths
 * inside the Dravivo Runtime.
 */
public interface IRequestHandler {

	/**
	 * Header and parameter names under which a CSRF token can travel with a request; they are
	 * shared here so that every handler looks for the token under the same names.
	 */
	public static final String CSRF_TOKEN_HEADER = "X-Csrf-Token";
	public static final String CSRF_TOKEN_PARAMETER = "csrfToken";
	public static final String EXPIRES = "Expires";
	public static final String APPLICATION_OCTET_STREAM_TYPE = "application/octet-stream";

	/**
	 * Entry point for handling incoming requests.
	 * 
	 * @param _request
	 *        the request as it was passed to the runtime
	 * @param _response
	 *        the response with which we will provide the response to the request
	 * @param _path
	 *        the path that was mapped to this handler
	 * @throws Exception
	 *         if handling the request fails
	 */
	void doProcessRequest(IMxRuntimeRequest _request,
			IMxRuntimeResponse _response, String _path) throws Exception;

}
