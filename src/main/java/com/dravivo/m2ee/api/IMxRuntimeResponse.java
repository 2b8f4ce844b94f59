package com.dravivo.m2ee.api;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

import javax.servlet.http.HttpServletResponse;

/**
 * The response to an IMxRuntimeRequest.
 * 
 */
public interface IMxRuntimeResponse {

	/*
	 * Status codes.
	 */
	public static final int OK = 200;
	/**
	 * Standard HTTP status codes, plus custom values in the 4xx and 5xx ranges.
	 */
	public static final int SEE_OTHER = 303;
	public static final int NOT_MODIFIED = 304;
	public static final int BAD_REQUEST = 400;
	public static final int UNAUTHORIZED = 401;
	public static final int NEED_PAYMENT = 402;
	public static final int FORBIDDEN = 403;
	public static final int NOT_FOUND = 404;
	public static final int METHOD_NOT_ALLOWED = 405;
	public static final int CONFLICT = 409;
	public static final int TOO_MANY_REQUESTS = 429;
	/**
	 * A custom status for a killed session; it is not a standard HTTP code.
	 */
	public static final int SESSION_KILLED = 460;
	public static final int INTERNAL_SERVER_ERROR = 500;
	public static final int SERVICE_UNAVAILABLE = 503;
	/**
	 * A custom error code outside the standard HTTP set.
	 */
	public static final int XAS_ERROR_CODE = 560; // defined by dravivo
	/**
	 * A custom code for data validation errors; it is not a standard HTTP status.
	 */
	public static final int DATAVALIDATION_ERROR_CODE = 551; // defined by dravivo

	/**
	 * @return the content type set on this response
	 */
	public String getContentType();

	/**
	 * @return the character encoding
	 */
	public String getCharacterEncoding();

	/**
	 * Sets the content type of the response.
	 * 
	 * @param type the content type to be set
	 */
	public void setContentType(String type);

	/**
	 * Sets the character encoding of the response
	 * 
	 * @param enc the character encoding to be set on the response.
	 */
	public void setCharacterEncoding(String enc);

	/**
	 * Returns a {@link Writer} object that can send character text to the client.
	 * 
	 * @return writer to write chars to
	 * @throws IOException if the writer can not be created.
	 */
	public Writer getWriter() throws IOException;

	/**
	 * Sends an error response to the client.
	 * 
	 * @param type the error to send
	 */
	public void sendError(String type);

	/**
	 * Returns a {@link OutputStream} object that can send raw bytes to the
	 * client.
	 * 
	 * @return outputstream to write bytes to
	 * @throws IOException if the outputstream can not be created.
	 */
	public OutputStream getOutputStream() throws IOException;

	/**
	 * Sets the given status code for this response.
	 * 
	 * @param sc the status code
	 */
	public void setStatus(int sc);

	/**
	 * Adds a response header with the given name and value.
	 * 
	 * @param key the name of the header
	 * @param value the additional header value
	 */
	public void addHeader(String key, String value);

	/**
	 * Adds a cookie to the HTTP response.
	 * 
	 * @param key the identifier for this cookie
	 * @param value the value of this cookie
	 */
	public void addCookie(String key, String value);

	/**
	 * @see IMxRuntimeResponse.addCookie
	 * @param path
	 */
	public void addCookie(String key, String value, String domain, String path, int maxAge, boolean secure);

	/**
	 * @see IMxRuntimeResponse#addCookie(String key, String value, String domain, String path, int maxAge, boolean secure)
	 * @param httpOnly
	 */
	public void addCookie(String key, String value, String domain, String path, int maxAge, boolean secure,
			boolean httpOnly);

	/**
	 * @see IMxRuntimeResponse.addCookie
	 * @param maxAge
	 */
	public void addCookie(String key, String value, String domain, String path, int maxAge);

	/**
	 * @see IMxRuntimeResponse.addCookie
	 * @param secure
	 */
	public void addCookie(String key, String value, String domain, String path, boolean secure);
	
	/**
	 * @see IMxRuntimeResponse#addCookie(String key, String value, String domain, String path, boolean secure)
	 */
	public void addCookie(String key, String value, String domain, String path, boolean secure, boolean httpOnly);

	/**
	 * @see IMxRuntimeResponse.addCookie
	 * @param secure
	 */
	public void addCookie(String key, String value, boolean secure);
	
	/**
	 * @see IMxRuntimeResponse#addCookie(String key, String value, boolean secure)
	 */
	public void addCookie(String key, String value, boolean secure, boolean httpOnly);
	
	/**
	 * @return the underlying servlet response.
	 */
	public HttpServletResponse getHttpServletResponse();

	/**
	 * Adds the Content-Security-Policy header to the response.
	 * 
	 */
	public void addContentSecurityPolicyHeader();
	
	/**
	 * Returns the nonce value of this response.
	 * 
	 */
	public String getNonce();
}
