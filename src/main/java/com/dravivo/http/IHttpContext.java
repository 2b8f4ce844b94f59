package com.dravivo.http;

import java.util.Optional;

/**
 * The context received by the interceptor.
 */
public interface IHttpContext {

	/**
	 * @return the target host URI set on the request.
	 */
	public abstract Optional<String> getHttpTargetHostUri();

}
