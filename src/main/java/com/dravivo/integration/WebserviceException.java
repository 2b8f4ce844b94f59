package com.dravivo.integration;

/**
 * Carries SOAP fault fields. The code and string are final and set at construction, while the
 * actor and detail can be set later.
 */
public class WebserviceException extends Exception {

	/**
	 * Keep this unchanged so that serialized instances stay compatible.
	 */
	private static final long serialVersionUID = -6795350350577973658L;

	/**
	 * SOAP fault code for client errors.
	 */
	public static final String clientFaultCode = "Client";

	/**
	 * SOAP fault code for server errors.
	 */
	public static final String serverFaultCode = "Server";

	/**
	 * faultString is also passed to super, so it is returned by getMessage as well.
	 */
	private final String faultCode;
	private final String faultString;
	/**
	 * Mutable, and null until setFaultActor is called.
	 */
	private String faultActor;
	/**
	 * Mutable, and null until setDetail is called.
	 */
	private String detail;

	/**
	 * The fault code of this exception.
	 */
	public final String getFaultCode() {
		return this.faultCode;
	}

	/**
	 * The exceptions message
	 */
	public final String getFaultString() {
		return this.faultString;
	}

	/**
	 * Information on who raised this fault.
	 */
	public String getFaultActor() {
		return this.faultActor;
	}

	/**
	 * Sets information on who raised this fault.
	 */
	public void setFaultActor(String faultActor) {
		this.faultActor = faultActor;
	}

	/**
	 * Application-specific error information.
	 */
	public String getDetail() {
		return this.detail;
	}

	/**
	 * Sets application-specific error information.
	 */
	public void setDetail(String detail) {
		this.detail = detail;
	}

	public WebserviceException(String faultCode, String faultString) {
		super(faultString);
		this.faultCode = faultCode;
		this.faultString = faultString;
	}

	public WebserviceException(String faultCode, String faultString, Throwable t) {
		super(faultString, t);
		this.faultCode = faultCode;
		this.faultString = faultString;
	}

}
