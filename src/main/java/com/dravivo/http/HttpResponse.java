package com.dravivo.http;

import java.io.InputStream;

/**
 * AutoCloseable, so callers should use try-with-resources to release the response.
 */
public interface HttpResponse extends AutoCloseable {

	/**
	 * @return the HTTP version of the response
	 */
	String getHttpVersion();
	
	/**
	 * @return the response status code
	 */
	int getStatusCode();
	
	/**
	 * @return The response code message as received from the HTTP server.
	 */
	String getReasonPhrase();

	/**
	 * A header name may occur more than once, so getHeaders returns an array.
	 */
	HttpHeader[] getAllHeaders();

    HttpHeader[] getHeaders(String name);

    /**
     * @param name
     * @return the first HTTP header with the given name.
     */
    HttpHeader getFirstHeader(String name);
	
	/**
	 * The body stream.
	 */
	InputStream getContent();
}
