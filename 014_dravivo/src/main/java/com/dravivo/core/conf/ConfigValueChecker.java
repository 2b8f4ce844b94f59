/*
 * Turns loosely typed override entries into typed settings. Each check method takes the override
 * map, a key, the current value and an overwrite flag, and first asks useConfigValue whether the
 * entry applies at all. If it does, the method converts a trimmed string, or an object already of
 * the target type, into the result. Callers can run one map through a series of checks, so what
 * stays in the map afterward is what no check consumed. Applied values are logged at trace level.
 */
package com.dravivo.core.conf;

import com.dravivo.core.component.InternalCore;
import com.dravivo.logging.ILogNode;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;

import java.io.File;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Validates and converts one override entry at a time. Each check method reads the raw value under
 * key and converts it to the target type or throws DravivoRuntimeException. It removes the key from
 * override whenever it returns normally. When it throws, the key stays in the map.
 */
public class ConfigValueChecker {

    /**
     * Receives the trace messages for applied and discarded values. checkHashAlgorithm logs
     * nothing when it succeeds.
     */
    private final ILogNode logger;

    public ConfigValueChecker(ILogNode logger) {
        this.logger = logger;
    }

    /**
     * Requires a regular file by passing isFile true and isDir false.
     */
    File checkFile(Map<String, Object> override, String key, File defaultValue, boolean isWritable, boolean overwrite) {
        return checkFileOrDirectory(override, key, defaultValue, isWritable, true, false, overwrite);
    }

    /**
     * Requires a directory by passing isFile false and isDir true.
     */
    File checkDirectory(Map<String, Object> override, String key, File defaultValue, boolean isWritable, boolean overwrite) {
        return checkFileOrDirectory(override, key, defaultValue, isWritable, false, true, overwrite);
    }

    /**
     * Takes a String, trimmed and wrapped in a File, or a File as it is; any other type throws.
     * The file system is queried at call time, so a path that does not exist fails the type test
     * or the canRead test. If isFile and isDir are equal, no type test runs, and only readability
     * and, when requested, writability are checked.
     */
    File checkFileOrDirectory(Map<String, Object> override, String key, File defaultValue, boolean isWritable, boolean isFile, boolean isDir, boolean overwrite) throws DravivoRuntimeException {
        File result;
        Object value = override.get(key);
        if (!useConfigValue(value, defaultValue, overwrite, override, key)) {
            return defaultValue;
        }
        if (value instanceof String) {
            result = new File(((String) value).trim());
        } else if (value instanceof File) {
            result = (File) value;
        } else {
            throw new DravivoRuntimeException(key + " should have a String or File value");
        }

        // The type test runs only when exactly one of the two flags is set; checkFile and
        // checkDirectory always set exactly one.
        if (!isDir && isFile) {
            if (!result.isFile()) {
                throw new DravivoRuntimeException(key + " " + result + " is not a regular file");
            }
        } else if (isDir && !isFile) {
            if (!result.isDirectory()) {
                throw new DravivoRuntimeException(key + " " + result + " is not a directory");
            }
        }
        if (!result.canRead()) {
            throw new DravivoRuntimeException(key + " " + result + " is not readable by this process");
        }
        // Writability is tested only on request, so a read-only path passes when isWritable is
        // false.
        if (isWritable && !result.canWrite()) {
            throw new DravivoRuntimeException(key + " " + result + " is not writable by this process");
        }

        // file checks out, remove value from override
        override.remove(key);

        logger.trace(key + " set to " + result);
        return result;
    }

    /**
     * Returns false when the value is null, or when a non-null default exists and overwrite is
     * false, and removes the key in both cases. A null default always lets the override apply,
     * whatever overwrite says. For example, checkString with overwrite false and value "x" returns
     * "x" when the default is null, but returns "a" and drops "x" when the default is "a".
     */
    boolean useConfigValue(Object value, Object defaultValue, boolean overwrite, Map<String, Object> override, String key) {
        // An absent key and a key mapped to null both arrive here as null, because Map.get returns
        // null for both.
        if (value == null) {
            override.remove(key);
            return false;
        }
        if (defaultValue != null && !overwrite) {
            logger.trace(key + " already set, and not overwriting, removing value: " + value);

            // remove it from the override map, since the setting isn't used
            override.remove(key);

            return false;
        }
        return true;
    }

    /**
     * Accepts a Boolean, an Integer 1 or 0, or a String that reads true, false, 1 or 0 after
     * trimming and lower-casing. So " TRUE " gives true, while Integer 2 or "yes" throws.
     */
    Boolean checkBoolean(Map<String, Object> override, String key, Boolean defaultValue, boolean overwrite) {
        Boolean result;
        Object value = override.get(key);
        if (!useConfigValue(value, defaultValue, overwrite, override, key)) {
            return defaultValue;
        }
        if (value instanceof Boolean) {
            result = (Boolean) value;
        } else if (value instanceof Integer) {
            Integer intVal = (Integer) value;
            if (intVal == 1) {
                result = true;
            } else if (intVal == 0) {
                result = false;
            } else {
                throw new DravivoRuntimeException(key + " should have a string, integer or boolean value, representing true or false, 1 or 0");
            }
        } else if (value instanceof String) {
            String string = ((String) value).trim().toLowerCase();
            if (string.equals("true") || string.equals("1")) {
                result = true;
            } else if (string.equals("false") || string.equals("0")) {
                result = false;
            } else {
                throw new DravivoRuntimeException(key + " should have a string, integer or boolean value, representing true or false, 1 or 0");
            }
        } else {
            throw new DravivoRuntimeException(key + " should have a string, integer or boolean value, representing true or false, 1 or 0");
        }

        // check went well, remove from override
        override.remove(key);

        logger.trace(key + " set to " + result);
        return result;
    }

    /**
     * Any non-String value throws, numbers included. The result is trimmed, so "  x " gives "x"
     * and a blank string gives an empty string.
     */
    String checkString(Map<String, Object> override, String key, String defaultValue, boolean overwrite) {
        String result;
        Object value = override.get(key);
        if (!useConfigValue(value, defaultValue, overwrite, override, key)) {
            return defaultValue;
        }
        if (value instanceof String) {
            result = ((String) value).trim();
        } else {
            throw new DravivoRuntimeException(key + " should have a string value");
        }

        // check went well, remove from override
        override.remove(key);

        logger.trace(key + " set to " + result);
        return result;
    }

    /**
     * Strings are trimmed and upper-cased before valueOf, so enum names match in any case. An
     * unknown name is rethrown as DravivoRuntimeException carrying the IllegalArgumentException
     * message.
     */
    HashAlgorithmType checkHashAlgorithm(Map<String, Object> override, String key, HashAlgorithmType defaultValue, boolean overwrite) {
        HashAlgorithmType result;
        Object value = override.get(key);
        if (!useConfigValue(value, defaultValue, overwrite, override, key)) {
            return defaultValue;
        }
        if (value instanceof HashAlgorithmType) {
            result = (HashAlgorithmType) value;
        } else if (value instanceof String) {
            String hashAlgorithm = ((String) value).trim().toUpperCase();
            try {
                result = HashAlgorithmType.valueOf(hashAlgorithm);
            } catch (IllegalArgumentException e) {
                throw new DravivoRuntimeException("Hash algorithm " + hashAlgorithm + " is not supported: " + e.getMessage());
            }
        } else {
            throw new DravivoRuntimeException(key + " should have a string or HashAlgorithmType enum value");
        }

        // check went well, remove from override
        override.remove(key);

        return result;
    }

    /**
     * Accepts an Integer or a decimal String; a Long or any other Number throws even when it fits.
     * A string out of int range, such as "2147483648", makes Integer.valueOf throw
     * NumberFormatException, which is reported as DravivoRuntimeException.
     */
    Integer checkInteger(Map<String, Object> override, String key, Integer defaultValue, boolean overwrite) {
        Integer result;
        Object value = override.get(key);
        if (!useConfigValue(value, defaultValue, overwrite, override, key)) {
            return defaultValue;
        }
        if (value instanceof Integer) {
            result = (Integer) value;
        } else if (value instanceof String) {
            String number = ((String) value).trim();
            try {
                result = Integer.valueOf(number);
            } catch (NumberFormatException e) {
                throw new DravivoRuntimeException(key + " option should have an integer value: " + e.getMessage());
            }
        } else {
            throw new DravivoRuntimeException(key + " should have an integer value, or a string value representing a number");
        }

        // check went well, remove from override
        override.remove(key);

        logger.trace(key + " set to " + result);
        return result;
    }

    /**
     * Integers are widened to long, while other Number types such as Short or Double throw.
     * Strings go through Long.valueOf after trimming, so " 30000 " gives 30000L.
     */
    Long checkLong(Map<String, Object> override, String key, Long defaultValue, boolean overwrite) {
        Long result;
        Object value = override.get(key);
        if (!useConfigValue(value, defaultValue, overwrite, override, key)) {
            return defaultValue;
        }
        if (value instanceof Long) {
            result = (Long) value;
        } else if (value instanceof Integer) {
            result = ((Number) value).longValue();
        } else if (value instanceof String) {
            String number = ((String) value).trim();
            try {
                result = Long.valueOf(number);
            } catch (NumberFormatException e) {
                throw new DravivoRuntimeException(key + " option should have a 'long' value: " + e.getMessage());
            }
        } else {
            throw new DravivoRuntimeException(key + " should have a 'long' value, or a string value representing a number");
        }

        // check went well, remove from override
        override.remove(key);

        logger.trace(key + " set to " + result);
        return result;
    }

    /**
     * A JSONObject value is returned as the same instance. A String is trimmed and parsed as JSON
     * object text, and a parse failure becomes DravivoRuntimeException.
     */
    JSONObject checkJSONObject(Map<String, Object> override, String key, JSONObject defaultValue, boolean overwrite) {
        JSONObject result;
        Object value = override.get(key);
        if (!useConfigValue(value, defaultValue, overwrite, override, key)) {
            return defaultValue;
        }
        if (value instanceof JSONObject) {
            result = (JSONObject) value;
        } else if (value instanceof String) {
            String object = ((String) value).trim();
            try {
                result = new JSONObject(object);
            } catch (JSONException e) {
                throw new DravivoRuntimeException(key + " option should have a 'JSONObject' value: " + e.getMessage());
            }
        } else {
            throw new DravivoRuntimeException(key + " should have a 'JSONObject' value, or a string value representing a JSONObject");
        }
        // check went well, remove from override
        override.remove(key);

        logger.trace(key + " set to " + result);
        return result;
    }

    /**
     * Matches by prefix: after trimming and lower-casing, the input must be a prefix of a mode
     * word. The words are tried in the order development, testing, acceptance or acceptation,
     * production, trial, and that order settles ties. So "t" matches testing first and gives
     * TESTING, "tr" skips testing and gives TRIAL, and "p" gives PRODUCTION.
     */
    InternalCore.Mode checkDTAPMode(Map<String, Object> override, String key, InternalCore.Mode defaultValue, boolean overwrite) {
        InternalCore.Mode result;
        Object value = override.get(key);
        if (!useConfigValue(value, defaultValue, overwrite, override, key)) {
            return defaultValue;
        }
        if (value instanceof InternalCore.Mode) {
            result = (InternalCore.Mode) value;
        } else if (value instanceof String) {
            String dtapModeStr = ((String) value).trim().toLowerCase();
            // Every word starts with the empty string, so without this test an empty string would
            // select DEVELOPMENT.
            if (dtapModeStr.isEmpty()) {
                throw new DravivoRuntimeException(key + " " + dtapModeStr + " is not a valid DTAP Mode");
            } else if ("development".startsWith(dtapModeStr)) {
                result = InternalCore.Mode.DEVELOPMENT;
            } else if ("testing".startsWith(dtapModeStr)) {
                result = InternalCore.Mode.TESTING;
            } else if ("acceptance".startsWith(dtapModeStr) || "acceptation".startsWith(dtapModeStr)) {
                result = InternalCore.Mode.ACCEPTANCE;
            } else if ("production".startsWith(dtapModeStr)) {
                result = InternalCore.Mode.PRODUCTION;
            } else if ("trial".startsWith(dtapModeStr)) {
                result = InternalCore.Mode.TRIAL;
            } else {
                throw new DravivoRuntimeException(key + " " + dtapModeStr + " is not a valid DTAP Mode");
            }
        } else {
            throw new DravivoRuntimeException(key + " should have a string value representing a DTAP Mode");
        }
        // check went well, remove from override
        override.remove(key);

        logger.trace(key + " set to " + result);
        return result;
    }
}
