package com.dravivo.http;

import java.io.InputStream;
import java.net.URI;

/**
 * A simple service for making synchronous HTTP requests.
 */
public interface Http {
	
	/**
	 * Registers an interceptor that can modify requests before they are submitted to the remote.
	 * 
	 * @param id identifier for the interceptor
	 * @param requestInterceptor the interceptor being registered, where you describe the actions that you would want to perform before
	 * the request is fired off to the target.
	 */
	public abstract void registerHttpRequestInterceptor(String id, IHttpRequestInterceptor requestInterceptor);
	
	/**
	 * Performs a HTTP request.
	 * 
	 * @param requestContent can be null
	 */
	public abstract HttpResponse executeHttpRequest(URI uri, HttpMethod method, HttpHeader[] requestHeaders, InputStream requestContent);
}
