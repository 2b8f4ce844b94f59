/*
 * Exposes proxy settings, client certificates and an SSLContext looked up by a certificate
 * identifier; either Optional may be empty.
 */
package com.dravivo.http;

import java.util.List;
import java.util.Optional;

import javax.net.ssl.SSLContext;

public interface IHttpConfiguration {
    
    public abstract Optional<IProxyConfiguration> getProxyConfiguration();

    public abstract List<ICertificateInfo> getServiceClientCertificates();
    
    public abstract Optional<SSLContext> getSslContext(String mutualCertificateIdentifier);
}
