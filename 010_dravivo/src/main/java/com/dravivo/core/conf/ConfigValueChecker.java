/*
 * Turns raw configuration entries, looked up by key in a mutable map, into typed values: files,
 * directories, booleans, numbers, strings, JSON objects, hash algorithm types and DTAP modes.
 * Every typed getter first asks isValueApplicable whether the entry should be used, and if not,
 * the given default comes back unchanged. Otherwise the value is converted, checked, logged at
 * trace level and its key removed from the map, so a caller that runs every getter is left holding
 * only keys no getter consumed. Wrong types or unparseable values throw DravivoRuntimeException.
 */
package com.dravivo.core.conf;

import com.dravivo.core.component.InternalCore;
import com.dravivo.logging.ILogNode;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Validates and transforms configuration input values to the desired type
 */
public class ConfigValueChecker {
	/**
	 * Receives debug messages about created paths and trace messages about each value that is set
	 * or dropped.
	 */
	private final ILogNode logger;

	public ConfigValueChecker(ILogNode logger) {
		this.logger = logger;
	}

	/**
	 * Passes expectingFile true and expectingDirectory false, so only the regular-file check
	 * applies, plus file creation when create is set.
	 */
	File getFile(Map<String, Object> configOptions, String key, File defaultFile, boolean isWritable, boolean overwrite, boolean create) {
		return resolvePathOption(configOptions, key, defaultFile, isWritable, true, false, overwrite,
				create);
	}

	/**
	 * The mirror of getFile: only the directory check applies, plus mkdirs when create is set.
	 */
	File getDirectory(Map<String, Object> configOptions, String key, File defaultDirectory, boolean isWritable, boolean overwrite, boolean create) {
		return resolvePathOption(configOptions, key, defaultDirectory, isWritable, false, true, overwrite,
				create);
	}

	/**
	 * Accepts a String, trimmed before it becomes a File, or a File as is; any other type throws.
	 * If both expectation flags are equal, neither type check runs, and only readability is
	 * tested, plus writability when isWritable is set. A non-null default with overwrite false
	 * wins, and the configured path is dropped without being checked.
	 */
	File resolvePathOption(Map<String, Object> configOptions, String key, File defaultPathResult, boolean isWritable, boolean expectingFile, boolean expectingDirectory, boolean overwrite, boolean create) throws DravivoRuntimeException {
		Object o = configOptions.get(key);
		if (!isValueApplicable(o, defaultPathResult, overwrite, configOptions, key))
			return defaultPathResult;
		
		File result;
		if (o instanceof String) {
			result = new File(((String) o).trim());
		} else if (o instanceof File) {
			result = (File) o;
		} else {
			throw new DravivoRuntimeException(key + " should have a String or File value");
		}
		
		if (!expectingDirectory && expectingFile && !result.isFile()) {
			if (create) {
				logger.debug("File " + result + " does not exist, trying to create because we're in development mode");
				try {
					// createNewFile returns false when something already exists at the path, such
					// as a directory named like the expected file, so that case fails here instead
					// of passing as a file.
					if (!result.createNewFile()){
						throw new DravivoRuntimeException("Error creating file " + result);
					}
				} catch (IOException e) {
					throw new DravivoRuntimeException(e);
				}
			} else {
				throw new DravivoRuntimeException(key + " " + result + " is not a regular file");
			}
		}
		
		if (expectingDirectory && !expectingFile && !result.isDirectory()) {
			if (create) {
				logger.debug("Directory " + result + " does not exist, trying to create because we're in development mode");
				// mkdirs also returns false when a regular file already sits at the path, so that
				// case fails here.
				if (!result.mkdirs()) {
					throw new DravivoRuntimeException("Error creating directory " + result);
				}
			} else {
				throw new DravivoRuntimeException(key + " " + result + " is not a directory");
			}
		}
		
		// This runs after any creation above, so a newly made file or directory is tested too.
		if (!result.canRead()) {
			throw new DravivoRuntimeException(
					key + " " + result + " is not readable by this process");
		}
		if (isWritable && !result.canWrite()) {
			throw new DravivoRuntimeException(key + " " + result + " is not writable by this process");
		}
		
		// The key is removed only after every check passes, so a throw leaves the entry in the
		// map.
		configOptions.remove(key);
		logger.trace(key + " set to " + result);
		return result;
	}

	/**
	 * A missing key and a key mapped to null look the same here: both return false after removal.
	 * A non-null existing value with overwrite false also drops the new value from the map, so
	 * such a caller always gets its default back.
	 */
	boolean isValueApplicable(Object newValue, Object existingValue, boolean overwrite, Map<String, Object> configOptions, String key) {
		if (newValue == null) {
			configOptions.remove(key);
			return false;
		}

		if (existingValue != null && !overwrite) {
			logger.trace(key + " already set, and not overwriting, removing value: " + newValue);
			configOptions.remove(key);
			return false;
		}
		return true;
	}

	Boolean getBoolean(Map<String, Object> configOptions, String key, Boolean defaultValue, boolean overwrite) {
		Object o = configOptions.get(key);
		if (!isValueApplicable(o, defaultValue, overwrite, configOptions, key))
			return defaultValue;
		
		Boolean result;
		// Accepted forms are a Boolean, the Integer 1 or 0, and the Strings "true", "1", "false"
		// or "0" in any case with surrounding spaces, so " TRUE " gives true. The Integer 2
		// throws, and so does a Long 1L, because it is not an Integer.
		if (o instanceof Boolean) {
			result = (Boolean) o;
		} else if (o instanceof Integer) {
			Integer i = (Integer) o;
			if (i == 1)
				result = true;
			else if (i == 0)
				result = false;
			else
				throw new DravivoRuntimeException(key
						+ " should have a string, integer or boolean value, representing true or false, 1 or 0");
		} else if (o instanceof String) {
			String s = ((String) o).trim().toLowerCase();
			if (s.equals("true") || s.equals("1"))
				result = true;
			else if (s.equals("false") || s.equals("0"))
				result = false;
			else
				throw new DravivoRuntimeException(key + " should have a string, integer or boolean value, representing true or false, 1 or 0");
		} else {
			throw new DravivoRuntimeException(key + " should have a string, integer or boolean value, representing true or false, 1 or 0");
		}
		
		configOptions.remove(key);
		logger.trace(key + " set to " + result);
		return result;
	}

	String getString(Map<String, Object> configOptions, String key, String defaultValue, boolean overwrite) {
		Object o = configOptions.get(key);
		if (!isValueApplicable(o, defaultValue, overwrite, configOptions, key))
			return defaultValue;
		
		// Only String values are accepted, trimmed so that " abc " becomes "abc"; a number in the
		// map throws instead of being converted.
		if (o instanceof String) {
			String result = ((String) o).trim();
			configOptions.remove(key);
			logger.trace(key + " set to " + result);
			return result;
		} else {
			throw new DravivoRuntimeException(key + " should have a string value"); 
		}
	}

	HashAlgorithmType getHashAlgorithmType(Map<String, Object> configOptions, String key, HashAlgorithmType defaultValue, boolean overwrite) {
		Object o = configOptions.get(key);
		if (!isValueApplicable(o, defaultValue, overwrite, configOptions, key))
			return defaultValue;

		HashAlgorithmType result;
		if (o instanceof HashAlgorithmType) {
			result = (HashAlgorithmType) o;
		} else if (o instanceof String) {
			// Upper-casing lets lower-case input match, since valueOf needs the exact constant
			// name. An unknown name raises IllegalArgumentException, which is rewrapped.
			String s = ((String) o).trim().toUpperCase();
			try {
				result = HashAlgorithmType.valueOf(s);
			} catch (IllegalArgumentException e) {
				throw new DravivoRuntimeException("Hash algorithm " + s + " is not supported: " + e.getMessage());
			}
		} else {
			throw new DravivoRuntimeException(key + " should have a string or HashAlgorithmType enum value"); 
		}
		
		configOptions.remove(key);
		return result;
	}

	Integer getInteger(Map<String, Object> configOptions, String key, Integer defaultValue, boolean overwrite) {
		Object o = configOptions.get(key);
		if (!isValueApplicable(o, defaultValue, overwrite, configOptions, key))
			return defaultValue;
		
		Integer result;
		// Only an Integer or a String is accepted, so a Long throws even when small. " 42 " gives
		// 42, while "4.2" and "3000000000" (beyond the int range) fail in Integer.valueOf.
		if (o instanceof Integer) {
			result = (Integer) o;
		} else if (o instanceof String) {
			String s = ((String) o).trim();
			try {
				result = Integer.valueOf(s);
			} catch (NumberFormatException e) {
				throw new DravivoRuntimeException(key + " option should have an integer value: " + e.getMessage());
			}
		} else {
			throw new DravivoRuntimeException(key + " should have an integer value, or a string value representing a number"); 
		}
		
		configOptions.remove(key);
		logger.trace(key + " set to " + result);
		return result;
	}

	Long getLong(Map<String, Object> configOptions, String key, Long defaultValue, boolean overwrite) {
		Object o = configOptions.get(key);
		if (!isValueApplicable(o, defaultValue, overwrite, configOptions, key))
			return defaultValue;
		
		Long result;
		if (o instanceof Long) {
			result = (Long) o;
		} else if (o instanceof Integer) {
			// Integers are widened to long; other Number types such as Short or Double reach the
			// final branch and throw.
			result = ((Number) o).longValue();
		} else if (o instanceof String) {
			String s = ((String) o).trim();
			try {
				result = Long.valueOf(s);
			} catch (NumberFormatException e) {
				throw new DravivoRuntimeException(key + " option should have a 'long' value: " + e.getMessage());
			}
		} else {
			throw new DravivoRuntimeException(key + " should have a 'long' value, or a string value representing a number"); 
		}
		
		configOptions.remove(key);
		logger.trace(key + " set to " + result);
		return result;
	}
	
	JSONObject getJSONObject(Map<String, Object> configOptions, String key, JSONObject defaultValue, boolean overwrite) {
		Object o = configOptions.get(key);
		if (!isValueApplicable(o, defaultValue, overwrite, configOptions, key))
			return defaultValue;
		
		JSONObject result;
		if (o instanceof JSONObject) {
			// A JSONObject in the map is returned as the same instance. A String is parsed by
			// org.json, and a JSONException is rewrapped with the key.
			result = (JSONObject) o;
		} else if (o instanceof String) {
			String s = ((String) o).trim();
			try {
				result = new JSONObject(s);
			} catch (JSONException e) {
				throw new DravivoRuntimeException(key + " option should have a 'JSONObject' value: " + e.getMessage());
			}
		} else {
			throw new DravivoRuntimeException(key + " should have a 'JSONObject' value, or a string value representing a JSONObject"); 
		}
		
		configOptions.remove(key);
		logger.trace(key + " set to " + result);
		return result;
	}

	InternalCore.Mode getMode(Map<String, Object> configOptions, String key, InternalCore.Mode defaultValue, boolean overwrite) {
		Object o = configOptions.get(key);
		if (!isValueApplicable(o, defaultValue, overwrite, configOptions, key))
			return defaultValue;

		InternalCore.Mode mode;
		
		if (o instanceof InternalCore.Mode) {
			mode = (InternalCore.Mode) o;
		} else if (o instanceof String) {
			// Lower-casing makes the match case-insensitive, so "PROD" gives PRODUCTION.
			String s = ((String) o).trim().toLowerCase();
			// Matches any prefix of a mode name, so "d", "dev" and "prod" work. Order decides
			// ties: "a" gives ACCEPTANCE. An empty or blank string, a prefix of every name, is
			// rejected.
			if (s.isEmpty())
				throw new DravivoRuntimeException(key + " " + s + " is not a valid DTAP Mode");
			else if ("development".startsWith(s))
				mode = InternalCore.Mode.DEVELOPMENT;
			else if ("testing".startsWith(s))
				mode = InternalCore.Mode.TESTING;
			else if ("acceptance".startsWith(s))
				mode = InternalCore.Mode.ACCEPTANCE;
			else if ("acceptation".startsWith(s))
				// capture this frequent typo in order to be really user friendly :)
				mode = InternalCore.Mode.ACCEPTANCE;
			else if ("production".startsWith(s))
				mode = InternalCore.Mode.PRODUCTION;
			else if ("trial".startsWith(s))
				mode = InternalCore.Mode.TRIAL;
			else
				throw new DravivoRuntimeException(key + " " + s + " is not a valid DTAP Mode");
		} else {
			throw new DravivoRuntimeException(key + " should have a string value representing a DTAP Mode"); 
		}
		
		configOptions.remove(key);
		logger.trace(key + " set to " + mode);
		return mode;
	}

}
