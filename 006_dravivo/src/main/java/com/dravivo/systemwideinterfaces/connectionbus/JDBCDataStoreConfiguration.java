package com.dravivo.systemwideinterfaces.connectionbus;

import com.dravivo.systemwideinterfaces.DravivoRuntimeException;

import java.io.File;
import java.util.Map;

/**
 * <p>JDBCDataStoreConfiguration class.</p>
 *
 */
public class JDBCDataStoreConfiguration {

	private final String identifier;
	private final String databaseName;
	private final String driverName;
	private final String userName;
	private final String password;
	private final DBMSType dbmsType;
	/**
	 * Set only by parseHostLocation during construction.
	 */
	private String hostName;
	private int portNumber;
	private final boolean useSsl;
	private final Map<String, Object> fields;

	/**
	 * <p>Constructor for JDBCDataStoreConfiguration.</p>
	 *
	 * @param dataStoreIdentifier an {@link java.lang.String} object.
	 * @param dbmsType an {@link com.dravivo.systemwideinterfaces.connectionbus.DBMSType} object.
	 * @param driverName a {@link java.lang.String} object.
	 * @param url a {@link java.lang.String} object.
	 * @param databaseName a {@link java.lang.String} object.
	 * @param userName a {@link java.lang.String} object.
	 * @param password a {@link java.lang.String} object.
	 * @param useSsl a boolean.
	 * @param fields a {@link java.util.Map} object.
	 */
	public JDBCDataStoreConfiguration(String dataStoreIdentifier, DBMSType dbmsType,
									  String driverName, String url, String databaseName,
									  String userName, String password, boolean useSsl, Map<String, Object> fields) {
		identifier = dataStoreIdentifier;
		this.dbmsType = dbmsType;
		this.driverName = driverName;
		this.databaseName = databaseName;
		this.userName = userName;
		this.password = password;
		this.useSsl = useSsl;
		this.fields = fields;
		// Runs last, after the final fields are set. A null url fails here with
		// NullPointerException.
		parseHostLocation(url);
	}

	/**
	 * Splits the URL into host and port. "db.local:5432" gives host "db.local" and port 5432.
	 * "[::1]:5432" gives host "[::1]" with its brackets kept. Input with no port gives port 0.
	 */
	private void parseHostLocation(String locString) {
		String portString = null;
		int iPort = 0;
		// Every colon in an IPv6 address sits inside the brackets, so a colon counts as the port
		// separator only when it comes after ']'.
		int bracketEnd = locString.indexOf(']'); // support for IPv6 address notation within [..]
		int colon = locString.lastIndexOf(':');
		// A bracketed address with no trailing colon keeps the whole string as the host and the
		// port stays 0.
		if (bracketEnd != -1 && colon > bracketEnd) {
			portString = locString.substring(colon + 1);
			locString = locString.substring(0, bracketEnd + 1);
		} else if (bracketEnd == -1 && colon != -1) {
			portString = locString.substring(colon + 1);
			locString = locString.substring(0, colon);
		}

		if (portString != null) {
			// An empty port, as in "host:", fails parsing and is reported here instead of falling
			// back to 0.
			try {
				iPort = Integer.parseInt(portString);
			} catch (NumberFormatException e) {
				throw new DravivoRuntimeException("Invalid port number in JDBC data store URL: '" + portString + "'.");
			}
			// Explicit port 0 passes this check and reads the same as no port.
			if (iPort < 0 || iPort > 65535) {
				throw new DravivoRuntimeException("Invalid port number in JDBC data store URL: '" + portString + "'.");
			}
		}

		hostName = locString;
		portNumber = iPort;
	}

	/**
	 * <p>Getter for the field <code>hostName</code>.</p>
	 *
	 * @return a {@link java.lang.String} object.
	 */
	public final String getHostName() {
		return hostName;
	}

	/**
	 * <p>Getter for the field <code>portNumber</code>.</p>
	 *
	 * @return a int.
	 */
	public final int getPortNumber() {
		return portNumber;
	}

	/**
	 * <p>Getter for the field <code>userName</code>.</p>
	 *
	 * @return a {@link java.lang.String} object.
	 */
	public final String getUserName() {
		return userName;
	}

	/**
	 * <p>Getter for the field <code>password</code>.</p>
	 *
	 * @return a {@link java.lang.String} object.
	 */
	public final String getPassword() {
		return password;
	}

	/**
	 * <p>Getter for the field <code>identifier</code>.</p>
	 *
	 * @return a {@link java.lang.String} object.
	 */
	public final String getIdentifier() {
		return identifier;
	}

	/**
	 * <p>Getter for the field <code>databaseName</code>.</p>
	 *
	 * @return a {@link java.lang.String} object.
	 */
	public final String getDatabaseName() {
		return databaseName;
	}

	/**
	 * <p>Getter for the field <code>driverName</code>.</p>
	 *
	 * @return a {@link java.lang.String} object.
	 */
	public final String getDriverName() {
		return driverName;
	}

	/**
	 * <p>Getter for the field <code>DBMSType</code>.</p>
	 *
	 * @return a {@link com.dravivo.systemwideinterfaces.connectionbus.DBMSType} object.
	 */
	public DBMSType getDBMSType() {
		return dbmsType;
	}

	/**
	 * <p>useSsl.</p>
	 *
	 * @return a boolean.
	 */
	public final boolean useSsl() {
		return useSsl;
	}

	/**
	 * <p>Getter for the field <code>builtInDatabasePath</code>.</p>
	 *
	 * @return a {@link java.io.File} object.
	 */
	public final File getBuiltInDatabasePath() {
		// Throws ClassCastException if the stored value is not a File, and NullPointerException if
		// fields is null.
		return (File) fields.get("builtInDatabasePath");
	}

	/**
	 * Returns the value of the given configuration field.
	 *
	 * @param key the field name
	 * @return the field value, or null if it is not set
	 */
	public Object getField(String key) {
		return fields.get(key);
	}
}
