/*
 * Immutable holder for JDBC connection settings. The constructor splits the given URL into host
 * and port with parseUrl, and other tuning values are read by key from the properties map.
 */
package com.dravivo;

import com.dravivo.connectionbus.ConnectionBusRuntimeException;

import java.io.File;
import java.util.Map;

public class JdbcDataStoreSettings {

	private String host;
	private int port;

    private final String databaseName;
    private final String schemaName;
    private final String username;
    private final String serverName;
    private final String password;
    private final DatabaseType databaseType;
    private final boolean secure;
    private final Map<String, Object> properties;

    /**
     * url must not be null, since parseUrl calls indexOf on it; an invalid port makes construction
     * fail.
     */
    public JdbcDataStoreSettings(String username, DatabaseType databaseType, String password, String url, String serverName, String databaseName, String schemaName, boolean secure, Map<String, Object> properties) {
        this.username = username;
        this.databaseType = databaseType;
        this.password = password;

        this.serverName = serverName;
        this.databaseName = databaseName;
        this.schemaName = schemaName;
        this.secure = secure;
        this.properties = properties;

        parseUrl(url);

    }

    /**
     * A colon after a closing bracket, or any colon when there is no bracket, separates the port:
     * "dbhost:5432" gives host "dbhost" and port 5432, and "[::1]:5432" gives host "[::1]" and
     * port 5432. Without such a colon, as in "[::1]" or "dbhost", the whole string is the host and
     * the port stays 0.
     */
    private void parseUrl(String url) {
        String strPort = null;
        int port = 0;
        
        int ipv6BracketClose = url.indexOf(']');
        int colonLoc = url.lastIndexOf(':');
        
        if (ipv6BracketClose != -1 && colonLoc > ipv6BracketClose) { 
            strPort = url.substring(colonLoc + 1);
            url = url.substring(0, ipv6BracketClose + 1);
        } else if (ipv6BracketClose == -1 && colonLoc != -1) {
            strPort = url.substring(colonLoc + 1);
            url = url.substring(0, colonLoc);
        }
        
        // Only numbers in 0..65535 are accepted. An empty suffix such as "dbhost:" or text such as
        // "dbhost:abc" fails parseInt and is reported as an invalid port.
        try {
            if (strPort != null) {
                port = Integer.parseInt(strPort);
                
                if (port < 0 || port > 65535) {
                    throw new ConnectionBusRuntimeException("Invalid port number in JDBC data store URL: '" + strPort + "'.");
                } 
            }
        } catch (NumberFormatException nfe) {
            throw new ConnectionBusRuntimeException("Invalid port number in JDBC data store URL: '" + strPort + "'.");
        }
        
        host = url;
        this.port = port;
    }

    public final String getHost() {
        return host;
    }

    public final int getPort() {
        return port;
    }

    public final String getDatabaseName() {
        return databaseName;
    }

    public final String getSchemaName() {
        return schemaName;
    }

    public final String getUsername() {
        return username;
    }

    public final String getServerName() {
        return serverName;
    }

    public final String getPassword() {
        return password;
    }

    public DatabaseType getDatabaseType() {
        return databaseType;
    }

    public final boolean isSecure() {
        return secure;
    }

    /**
     * Casts the builtInDatabasePath entry; it is null if absent and throws ClassCastException if
     * it is not a File.
     */
    public final File getBuiltInDatabasePath() {
        return (File) properties.get("builtInDatabasePath");
    }

    public Object getProperty(String key) {
        return properties.get(key);
    }
    
}
