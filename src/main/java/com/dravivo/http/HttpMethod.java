/*
 * Lists the request methods that Http.executeHttpRequest accepts.
 */
package com.dravivo.http;

public enum HttpMethod {
	POST, GET, PUT, PATCH, DELETE, HEAD, OPTIONS
}
