/*
 * A checked exception that carries only a message and no cause.
 */
package oracle.cloud.mobile.exception;

/**
 * Thrown when a call to a mobile backend service fails.
 */
public class ServiceProxyException extends Exception {

    public ServiceProxyException(String message) {
        super(message);
    }
}
