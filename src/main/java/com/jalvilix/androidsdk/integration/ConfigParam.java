package com.jalvilix.androidsdk.integration;

import com.jalvilix.androidsdk.util.AnvtLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps one plugin section of the config JSON. Every read and write goes to the shared object
 * returned by JalvilixConfig.getConfigJson().
 */
public class ConfigParam {
    public JSONObject mDefVal;
    public Class enumData;
    private JalvilixConfig.Plugin plugin;
    private String key;

    /**
     * An android configuration parameter entry, can be initialized and used to set specific parameters for the SDK
     *
     * @param mKey        the name-key of the configuration entry
     * @param mDefaultVal a JSONObject holding the plugin entry
     * @param mPlugin     the {@link JalvilixConfig.Plugin} value
     * @param enumData    the {@link Class}
     */
    public ConfigParam(String mKey, JSONObject mDefaultVal, JalvilixConfig.Plugin mPlugin, Class enumData) {
        // An entry already in the config at mKey takes precedence. The supplied default is used
        // only when no object exists there.
        mDefVal = getJsonAtPath(mKey);
        if (mDefVal == null) mDefVal = mDefaultVal;
        key = mKey;
        plugin = mPlugin;
        this.enumData = enumData;
    }

    /**
     * initialize base fields with default values in plugin config settings object
     *
     * @param plugin the {@link JSONObject}
     */
    public void init(JSONObject plugin) {
        // enumData must be an enum class. For any other class getEnumConstants() returns null and
        // the loop throws.
        Enum[] enumItems = (Enum[]) enumData.getEnumConstants();
        for (Enum enumItem : enumItems) {
            String key = enumItem.toString();
            // Only missing keys are filled, so existing values are kept. The placeholder is the
            // constant name in brackets, e.g. FOO becomes "[FOO]".
            if (!plugin.has(key)) {
                String value = "[" + key + "]";
                try {
                    plugin.put(key, value);
                } catch (JSONException e) {
                    e.printStackTrace();
                    AnvtLog.e(JalvilixConfig.TAG, "Unable to set the new entry for the plugin");
                }
            }
        }
    }

    /**
     * Method to set the plugin values in the config JSON object.
     *
     * @param setConfig if set to true, initialize plugin entry, else disable it if exists in plugins object
     * @return true if successful
     */
    public boolean setPluginEnabled(boolean setConfig) {
        boolean result = false;
        JSONObject config = JalvilixConfig.getConfigJson();
        // Enabling does nothing and returns false when an object already exists at key.
        if (setConfig && getJsonAtPath(key) == null) {
            try {
                if (config.optJSONObject("plugins") == null)
                    config.put("plugins", new JSONObject()); //initialize plugins entry if does not exists in config
                JSONObject pluginsObj = config.getJSONObject("plugins");
                // put stores the mDefVal reference itself, so later changes to this config entry
                // also show through mDefVal.
                pluginsObj.put(plugin.toString(), mDefVal); //initialize plugin
                result = true;
            } catch (JSONException e) {
                e.printStackTrace();
                AnvtLog.e(JalvilixConfig.TAG, "Unable to initialize plugin!");
                result = false;
            }
        } else if (!setConfig) {
            try {
                // Keeps the current values before removal so that a later enable puts them back.
                mDefVal = getJsonAtPath(key); //save state of values before removal
                // getJSONObject throws when there is no "plugins" object, and that case returns
                // false.
                config.getJSONObject("plugins").remove(plugin.toString());
                result = true;
            } catch (JSONException e) {
                AnvtLog.e(JalvilixConfig.TAG, "Configuration exception, disablePlugin() failed " + plugin + "\t" + e.getMessage());
                result = false;
            }
        }
        return result;
    }

    /**
     * Is plugin active
     *
     * @return true if not disabled
     */
    public boolean isActive() {
        JSONObject config = JalvilixConfig.getConfigJson();
        boolean result = false;
        try {
            // A missing "plugins" object throws here and is reported as inactive.
            result = config.getJSONObject("plugins").has(plugin.toString());
        } catch (JSONException e) {
        }
        return result;
    }

    /**
     * Method to set a string value in the JSONObject from a specified path
     *
     * @param path    a parameter of type {@link String} which is the key of the JSONObject inside JalvilixConfig
     * @param key     the key to be set in the given JSONObject
     * @param value   The value for a specific key
     * @return {@code false} if a path element is missing or the value could not be put,
     * {@code true} otherwise
     */
    protected boolean putValueAtPath(String path, String key, String value) {
        boolean success = false;
        // Every segment, including the last, is descended into, and the value goes into the object
        // at the end of the path. String.split drops trailing empty strings, so "a/b/" gives
        // ["a","b"].
        String[] pathArr = path.split("/");
        JSONObject ret = JalvilixConfig.getConfigJson();
        for (String segment : pathArr) {
            if (ret != null)
                ret = ret.optJSONObject(segment);
            else
                return success;
        }
        if (ret != null) {
            try {
                ret.put(key, value);
            } catch (JSONException e) {
                return success;
            }
            success = true;
        }
        return success;
    }

    /**
     * Method to get a JSONObject from a specified path
     *
     * @param path A {@link String} key of the JSONObject inside JalvilixConfig
     * @return the {@link JSONObject}
     */
    protected JSONObject getJsonAtPath(String path) {
        // All segments but the last are descended into, and the last is read as an object. For
        // example, "plugins/x" returns config.plugins.x, or null if any step is missing.
        String[] pathArr = path.split("/");
        JSONObject ret = JalvilixConfig.getConfigJson();
        for (int i = 0; i < pathArr.length - 1; i++) {
            if (ret != null)
                ret = ret.optJSONObject(pathArr[i]);
            else
                return null;
        }
        if (ret != null)
            ret = ret.optJSONObject(pathArr[pathArr.length - 1]);
        return ret == null ? null : ret;
    }

    /**
     * Method to get a String via a path from a specified JSONObject if exists
     *
     * @param path            a String of the path respected the required JSONObject
     * @param expectedDefault the default String if nothing found
     * @param params          the specified {@link JSONObject} to be checked
     * @return the String found from a specified path or the default one in case nothing is found in specified JSONObject
     */
    protected String getStringAtPathIn(String path, String expectedDefault, JSONObject params) {
        String[] pathArr = path.split("/");
        JSONObject ret = params;
        for (int i = 0; i < pathArr.length - 1; i++) {
            if (ret != null)
                ret = ret.optJSONObject(pathArr[i]);
            else
                break;
        }
        String retVal = null;
        if (ret != null)
            retVal = ret.optString(pathArr[pathArr.length - 1], null);

        return retVal != null ? retVal : expectedDefault;
    }

    /**
     * Method to get a String value from a parameter from the ones inside JalvilixConfig JSONObject
     *
     * @param path            the path of the string value inside the JalvilixConfig JSONObject
     * @param expectedDefault the default value
     * @return the value or default if nothing could be found
     */
    protected String getStringAtPath(String path,
                                     String expectedDefault) {
        String[] pathArr = path.split("/");
        JSONObject ret = JalvilixConfig.getConfigJson();
        for (int i = 0; i < pathArr.length - 1; i++) {
            if (ret != null)
                ret = ret.optJSONObject(pathArr[i]);
            else
                break;
        }
        String retVal = null;
        // An empty object counts as missing. optString with a null default returns null for an
        // absent key, which falls back to expectedDefault.
        if (ret != null && ret.length() != 0)
            retVal = ret.optString(pathArr[pathArr.length - 1], null);
        return retVal != null ? retVal : expectedDefault;
    }

    /**
     * Method to get a specific boolean from a parameter inside JalvilixConfig JSONObject. The boolean value is retrieved following the path given
     *
     * @param path            the path of the boolean value inside the JalvilixConfig JSONObject
     * @param expectedDefault the default value
     * @return the value or default if nothing could be found
     */
    protected boolean getBooleanAtPath(String path, boolean expectedDefault) {
        String[] pathArr = path.split("/");
        JSONObject ret = JalvilixConfig.getConfigJson();

        for (int i = 0; i < pathArr.length - 1; i++) {
            if (ret != null)
                ret = ret.optJSONObject(pathArr[i]);
            else
                return expectedDefault;
        }
        if (ret != null) {
            // optBoolean also accepts the strings "true" and "false". Any other value keeps
            // expectedDefault.
            expectedDefault = ret.optBoolean(pathArr[pathArr.length - 1], expectedDefault);
        }
        return expectedDefault;
    }

    /**
     * Method to get a {@link String} parameter inside a JSONObject found at given parameter key path
     *
     * @param param The given path to get a JSONObject from and retrieve a {@link String} using the given {@link String} key
     * @return the specified {@link String} JSONObject value
     */
    public String getParam(String param) {
        // param is appended with no "/" added. For example, key "a/" and param "b" give the path
        // "a/b".
        return getStringAtPath(key + param, null);
    }

    /**
     * Method used to set a {@link String} value inside the {@link JSONObject} key path specified
     *
     * @param param    the path to be followed from inside JSONObject
     * @param newParam the new {@link String} parameter to be set under the specified {@link JSONObject}
     * @return {@code true} if the params were valid and did not break the set
     */
    public boolean setParam(String param, String newParam) {
        boolean result = false;
        // Writes are refused, and false returned, when isBlocked in this section reads "true". A
        // missing value or any other value allows writes.
        if (!getStringAtPath(key + "isBlocked", "false").equals("true")) {
            if (param.contains("/")) {
                // handle nested keys
                StringBuilder parentPath = new StringBuilder();
                parentPath.append(key);
                // For example, "x/y/z" is written as key "z" under the path key + "x/y/".
                String parts[] = param.split("/");
                for (int i = 0; i < parts.length - 1; i++) {
                    parentPath.append(parts[i]).append("/");
                }
                result = putValueAtPath(parentPath.toString(), parts[parts.length - 1], newParam);
            } else if (JalvilixConfig.hasUpperCase(param) || JalvilixConfig.containsUnderScore(param)) {
                // set the value under both the camel case and the underscore case form of the key
                String newKey = JalvilixConfig.hasUpperCase(param) ? JalvilixConfig.toUnderScoreCase(param) : JalvilixConfig.toCamelCase(param);
                // Succeeds only if both forms are written. If the second put fails, the first
                // value stays written and false is returned.
                if (putValueAtPath(key, param, newParam) && putValueAtPath(key, newKey, newParam))
                    result = true;
            } else
                result = putValueAtPath(key, param, newParam);
        }
        return result;
    }
}
