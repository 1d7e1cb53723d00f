package oracle.cloud.mobile.config;

/**
 * The configuration of a service proxy.
 */
public interface IConfig {
}
