/*
 * Holds the settings for one JDBC data store connection. Every value is kept as passed except the
 * optional host location, which the constructor hands to parseHostLocation to split into host name
 * and port. Extra settings come through a key/value map, which getField and getBuiltInDatabasePath
 * read.
 */
package com.dravivo.systemwideinterfaces.connectionbus;

import com.dravivo.systemwideinterfaces.DravivoRuntimeException;

import java.io.File;
import java.util.Map;

public class JDBCDataStoreConfiguration
{
    /**
     * Host and port are the only fields set after construction, by parseHostLocation. When no host
     * location is given they stay null and 0.
     */
    private String hostName;
    private int portNumber;

    private final String userName;
    private final String password;
    private final String identifier;
    private final String databaseName;
    private final String driverName;
    private final DBMSType dbmsType;
    private final String jdbcUrl;
    private final boolean useSsl;
    private final Map<String, Object> fields;

    public JDBCDataStoreConfiguration(
        String identifier,
        DBMSType dbmsType, String jdbcUrl,
        String driverName, String hostLocation, String databaseName,
        String userName, String password,
        boolean useSsl, Map<String, Object> fields)
    {
        this.identifier = identifier;
        this.dbmsType = dbmsType;
        this.jdbcUrl = jdbcUrl;
        this.driverName = driverName;
        this.databaseName = databaseName;
        this.userName = userName;
        this.password = password;
        this.useSsl = useSsl;
        this.fields = fields;

        // No host is given for the built-in database or where a JDBC URL names it.
        if (hostLocation != null)
            parseHostLocation(hostLocation);
    }

    /**
     * Splits "host:port" or "[ipv6]:port" at the last colon, and a bracketed address keeps its
     * brackets. For example, "[::1]:5432" has ']' at 4 and the last ':' at 5, giving host "[::1]"
     * and port 5432, while "db:1433" gives "db" and 1433. For "[::1]" the last colon (2) comes
     * before ']' (4), so the whole text is the host. With no port text the port stays 0.
     */
    private void parseHostLocation(String hostLocation)
    {
        String portText = null;
        int port = 0;
        int endOfIPv6Address = hostLocation.indexOf(']');
        int portSeparator = hostLocation.lastIndexOf(':');
        if (endOfIPv6Address != -1 && portSeparator > endOfIPv6Address)
        {
            portText = hostLocation.substring(portSeparator + 1);
            hostLocation = hostLocation.substring(0, endOfIPv6Address + 1);
        }
        else if (endOfIPv6Address == -1 && portSeparator != -1)
        {
            portText = hostLocation.substring(portSeparator + 1);
            hostLocation = hostLocation.substring(0, portSeparator);
        }

        if (portText != null)
        {
            try
            {
                port = Integer.parseInt(portText);
            }
            catch (NumberFormatException nfe)
            {
                // Non-numeric port text, or an empty one as in "db:", ends up here.
                throw new DravivoRuntimeException("Invalid port number in JDBC data store URL: '" + portText + "'.");
            }
            // Accepts 0 through 65535 only, so "70000" is rejected even though it parses.
            if (port < 0 || port > 0xFFFF)
            {
                throw new DravivoRuntimeException("Invalid port number in JDBC data store URL: '" + portText + "'.");
            }
        }

        this.hostName = hostLocation;
        this.portNumber = port;
    }

    public final String getHostName()
    {
        return hostName;
    }

    public final int getPortNumber()
    {
        return portNumber;
    }

    public final String getUserName()
    {
        return userName;
    }

    public final String getPassword()
    {
        return password;
    }

    public final String getIdentifier()
    {
        return identifier;
    }

    public final String getDatabaseName()
    {
        return databaseName;
    }

    public final String getDriverName()
    {
        return driverName;
    }

    public DBMSType getDBMSType()
    {
        return dbmsType;
    }
    
    public String getJdbcUrl()
    {
        return jdbcUrl;
    }

    public final boolean useSsl()
    {
        return useSsl;
    }

    /**
     * Reads the "builtInDatabasePath" entry of the fields map and casts it to File. It gives null
     * when that entry is absent.
     */
    public final File getBuiltInDatabasePath()
    {
        return (File) fields.get("builtInDatabasePath");
    }

    public Object getField(String key)
    {
        return fields.get(key);
    }
}
