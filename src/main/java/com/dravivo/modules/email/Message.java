/*
 * Holds one message body in two forms, plain text and HTML; each is set and read on its own, and
 * either may stay null.
 */
package com.dravivo.modules.email;

public class Message {

	private String plain;
	private String html;

	public String getPlainBody() {
		return plain;
	}

	public void setPlainBody(String plain) {
		this.plain = plain;
	}

	public String getHtmlBody() {
		return html;
	}

	public void setHtmlBody(String html) {
		this.html = html;
	}
}
