/*
 * Base for proxies that MobileBackend creates and then attaches to itself through initialize,
 * right before the subclass builds its configuration. getMobileBackend returns null until then.
 */
package oracle.cloud.mobile.mobilebackend;

import oracle.cloud.mobile.config.IConfig;

/**
 * Base of the service proxies that a {@link MobileBackend} hands out.
 */
public abstract class ServiceProxy {
    private MobileBackend mMobileBackend;

    /**
     * Called once by the backend that creates this proxy.
     */
    void initialize(MobileBackend mobileBackend) {
        // Set first so that initConcreteConfig can already reach the backend and its settings.
        mMobileBackend = mobileBackend;
        initConcreteConfig();
    }

    public MobileBackend getMobileBackend() {
        return mMobileBackend;
    }

    /**
     * returns the configuration of the concrete proxy.
     */
    protected abstract IConfig initConcreteConfig();
}
