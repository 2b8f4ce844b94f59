/*
 * Stand-in of the host (app container): its IMxRuntimeResponse over a servlet response.
 */
package com.dravivo.host;

import com.dravivo.m2ee.api.IMxRuntimeResponse;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.UUID;

/**
 * Adapts a servlet response to IMxRuntimeResponse; every addCookie overload ends in the
 * seven-argument one, with missing values defaulting to path "/", max age -1 and false flags.
 * sendError only writes its argument as body text and sets no status, and the nonce is fixed per
 * instance.
 */
public class HostResponse implements IMxRuntimeResponse {
	private final HttpServletResponse response;
	private final String nonce = UUID.randomUUID().toString();

	public HostResponse(HttpServletResponse response) {
		this.response = response;
	}

	public String getContentType() { return response.getContentType(); }

	public String getCharacterEncoding() { return response.getCharacterEncoding(); }

	public void setContentType(String type) { response.setContentType(type); }

	public void setCharacterEncoding(String enc) { response.setCharacterEncoding(enc); }

	public Writer getWriter() throws IOException { return response.getWriter(); }

	public void sendError(String type) {
		try {
			response.getWriter().write(type);
		} catch (IOException | IllegalStateException ignored) {
			// the body was already taken as a stream; the status stands
		}
	}

	public OutputStream getOutputStream() throws IOException { return response.getOutputStream(); }

	public void setStatus(int sc) { response.setStatus(sc); }

	public void addHeader(String key, String value) { response.addHeader(key, value); }

	public void addCookie(String key, String value) { addCookie(key, value, null, "/", -1, false, false); }

	public void addCookie(String key, String value, String domain, String path, int maxAge, boolean secure) {
		addCookie(key, value, domain, path, maxAge, secure, false);
	}

	public void addCookie(String key, String value, String domain, String path, int maxAge, boolean secure, boolean httpOnly) {
		Cookie c = new Cookie(key, value);
		if (domain != null) c.setDomain(domain);
		c.setPath(path);
		c.setMaxAge(maxAge);
		c.setSecure(secure);
		c.setHttpOnly(httpOnly);
		response.addCookie(c);
	}

	public void addCookie(String key, String value, String domain, String path, int maxAge) {
		addCookie(key, value, domain, path, maxAge, false, false);
	}

	public void addCookie(String key, String value, String domain, String path, boolean secure) {
		addCookie(key, value, domain, path, -1, secure, false);
	}

	public void addCookie(String key, String value, String domain, String path, boolean secure, boolean httpOnly) {
		addCookie(key, value, domain, path, -1, secure, httpOnly);
	}

	public void addCookie(String key, String value, boolean secure) { addCookie(key, value, null, "/", -1, secure, false); }

	public void addCookie(String key, String value, boolean secure, boolean httpOnly) {
		addCookie(key, value, null, "/", -1, secure, httpOnly);
	}

	public HttpServletResponse getHttpServletResponse() { return response; }

	public void addContentSecurityPolicyHeader() {
		response.addHeader("Content-Security-Policy", "default-src 'self'; script-src 'self' 'nonce-" + nonce + "'");
	}

	public String getNonce() { return nonce; }
}
