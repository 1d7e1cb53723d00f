/*
 * Reads typed values from a JSONObject through its opt methods, which return a default instead of
 * throwing when a key is absent.
 */
package oracle.cloud.mobile.config;

import org.json.JSONObject;

/**
 * Reads values from the backend's settings. A missing key gives false, 0 or "".
 */
public class ConfigParser {
    private final JSONObject mSettings;

    /**
     * Package-private, so only classes in the config package, such as BaseConfig, create parsers.
     */
    ConfigParser(JSONObject settings) {
        mSettings = settings;
    }

    public boolean getBoolean(String key) {
        return mSettings.optBoolean(key);
    }

    public int getInteger(String key) {
        return mSettings.optInt(key);
    }

    public String getString(String key) {
        return mSettings.optString(key);
    }
}
