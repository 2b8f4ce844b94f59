/*
 * Stand-in of the host (app container): its IMxRuntimeRequest over a servlet request.
 */
package com.dravivo.host;

import com.dravivo.m2ee.api.IAppContainer;
import com.dravivo.m2ee.api.IMxRuntimeRequest;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;

/**
 * Adapts a servlet request to IMxRuntimeRequest, mostly by passing calls straight through; in this
 * stub the file-item stream is the whole raw body, the file-item name is always null, and the
 * fingerprint is a SHA-256 hash of the remote address and User-Agent.
 */
public class HostRequest implements IMxRuntimeRequest {
	private final HttpServletRequest request;
	private final IAppContainer container;

	public HostRequest(HttpServletRequest request, IAppContainer container) {
		this.request = request;
		this.container = container;
	}

	public String getRequestString() {
		String query = request.getQueryString();
		return request.getRequestURI() + (query == null ? "" : "?" + query);
	}

	public String getParameter(String key) { return request.getParameter(key); }

	public String getCookie(String cookieKey) { return getCookie(cookieKey, true); }

	public String getCookie(String cookieKey, boolean decoded) {
		if (request.getCookies() != null)
			for (Cookie c : request.getCookies())
				if (c.getName().equals(cookieKey)) return decoded ? decode(c.getValue()) : c.getValue();
		return null;
	}

	public boolean isFileUpload() {
		String type = request.getContentType();
		return type != null && type.startsWith("multipart/");
	}

	public String getRemoteAddr() { return request.getRemoteAddr(); }

	public InputStream getInputStream() throws IOException { return request.getInputStream(); }

	public InputStream getFileItemStream() throws IOException { return request.getInputStream(); }

	public String getFileItemName() { return null; }

	public String getResourcePath() { return request.getPathInfo(); }

	public String getRootUrl() {
		return request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort() + "/";
	}

	public String getHeader(String name) { return request.getHeader(name); }

	public Enumeration<String> getHeaderNames() { return request.getHeaderNames(); }

	public IAppContainer getContext() { return container; }

	public HttpServletRequest getHttpServletRequest() { return request; }

	public byte[] createFingerprint() {
		try {
			String agent = String.valueOf(request.getHeader("User-Agent"));
			return MessageDigest.getInstance("SHA-256").digest((request.getRemoteAddr() + agent).getBytes(StandardCharsets.UTF_8));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String decode(String value) {
		try {
			return URLDecoder.decode(value, "UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			return value;
		}
	}
}
