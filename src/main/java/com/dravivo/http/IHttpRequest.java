package com.dravivo.http;

import java.io.InputStream;
import java.util.Optional;

/**
 * The request object that will be manipulated by the interceptor.
 */
public interface IHttpRequest {

	/**
	 * @return the full URI of the request
	 */
	public abstract String getUri();

	/**
	 * @return the HTTP request method
	 */
	public abstract String getMethod();

	/**
	 * @return the HTTP headers as a array of HTTP headers
	 */
	public abstract HttpHeader[] getAllHeaders();

	/**
	 * @param headers the HTTP header objects you want to be set.
	 */
	public abstract void setHeaders(HttpHeader[] headers);

	/**
	 * @return the HTTP body as a stream
	 */
	public abstract Optional<InputStream> getContent();

	/**
	 * @param contentStream the new input stream
	 * @param length length of bytes being set
	 */
	public abstract void setContent(InputStream contentStream, long length);
}
