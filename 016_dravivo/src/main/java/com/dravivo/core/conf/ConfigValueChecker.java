/*
 * Pulls typed settings one at a time out of a mutable configuration map and consumes each entry it
 * reads. Every check method follows the same path: it looks up the entry, then asks useConfigValue
 * whether the raw value or the default wins. It then converts a String or an already-typed value
 * to the target type, validates it, and removes the entry. Every path that returns without
 * throwing removes the key, so the entries left in the map afterwards are those no check has read
 * yet. Invalid values throw DravivoRuntimeException and stay in the map.
 */
package com.dravivo.core.conf;

import com.dravivo.logging.ILogNode;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

public class ConfigValueChecker
{
	private final ILogNode logger;

	public ConfigValueChecker(ILogNode logger)
	{
		this.logger = logger;
	}

	/**
	 * Requires the path to be a regular file, and also writable when isWritable is set.
	 */
	File checkFile(Map<String, Object> configuration, String configEntry, File defaultValue, boolean isWritable, boolean overwrite)
	{
		return checkFileOrDirectory(configuration, configEntry, defaultValue, isWritable,
				true, false, overwrite);
	}

	/**
	 * Requires the path to be a directory, and also writable when isWritable is set.
	 */
	File checkDirectory(Map<String, Object> configuration, String configEntry, File defaultValue, boolean isWritable, boolean overwrite)
	{
		return checkFileOrDirectory(configuration, configEntry, defaultValue, isWritable,
				false, true, overwrite);
	}

	/**
	 * String paths are trimmed before use; a File value is used as given.
	 */
	File checkFileOrDirectory(Map<String, Object> configuration, String configEntry, File defaultValue, boolean isWritable,
			  boolean checkIsFile, boolean checkIsDirectory, boolean overwrite) throws DravivoRuntimeException
	{
		Object value = configuration.get(configEntry);
		if (!useConfigValue(value, defaultValue, overwrite, configuration, configEntry))
			return defaultValue;
		File file;
		if (value instanceof String)
			file = new File(((String) value).trim());
		else if (value instanceof File)
			file = (File) value;
		else
			throw new DravivoRuntimeException(configEntry + " should have a String or File value");

		// The file-or-directory test runs only when exactly one of checkIsFile and
		// checkIsDirectory is true; with both flags equal, only readability and writability are
		// checked.
		if (!checkIsDirectory && checkIsFile && !file.isFile())
			throw new DravivoRuntimeException(configEntry + " " + file + " is not a regular file");
		else if (checkIsDirectory && !checkIsFile && !file.isDirectory())
			throw new DravivoRuntimeException(configEntry + " " + file + " is not a directory");
		if (!file.canRead())
			throw new DravivoRuntimeException(configEntry + " " + file + " is not readable by this process");
		if (isWritable && !file.canWrite())
			throw new DravivoRuntimeException(configEntry + " " + file + " is not writable by this process");
		configuration.remove(configEntry);
		logger.trace(configEntry + " set to " + file);
		return file;
	}

	/**
	 * Decides precedence and removes the entry whenever the default wins. For example, value "x"
	 * with default 5 and overwrite false returns false after removing the entry, so the caller
	 * returns 5. A null value also removes the key and yields the default. A null default always
	 * lets a present value through.
	 */
	boolean useConfigValue(Object configValue, Object defaultValue, boolean overwrite,
			Map<String, Object> configuration, String configEntry)
	{
		if (configValue == null)
		{
			configuration.remove(configEntry);
			return false;
		}
		if (defaultValue != null && !overwrite)
		{
			logger.trace(configEntry + " already set, and not overwriting, removing value: " + configValue);
			configuration.remove(configEntry);
			return false;
		}
		return true;
	}

	Boolean checkBoolean(Map<String, Object> configuration, String configEntry, Boolean defaultValue, boolean overwrite)
	{
		Object value = configuration.get(configEntry);
		if (!useConfigValue(value, defaultValue, overwrite, configuration, configEntry))
			return defaultValue;
		Boolean b;
		// An Integer is accepted only as 1 or 0, so 2 throws. Strings are compared
		// case-insensitively after trimming, so " TRUE " is true and "yes" throws.
		if (value instanceof Boolean)
			b = (Boolean) value;
		else if (value instanceof Integer) {
			Integer i = (Integer) value;
			if (i == 1)
				b = true;
			else if (i == 0)
				b = false;
			else
				throw new DravivoRuntimeException(configEntry +
						" should have a string, integer or boolean value, representing true or false, 1 or 0");
		}
		else if (value instanceof String)
		{
			String s = ((String) value).trim().toLowerCase();
			if (s.equals("true") || s.equals("1"))
				b = true;
			else if (s.equals("false") || s.equals("0"))
				b = false;
			else
				throw new DravivoRuntimeException(configEntry + " should have a string, integer or boolean value, representing true or false, 1 or 0");
		}
		else
			throw new DravivoRuntimeException(configEntry + " should have a string, integer or boolean value, representing true or false, 1 or 0");
		configuration.remove(configEntry);
		logger.trace(configEntry + " set to " + b);
		return b;
	}

	String checkString(Map<String, Object> configuration, String configEntry, String defaultValue, boolean overwrite)
	{
		Object value = configuration.get(configEntry);
		if (!useConfigValue(value, defaultValue, overwrite, configuration, configEntry))
				return defaultValue;
		// Only String values are accepted; an Integer such as 5 throws instead of being turned
		// into "5".
		if (value instanceof String) {
			String s = ((String) value).trim();
			configuration.remove(configEntry);
			logger.trace(configEntry + " set to " + s);
			return s;
		} else {
			throw new DravivoRuntimeException(configEntry + " should have a string value");
		}
	}

	/**
	 * Retrieve a Hash Algorithm based on its name (a HashAlgorithmType constant name, case-insensitive).
	 *
	 * @param configuration The configuration Map in which we will search
	 * @param configEntry     Key in which we search
	 * @param defaultValue    value to return if the configuration value is absent or not used
	 * @param overwrite whether the configuration value replaces a non-null default value
	 */
	HashAlgorithmType checkHashAlgorithm(Map<String, Object> configuration, String configEntry, HashAlgorithmType defaultValue, boolean overwrite)
	{
		Object value = configuration.get(configEntry);
		if (!useConfigValue(value, defaultValue, overwrite, configuration, configEntry))
				return defaultValue;
		HashAlgorithmType result;
		if (value instanceof HashAlgorithmType) {
			result = (HashAlgorithmType) value;
		} else if (value instanceof String) {
			// Upper-casing makes the match case-insensitive; a name that is not an enum constant
			// throws with the valueOf message included.
			String algorithm = ((String) value).trim().toUpperCase();
			try {
				result = HashAlgorithmType.valueOf(algorithm);
			} catch (IllegalArgumentException e) {
				throw new DravivoRuntimeException("Hash algorithm " + algorithm + " is not supported: " + e.getMessage());
			}
		} else {
			throw new DravivoRuntimeException(configEntry + " should have a string or HashAlgorithmType enum value");
		}
		// Unlike the other checks, this one removes the entry without a trace log.
		configuration.remove(configEntry);
		return result;
	}

	Integer checkInteger(Map<String, Object> configuration, String configEntry, Integer defaultValue, boolean overwrite)
	{
		Object value = configuration.get(configEntry);
		if (!useConfigValue(value, defaultValue, overwrite, configuration, configEntry))
			return defaultValue;
		Integer d;
		// A Long value such as 5L throws even when it fits in an int; only Integer and String are
		// accepted.
		if (value instanceof Integer) {
			d = (Integer) value;
		} else if (value instanceof String) {
			String s = ((String) value).trim();
			try {
				// Surrounding whitespace is trimmed first, but anything outside the int range, or
				// a decimal such as "1.5", ends up as a DravivoRuntimeException.
				d = Integer.valueOf(s);
			} catch (NumberFormatException nfe) {
				throw new DravivoRuntimeException(configEntry + " option should have an integer value: " + nfe.getMessage());
			}
		} else {
			throw new DravivoRuntimeException(configEntry + " should have an integer value, or a string value representing a number");
		}
		configuration.remove(configEntry);
		logger.trace(configEntry + " set to " + d);
		return d;
	}

	Long checkLong(Map<String, Object> configuration, String configEntry, Long defaultValue, boolean overwrite)
	{
		Object value = configuration.get(configEntry);
		if (!useConfigValue(value, defaultValue, overwrite, configuration, configEntry))
			return defaultValue;
		Long d;
		if (value instanceof Long) {
			d = (Long) value;
		} else if (value instanceof Integer) {
			d = ((Integer) value).longValue();
		} else if (value instanceof String) {
			String s = ((String) value).trim();
			try {
				d = Long.valueOf(s);
			} catch (NumberFormatException nfe) {
				throw new DravivoRuntimeException(configEntry + " option should have a 'long' value: " + nfe.getMessage());
			}
		} else {
			throw new DravivoRuntimeException(configEntry + " should have a 'long' value, or a string value representing a number");
		}
		configuration.remove(configEntry);
		logger.trace(configEntry + " set to " + d);
		return d;
	}

	Map<String, Object> checkMap(Map<String, Object> configuration, String configEntry, Map<String, Object> defaultValue, boolean overwrite)
	{
		Object value = configuration.get(configEntry);
		if (!useConfigValue(value, defaultValue, overwrite, configuration, configEntry))
			return defaultValue;

		// Starting from an empty HashMap means a blank or whitespace-only string yields an empty
		// map, not the default.
		Map<String, Object> result = new HashMap<String, Object>();
		if (value instanceof Map) {
			// A Map value is returned as the same instance through an unchecked cast; its keys and
			// values are not checked.
			result = Map.class.cast(value);

		} else if (value instanceof String) {
			if (!((String) value).trim().isEmpty())
			{
				JSONObject jsonobject = null;
				try {
					// The original untrimmed string is parsed, and a parse failure reports the raw
					// value rather than the parser's message.
					jsonobject = new JSONObject((String) value);
				}
				catch(JSONException jse) {
					throw new DravivoRuntimeException(configEntry + " option should have a 'JSONObject' value: " + value);
				}
				result = JSONConverter$.MODULE$.convertToMap(jsonobject);
			}
		} else {
			throw new DravivoRuntimeException(configEntry + " should have a 'JSONObject' value, or a string value representing a JSONObject");
		}
		configuration.remove(configEntry);
		logger.trace(configEntry + " set to " + result);
		return result;
	}

	/**
	 * DTAP mode, matched by prefix: "development" and "testing" enable development mode;
	 * "acceptance", "production" and "trial" disable it.
	 */
	boolean checkDevelopmentMode(Map<String, Object> configuration, String configEntry, boolean defaultValue, boolean overwrite)
	{
		// The primitive default is boxed to a non-null Boolean, so a configured value is read only
		// when overwrite is true; otherwise the entry is removed and the default is returned.
		Object value = configuration.get(configEntry);
		if (!useConfigValue(value, defaultValue, overwrite, configuration, configEntry))
			return defaultValue;
		boolean developmentMode;
		if (value instanceof Boolean)
			developmentMode = (Boolean) value;
		else if (value instanceof String)
		{
			String s = ((String) value).trim().toLowerCase();
			// Prefix match runs in this order, so "t" matches "testing" (development mode on), and
			// "a", "p" or "tr" turn it off. A value like "dev" also counts as development. An empty
			// string, a prefix of every name, is rejected.
			if (s.isEmpty())
				throw new DravivoRuntimeException(configEntry + " " + s + " is not a valid DTAP Mode");
			else if ("development".startsWith(s))
				developmentMode = true;
			else if ("testing".startsWith(s))
				developmentMode = true;
			else if ("acceptance".startsWith(s) || "acceptation".startsWith(s))
				developmentMode = false; // note that acceptance and acceptation are the same thing :)
			else if ("production".startsWith(s))
				developmentMode = false;
			else if ("trial".startsWith(s))
				developmentMode = false;
			else
				throw new DravivoRuntimeException(configEntry + " " + s + " is not a valid DTAP Mode");
		}
		else
			throw new DravivoRuntimeException(configEntry + " should have a string value representing a DTAP Mode");
		configuration.remove(configEntry);
		logger.trace(configEntry + " set to " + developmentMode);
		return developmentMode;
	}
	
	/**
	 * Determines the java.math.RoundingMode strategy.
	 * 
	 * The value represents the RoundingMode value as found in the Javadoc
	 * 	1) java.math.RoundingMode.HALF_EVEN
	 *  2) java.math.RoundingMode.HALF_UP
	 * Unknown string values fall back to HALF_UP.
	 */
		
	public RoundingMode checkRoundingMode(Map<String, Object> configuration, String configEntry, RoundingMode defaultValue, boolean overwrite)
	{
		Object value = configuration.get(configEntry);
		if (!useConfigValue(value, defaultValue, overwrite, configuration, configEntry))
			return defaultValue;
		RoundingMode rm;
		// A RoundingMode value is taken as is, so constants beyond the two recognised names, such
		// as FLOOR, can still be set this way.
		if (value instanceof RoundingMode)
			rm = (RoundingMode) value;
		else if (value instanceof String)
		{
			// Trimming and lower-casing let "HALF_EVEN" and " half_even " both match. Unlike the
			// other checks, an unknown string such as "floor" logs a warning and still removes the
			// entry instead of throwing.
			switch(((String) value).trim().toLowerCase())
			{
			case "half_even":
				rm = RoundingMode.HALF_EVEN;
				break;
			case "half_up":
				rm = RoundingMode.HALF_UP;
				break;
			default:
				rm = RoundingMode.HALF_UP;
				logger.warn("RoundingMode '" + value.toString() + "' unknown, defaulting to HALF_UP");
				
			}
		}
		else
			throw new DravivoRuntimeException(configEntry + " should have a string value representing a RoundingMode");
		configuration.remove(configEntry);
		logger.trace(configEntry + " set to " + rm);
		return rm;
	}
}
