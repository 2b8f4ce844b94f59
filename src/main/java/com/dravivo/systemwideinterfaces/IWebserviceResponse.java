/*
 * Exposes a response body as an InputStream, together with a close method.
 */
package com.dravivo.systemwideinterfaces;

import java.io.InputStream;

public interface IWebserviceResponse 
{
	public void close();
	
	public InputStream getStream();
}
