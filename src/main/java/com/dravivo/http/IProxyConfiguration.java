/*
 * Proxy host and port, with a user and password that may be absent.
 */
package com.dravivo.http;

import java.util.Optional;

public interface IProxyConfiguration {
    String getHost();

    int getPort();
    
    Optional<String> getUser();

    Optional<String> getPassword();
}
