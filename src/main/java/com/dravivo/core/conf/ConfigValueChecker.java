/*
 * Converts raw configuration option values into typed settings. Every check method reads
 * options.get(key) and asks useConfigValue whether the value should replace the supplied default,
 * returning that default when it should not. Otherwise it converts and validates the value,
 * removes the key from the options map and returns the result. Keys are removed whether the value
 * is used or rejected in favour of the default, so the map ends up holding only keys that no check
 * consumed. Invalid types or text raise DravivoRuntimeException, except unknown rounding modes,
 * which fall back to HALF_UP.
 */
package com.dravivo.core.conf;

import com.dravivo.logging.ILogNode;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;

import java.io.File;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigValueChecker {
	
	private final ILogNode logger;
	
	public ConfigValueChecker(ILogNode logger) {
		this.logger = logger;
	}

	/**
	 * Demands a regular file by passing isFile true and isDirectory false; checkDirectory does the
	 * reverse.
	 */
	File checkFile(Map<String, Object> options, String key, File defaultValue, boolean checkWrite, boolean overwriteDefault) {
		return checkFileOrDirectory(options, key, defaultValue, checkWrite, true, false, overwriteDefault);
	}
	
	File checkDirectory(Map<String, Object> options, String key, File defaultValue, boolean checkWrite, boolean overwriteDefault) {
		return checkFileOrDirectory(options, key, defaultValue, checkWrite, false, true, overwriteDefault);
	}
	
	/**
	 * The two kind flags restrict only when exactly one of them is set; with both true or both
	 * false, only readability and the optional write check apply. Strings are trimmed, so "
	 * /opt/app " names /opt/app. A failed check leaves the key in the map, because removal happens
	 * only after every test passes.
	 */
	File checkFileOrDirectory(Map<String, Object> options, String key, File defaultValue, boolean checkWrite, boolean isFile, boolean isDirectory, boolean overwriteDefault) throws DravivoRuntimeException {
		Object value = options.get(key);
		if (useConfigValue(value, defaultValue, overwriteDefault, options, key) == false) {
			return defaultValue;
		}

		File result;
		if (value instanceof String) {
			result = new File(((String) value).trim());
		} else if (value instanceof File) {
			result = (File)value;
		} else {
			throw new DravivoRuntimeException(key + " should have a String or File value");
		}
		if (!isDirectory && isFile && !result.isFile()) {
			throw new DravivoRuntimeException(key + " " + result + " is not a regular file");
		}
		if (isDirectory && !isFile && !result.isDirectory()) {
			throw new DravivoRuntimeException(key + " " + result + " is not a directory");
		}
		if (!result.canRead()) {
			throw new DravivoRuntimeException(key + " " + result + " is not readable by this process");
		}
		if (checkWrite && !result.canWrite()) {
			throw new DravivoRuntimeException(key + " " + result + " is not writable by this process");
		}
		
		options.remove(key);
		logger.trace(key + " set to " + result);
		return result;
	}

	/**
	 * Multi-purpose helper that determines of a configuration value is to be used for a configuration setting.
	 *
	 * @param value The value from the options map
	 * @param defaultValue The default value, if any
	 * @param overwriteDefault Whether the value replaces an already set default value
	 * @param options The options map itself
	 * @param key The configuration key
	 * @return true if the value is to be used, false otherwise
	 */
	boolean useConfigValue(Object value, Object defaultValue, boolean overwriteDefault, Map<String,Object> options, String key) {
		// A null value, whether the key is absent or mapped to null, is dropped and the default
		// kept, even when that default is itself null.
		if (value == null) {
			options.remove(key);
			return false;
		}
		
		// A non-null default wins unless overwriteDefault is set, and the option is still removed
		// so it counts as consumed. A null default lets any non-null value through.
		if (defaultValue != null && overwriteDefault == false) {
			logger.trace(key + " already set, and not overwriting, removing value: " + value);
			options.remove(key);
			return false;
		}
		
		return true;
	}
		
	Boolean checkBoolean(Map<String, Object> options, String key, Boolean defaultValue, boolean overwriteDefault) {
		Object value = options.get(key);
		if (useConfigValue(value, defaultValue, overwriteDefault, options, key) == false) {
			return defaultValue;
		}

		Boolean result;
		if (value instanceof Boolean) {
			result = (Boolean) value;
		} else if (value instanceof Integer) {
			Integer h = (Integer)value;
			// Integers must be exactly 1 or 0; values such as 2 or -1 throw.
			if (h.intValue() == 1)
				result = true;
			else if (h.intValue() == 0)
				result = false;
			else
				throw new DravivoRuntimeException(key + " should have a string, integer or boolean value, representing true or false, 1 or 0");
		} else if (value instanceof String) {
			// Text is trimmed and lowercased, so " TRUE " gives true and "0" gives false, while
			// "yes" throws.
			String h = ((String) value).trim().toLowerCase();
			if (h.equals("true") || h.equals("1"))
				result = true;
			else if (h.equals("false") || h.equals("0"))
				result = false;
			else
				throw new DravivoRuntimeException(key + " should have a string, integer or boolean value, representing true or false, 1 or 0");
		} else {
			throw new DravivoRuntimeException(key + " should have a string, integer or boolean value, representing true or false, 1 or 0");
		}
		
		options.remove(key);
		logger.trace(key + " set to " + result);
		return result;		
	}
	
	String checkString(Map<String, Object> options, String key, String defaultValue, boolean overwriteDefault) {
		Object value = options.get(key);
		if (useConfigValue(value, defaultValue, overwriteDefault, options, key) == false) {
			return defaultValue;
		}

		String result;
		if (value instanceof String) {
			result = ((String)value).trim();
		} else {
			throw new DravivoRuntimeException(key + " should have a string value");
		}
		
		options.remove(key);
		logger.trace(key + " set to " + result);
		return result;		
	}

	HashAlgorithmType checkHashAlgorithm(Map<String, Object> options, String key,
			HashAlgorithmType defaultValue, boolean overwriteDefault) {
		Object value = options.get(key);
		if (useConfigValue(value, defaultValue, overwriteDefault, options, key) == false) {
			return defaultValue;
		}

		HashAlgorithmType result;
		if (value instanceof HashAlgorithmType) {
			result = (HashAlgorithmType)value;
		} else if (value instanceof String) {		
			// The text is trimmed and uppercased before valueOf, so "bcrypt" selects BCRYPT;
			// matching is against constant names, not stringValue().
			final String stringValue = ((String)value).trim().toUpperCase();
			try {
				result = HashAlgorithmType.valueOf(stringValue);
			} catch (IllegalArgumentException e) {
				throw new DravivoRuntimeException("Hash algorithm " + stringValue + " is not supported: " + e.getMessage());
			}
		} else {
			throw new DravivoRuntimeException(key + " should have a string or HashAlgorithmType enum value");
		}
		
		options.remove(key);
		return result;
	}
	
	Integer checkInteger(Map<String, Object> options, String key, Integer defaultValue, boolean overwriteDefault) {
		Object value = options.get(key);
		if (useConfigValue(value, defaultValue, overwriteDefault, options, key) == false) {
			return defaultValue;
		}

		Integer result;
		if (value instanceof Integer) {
			result = (Integer) value;
		} else if (value instanceof String) {
			final String stringValue = ((String) value).trim();
			try {
				// Integer.valueOf takes only an optional sign and decimal digits, so "42" gives
				// 42, while "4.2" or a number beyond the int range throws.
				result = Integer.valueOf(stringValue);
			} catch (NumberFormatException e) {
				throw new DravivoRuntimeException(key + " option should have an integer value: " + e.getMessage());
			}				
		} else {
			throw new DravivoRuntimeException(key + " should have an integer value, or a string value representing a number");
		}
		
		options.remove(key);
		logger.trace(key + " set to " + result);
		return result;		
	}
	
	Long checkLong(Map<String, Object> options, String key, Long defaultValue, boolean overwriteDefault) {
		Object value = options.get(key);
		if (useConfigValue(value, defaultValue, overwriteDefault, options, key) == false) {
			return defaultValue;
		}

		Long result;
		if (value instanceof Long) {
			result = (Long) value;
		} else if (value instanceof Integer) {
			// Integer values are widened, so an option holding the Integer 5 yields 5L.
			result = Long.valueOf(((Integer) value).longValue());
		} else if (value instanceof String) {
			final String stringValue = ((String) value).trim();
			try {
				result = Long.valueOf(stringValue);
			} catch (NumberFormatException e) {
				throw new DravivoRuntimeException(key + " option should have a 'long' value: " + e.getMessage());
			}
		} else {
			throw new DravivoRuntimeException(key + " should have a 'long' value, or a string value representing a number");
		}
		options.remove(key);
		logger.trace(key + " set to " + result);
		return result;		
	}
	
	Map<String, Object> checkMap(Map<String, Object> options, String key, Map<String, Object> defaultValue, boolean overwriteDefault) {
		Object value = options.get(key);
		if (useConfigValue(value, defaultValue, overwriteDefault, options, key) == false) {
			return defaultValue;
		}

		Map<String, Object> result = new HashMap<String, Object>();
		if (value instanceof Map) {
			result = Map.class.cast(value);
		} else if (value instanceof String) {
			final String stringValue = ((String) value).trim();
			// A blank string yields the empty HashMap created above and still consumes the key.
			if (stringValue.isEmpty() == false) {
				JSONObject property_val_json = null;
				
				try {
					// Parsing uses the original untrimmed string; only the emptiness test uses the
					// trimmed text.
					property_val_json = new JSONObject((String) value);
				} catch(JSONException e) {
					throw new DravivoRuntimeException(key + " option should have a 'JSONObject' value: " + value);
				}
				result = JSONConverter$.MODULE$.convertToMap(property_val_json);
			}
		} else {
			throw new DravivoRuntimeException(key + " should have a 'JSONObject' value, or a string value representing a JSONObject");
		}
		
		options.remove(key);
		logger.trace(key + " set to " + result);
		return result;		
	}
	
	boolean checkDevelopmentMode(Map<String, Object> options, String key, boolean defaultValue, boolean overwriteDefault) {
		final Object value = options.get(key);
		// The boolean default is boxed and so is never null. A configured value is therefore
		// applied only when overwriteDefault is true; otherwise the default comes back unchanged.
		if (useConfigValue(value, defaultValue, overwriteDefault, options, key) == false) {
			return defaultValue;
		}

		boolean result;
		if (value instanceof Boolean) {
			result = (Boolean) value;
		} else if (value instanceof String) {
			// An empty or blank mode is rejected, as every word starts with "". "t" picks testing
			// before trial.
			String dtapMode = ((String) value).trim().toLowerCase();			

			// Any prefix of a DTAP mode name selects that mode. The checks are performed in this order:
			// (1) Prefix-check on Development for is on
			// (2) Prefix-check on Testing for is on
			// (3) Prefix-check on both spellings of Acceptance for is off
			// (4) Prefix-check on Production for is off
			// (5) Prefix-check on Trial for is off
			// (6) Any other value is rejected.

			if (dtapMode.isEmpty()) {
				throw new DravivoRuntimeException(key + " " + dtapMode + " is not a valid DTAP Mode");
			}
			// 1) Prefix-check on Development for is on
			else if ("development".startsWith(dtapMode)) {
				result = true;
			}
			// 2) Prefix-check on Testing for is on
			else if ("testing".startsWith(dtapMode)) {
				result = true;
			}			
			// 3) Prefix-check on both spellings of Acceptance for is off
			else if ("acceptance".startsWith(dtapMode) || "acceptation".startsWith(dtapMode)) {
				result = false;
			}
			// 4) Prefix-check on Production for is off
			else if ("production".startsWith(dtapMode)) {
				result = false;
			}
			// 5) Prefix-check on Trial for is off
			else if ("trial".startsWith(dtapMode)) {
				result = false;
			}
			// 6) Any other value is not a valid DTAP mode
			else {
				// The input must be a prefix, not a longer word: "prod" gives false, and "tr"
				// reaches trial because "testing" does not start with it, but "develop2" or
				// "productions" end up here.
				throw new DravivoRuntimeException(key + " " + dtapMode + " is not a valid DTAP Mode");
			}
		} else {
			throw new DravivoRuntimeException(key + " should have a string value representing a DTAP Mode");
		}
		
		options.remove(key);
		logger.trace(key + " set to " + result);
		return result;
	}
	
	public RoundingMode checkRoundingMode(Map<String, Object> options, String key,
			final RoundingMode defaultValue, boolean overwriteDefault) {
	
		final Object value = options.get(key);
		if (useConfigValue(value, defaultValue, overwriteDefault, options, key) == false) {
			return defaultValue;
		}

		RoundingMode result;
		if (value instanceof RoundingMode) {
			result = (RoundingMode) value;
		} else if (value instanceof String) {		
			// Only half_up and half_even are recognized, case-insensitively after trimming;
			// anything else, such as "HALF_DOWN", becomes HALF_UP with a warning instead of an
			// error.
			final String stringValue = ((String)value).trim().toLowerCase();
			switch (stringValue) {
			case "half_up":
				result = java.math.RoundingMode.HALF_UP;
				break;
			case "half_even":
				result = java.math.RoundingMode.HALF_EVEN;
				break;
			default:
				logger.warn("RoundingMode '" + value.toString() + "' unknown, defaulting to HALF_UP");
				result = java.math.RoundingMode.HALF_UP;
				break;
			}
		} else {
			throw new DravivoRuntimeException(key + " should have a string value representing a RoundingMode");
		}
		
		options.remove(key);
		logger.trace(key + " set to " + result);
		return result;
	}

}
