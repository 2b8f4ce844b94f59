package com.dravivo.m2ee.api;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

/**
 * A pre-processed http request.
 * 
 */
public interface IMxRuntimeRequest {

	/**
	 * @return a string representation of the HTTP request
	 */
	public abstract String getRequestString();

	/**
	 * @param key the name of the parameter of the HTTP request to get a String
	 * value for.
	 * @return the value of the parameter
	 */
	public abstract String getParameter(String key);

	/**
	 * @param cookieKey the name of the cookie
	 * @return the value of the cookie with the given name
	 */
	public abstract String getCookie(String cookieKey);

	/**
	 * @param cookieKey the name of the cookie
	 * @param decoded whether the value should be decoded
	 * @return the value of the cookie with the given name
	 */
	public abstract String getCookie(String cookieKey, boolean decoded);

	/**
	 * @return true if the request is a file upload, false otherwise
	 */
	public abstract boolean isFileUpload();

	/**
	 * @return the remote address
	 */
	public abstract String getRemoteAddr();

	/**
	 * @return the stream with the content of the incoming request.
	 * @throws IOException if an error occurred while opening the stream
	 */
	public abstract InputStream getInputStream() throws IOException;

	/**
	 * Opens the stream of the next uploaded file. The name of the file is
	 * retrievable by getFileItemName().
	 * 
	 * @return the inputstream of the next file that can be obtained.
	 * @throws IOException if an error occurred while opening the stream
	 */
	public abstract InputStream getFileItemStream() throws IOException;

	/**
	 * Call this method to get the file name of the file that has been
	 * returned by getFileItemStream().
	 */
	public abstract String getFileItemName();

	/**
	 * @return HTTP request resource path.
	 */
	public abstract String getResourcePath();

	/**
	 * The root URL of the application that received this request.
	 */
	public abstract String getRootUrl();

	/**
	 * @param _name The name of the request header
	 * @return the request header with the given name.
	 */
	public abstract String getHeader(String _name);

	/**
	 * @return an enumeration of all the header names sent with this request
	 */
	public abstract Enumeration<String> getHeaderNames();

	/**
	 * @return the container this request was sent to.
	 */
	@Deprecated
	public abstract IAppContainer getContext();

	/**
	 * @return the underlying servlet request.
	 */
	public abstract HttpServletRequest getHttpServletRequest();

	/**
	 * @return a fingerprint of this request.
	 */
	public abstract byte[] createFingerprint();
}
