/*
 * One entry of the list that IHttpConfiguration.getServiceClientCertificates returns.
 */
package com.dravivo.http;

import java.io.File;

public interface ICertificateInfo {
    String getIdentifier();
    File getCertificateFile();
    String getPassword();
}
