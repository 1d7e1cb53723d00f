/*
 * Wraps the backend settings JSON in typed getters. Each getter asks a ConfigParser for one key on
 * every call, so nothing is cached and a missing key yields false, 0 or "".
 */
package oracle.cloud.mobile.config;

import org.json.JSONObject;

/**
 * The mobile backend's settings, used by all services.
 */
public class BaseConfig {
    /**
     * The parser keeps the same JSONObject reference that was passed in, so changes made to it
     * later show up in the getters.
     */
    private final ConfigParser mParser;

    public BaseConfig(JSONObject settings) {
        mParser = new ConfigParser(settings);
    }

    public ConfigParser getParser() {
        return mParser;
    }

    public boolean getAnalyticsEnabled() {
        return mParser.getBoolean("enableAnalytics");
    }

    public int getBatchSize() {
        return mParser.getInteger("batchSize");
    }

    public String getAppKey() {
        return mParser.getString("appKey");
    }

    /**
     * returns the backend's base URL.
     */
    public String getUrl() {
        return mParser.getString("baseUrl");
    }

    /**
     * returns the connection timeout in milliseconds.
     */
    public int getConnectionTimeout() {
        // A missing key gives 0, and HttpURLConnection treats a timeout of 0 as no limit if that
        // value reaches RestClient.
        return mParser.getInteger("connectionTimeout");
    }

    public int getNumberOfRetries() {
        return mParser.getInteger("numberOfRetries");
    }

    public String getBackendName() {
        return mParser.getString("backendName");
    }

    public String getBackendVersion() {
        return mParser.getString("backendVersion");
    }

    public String getUsername() {
        return mParser.getString("username");
    }

    public String getPassword() {
        return mParser.getString("password");
    }
}
