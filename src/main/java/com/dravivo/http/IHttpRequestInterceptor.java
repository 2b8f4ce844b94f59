package com.dravivo.http;

/**
 * Interceptor that gets to process HTTP requests before they are fired off.
 */
public interface IHttpRequestInterceptor {

	/**
	 * Called before the HTTP call is fired off to the given target.
	 * 
	 * @param request request object containing all the information related to the HTTP request
	 * @param context context object
	 */
	void process(IHttpRequest request, IHttpContext context);
}
