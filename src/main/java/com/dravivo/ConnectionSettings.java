/*
 * Holds the connection parameters of one data store and splits the given address into host and
 * port when constructed; the other values are kept as passed, and extra settings are looked up by
 * key in the properties map.
 */
package com.dravivo;

import com.dravivo.connectionbus.ConnectionBusRuntimeException;

import java.io.File;
import java.util.Map;

public class ConnectionSettings
{
	private String host;
	private int port;
	private final String databaseName;
	private final String userName;
	private final String name;
	private final String password;
	private final String driverName;
	private final DatabaseType type;
	private final boolean ssl;
	private final Map<String, Object> properties;

	public ConnectionSettings(String name, DatabaseType type, String driverName, String url, String databaseName, String userName, String password, boolean ssl, Map<String, Object> properties)
	{
		this.name = name;
		this.type = type;
		this.driverName = driverName;
		this.databaseName = databaseName;
		this.userName = userName;
		this.password = password;
		this.ssl = ssl;
		this.properties = properties;
		
		parseUrl(url);
	}
	
	/**
	 * Splits at the last colon, but when a ']' is present that colon must come after it, so a
	 * bracketed IPv6 address keeps its inner colons: "[::1]:5432" gives host "[::1]" and port
	 * 5432, while "[::1]" alone gives host "[::1]" and port 0.
	 */
	private void parseUrl(String url)
	{
		String host = url;
		int port = 0;

		int ib = host.indexOf(']');
		int ic = host.lastIndexOf(':');
		String strPort = null;
		if (ib != -1 && ic > ib)
		{
			strPort = host.substring(ic + 1);
			host = host.substring(0, ib + 1);
		}
		else if (ib == -1 && ic != -1)
		{
			// Without brackets the last colon separates host from port, so "db:5432" gives host
			// "db"; with no colon the whole string is the host and the port stays 0.
			strPort = host.substring(ic + 1);
			host = host.substring(0, ic);
		}

		if (strPort != null)
		{
			try
			{
				port = Integer.parseInt(strPort);
			}
			catch (NumberFormatException e)
			{
				throw new ConnectionBusRuntimeException("Invalid port number in JDBC data store URL: '" + strPort + "'.");
			}
			// Only 0 to 65535 is accepted; an empty port, as in "db:", already fails in the parse
			// above.
			if (port < 0 || port > 0xffff)
				throw new ConnectionBusRuntimeException("Invalid port number in JDBC data store URL: '" + strPort + "'.");
		}

		this.host = host;
		this.port = port;
	}

	public final String getHost()
	{
		return host;
	}

	public final int getPort()
	{
		return port;
	}

	public final String getDatabaseName()
	{
		return databaseName;
	}

	public final String getDriverName()
	{
		return driverName;
	}

	public final String getName()
	{
		return name;
	}

	public final String getPassword()
	{
		return password;
	}

	public final String getUserName()
	{
		return userName;
	}

	public final DatabaseType getType()
	{
		return type;
	}

	public final boolean isSsl()
	{
		return ssl;
	}
	
	public final File getBuiltInDatabasePath()
	{
		return (File)this.properties.get("builtInDatabasePath");
	}
	
	public Object getProperty(String key)
	{
		return this.properties.get(key);
	}

	/**
	 * The naming convention for tables, columns and sequences is the database type's (see
	 * SqlNameMapper.create).
	 */
	public final DatabaseType getNamingConvention()
	{
		return type;
	}
}
