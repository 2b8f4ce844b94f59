package com.dravivo.webui;

/**
 * Gives access to the URL prefix of the web interface.
 */
public interface Web {
	/***
	 * @return the URL prefix
	 */
	public String getUrlPrefix();
}
