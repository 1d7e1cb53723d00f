package oracle.cloud.mobile.analytics;

import oracle.cloud.mobile.config.BaseConfig;
import oracle.cloud.mobile.config.IConfig;

/**
 * Represents the configuration of the Mobile Backend's Analytics Proxy.
 * Values are read from the base configuration's parser.
 */
public class AnalyticsConfig implements IConfig {
    /**
     * Whether analytics is enabled ("enableAnalytics").
     */
    private boolean mServiceEnabled;

    /**
     * Number of events posted per request ("batchSize").
     */
    private int mBatchSize;

    /**
     * Used by all services
     */
    private BaseConfig mBaseConfig;

    /**
     * Both values are read once. Later parser changes are not picked up by this instance.
     */
    public AnalyticsConfig(BaseConfig baseConfig) {
        mBaseConfig = baseConfig;
        mServiceEnabled = baseConfig.getParser().getBoolean("enableAnalytics");
        // UploadTask divides the event count by a batch size, so it must be at least 1.
        mBatchSize = baseConfig.getParser().getInteger("batchSize");
    }

    /**
     * returns whether the service is enabled or not.
     */
    public Boolean isServiceEnabled() {
        return mServiceEnabled;
    }

    public int getBatchSize() {
        return mBatchSize;
    }


    /**
     * returns the base configuration used by the Analytics Proxy.
     */
    public BaseConfig getBaseConfig() {
        return mBaseConfig;
    }
}
