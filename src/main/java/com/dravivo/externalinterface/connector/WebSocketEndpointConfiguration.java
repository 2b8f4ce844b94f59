package com.dravivo.externalinterface.connector;

import java.util.Collections;
import java.util.List;

import javax.websocket.HandshakeResponse;
import javax.websocket.server.HandshakeRequest;
import javax.websocket.server.ServerEndpointConfig;

/**
 * Both methods have defaults, so an implementer only overrides what it needs. By default no
 * subprotocols are offered and the handshake is left unchanged.
 */
public interface WebSocketEndpointConfiguration {
    /**
     * Return a list of subprotocols the endpoint is willing to speak
     *
     * @return A list of subprotocol names, empty by default
     */
    public default List<String> getSubprotocols() {
        // Collections.emptyList is immutable, so callers must not add to the returned list.
        return Collections.emptyList();
    }

    /**
     * Modify the server endpoint configuration during the websocket handshake.
     * Does nothing by default.
     *
     * @param sec  The dynamically generated configuration of the endpoint
     * @param req  The handshake request
     * @param resp The handshake response
     */
    public default void modifyHandshake(ServerEndpointConfig sec, HandshakeRequest req, HandshakeResponse resp) {
    }

}
