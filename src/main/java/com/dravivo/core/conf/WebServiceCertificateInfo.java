package com.dravivo.core.conf;

import java.io.File;

/**
 * The client certificate a web service is called with: the certificate file and its password, as
 * configured under the web service's name.
 */
public class WebServiceCertificateInfo {

	private final String webServiceName;
	private final File certificateFile;
	private final String password;

	public WebServiceCertificateInfo(String webServiceName, File certificateFile, String password) {
		this.webServiceName = webServiceName;
		this.certificateFile = certificateFile;
		this.password = password;
	}

	public String getWebServiceName() {
		return webServiceName;
	}

	public File getCertificateFile() {
		return certificateFile;
	}

	public String getPassword() {
		return password;
	}
}
