/*
 * Holds one backend's settings and Android context, and builds the Basic credentials and a
 * diagnostic id once. getServiceProxy creates one proxy per class by reflection and hands it this
 * backend through initialize. The proxy then reads settings, context, headers and device details
 * back through the getters here.
 */
package oracle.cloud.mobile.mobilebackend;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import oracle.cloud.mobile.authorization.Authorization;
import oracle.cloud.mobile.config.BaseConfig;

/**
 * A mobile backend: its settings, the app's context and the service proxies it hands out.
 */
public class MobileBackend {
    private final Context mContext;
    private final BaseConfig mConfig;
    private final Authorization mAuthorization;
    private final Diagnostics mDiagnostics = new Diagnostics();
    /**
     * Keyed by the exact class asked for and guarded by the lock on getServiceProxy.
     */
    private final Map<Class<?>, ServiceProxy> mServiceProxies = new HashMap<Class<?>, ServiceProxy>();

    public MobileBackend(Context context, BaseConfig config) {
        mContext = context;
        mConfig = config;
        // The credentials are read once here, so later changes to the settings' user name or
        // password never reach this Authorization.
        mAuthorization = new Authorization(config.getUsername(), config.getPassword());
    }

    /**
     * returns the proxy of the given class. The first call creates it; later calls give the
     * same instance.
     */
    public synchronized <T extends ServiceProxy> T getServiceProxy(Class<T> type) {
        ServiceProxy proxy = mServiceProxies.get(type);
        if (proxy == null) {
            try {
                // The proxy class needs a no-argument constructor that is accessible from here. An
                // abstract class, a missing constructor or an inaccessible one ends as
                // IllegalArgumentException.
                proxy = type.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("Cannot create " + type.getName(), e);
            }
            // The proxy is cached only after initialize returns, so if initialize throws, the next
            // call tries again with a new instance.
            proxy.initialize(this);
            mServiceProxies.put(type, proxy);
        }
        return type.cast(proxy);
    }

    public BaseConfig getConfig() {
        return mConfig;
    }

    public Context getContext() {
        return mContext;
    }

    public Diagnostics getDiagnostics() {
        return mDiagnostics;
    }

    public Authorization getAuthorization() {
        return mAuthorization;
    }

    /**
     * returns the network operator's name.
     */
    public String getCarrierName() {
        TelephonyManager manager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        return manager.getNetworkOperatorName();
    }

    /**
     * returns the app's package name.
     */
    public String getComponentName() {
        return mContext.getPackageName();
    }

    /**
     * Ties the requests of one backend together for the service.
     */
    public static class Diagnostics {
        /**
         * One random id per backend, shared by every proxy that backend hands out.
         */
        private final String mSessionId = UUID.randomUUID().toString();

        public Map<String, String> getHTTPHeaders() {
            return Collections.singletonMap("Oracle-Mobile-DIAGNOSTIC-SESSION-ID", mSessionId);
        }
    }
}
