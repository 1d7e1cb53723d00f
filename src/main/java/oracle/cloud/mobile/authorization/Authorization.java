/*
 * Builds the HTTP Basic Authorization header from a user name and password that are fixed at
 * construction.
 */
package oracle.cloud.mobile.authorization;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

/**
 * HTTP Basic authorization with the backend's user name and password.
 */
public class Authorization {
    private final String mUsername;
    private final String mPassword;

    public Authorization(String username, String password) {
        mUsername = username;
        mPassword = password;
    }

    public Map<String, String> getHTTPHeaders() {
        // With user "user" and password "secret", the joined text is "user:secret" before Base64
        // encoding. NO_WRAP keeps line breaks out of the header value.
        byte[] credentials = (mUsername + ":" + mPassword).getBytes(StandardCharsets.UTF_8);
        return Collections.singletonMap("Authorization",
                "Basic " + Base64.encodeToString(credentials, Base64.NO_WRAP));
    }
}
