/*
 * Sends one RestRequest over HttpURLConnection and turns the exchange into a RestResponse. Headers
 * and timeouts are applied, the optional entity is written as the body, and the status and body
 * text are read back. Every HTTP status, including errors, comes back as a response; only I/O
 * failures throw.
 */
package oracle.cloud.mobile.rest;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import oracle.cloud.mobile.exception.ServiceProxyException;

/**
 * Makes HTTP requests with HttpURLConnection.
 */
public class RestClient {

    public enum HttpMethod {
        POST
    }

    /**
     * Sends the request and returns the answer; for a 4xx or 5xx status, the body is the
     * error stream's text.
     * @throws ServiceProxyException when no answer comes.
     */
    public RestResponse executeRequest(RestRequest request) throws ServiceProxyException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request.mUrl).openConnection();
            connection.setRequestMethod(request.mMethod.name());
            // The same value bounds connecting and each read, and 0 means no limit.
            connection.setConnectTimeout(request.mTimeout);
            connection.setReadTimeout(request.mTimeout);
            for (Map.Entry<String, String> header : request.mHeaders.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (request.mEntity != null) {
                // Must precede getOutputStream, which opens the connection and sends the headers
                // set above.
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    request.mEntity.writeTo(out);
                }
            }
            // Without an entity, this call is what sends the request.
            int status = connection.getResponseCode();
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String body = "";
            // The error stream can be null, for example when an error answer has no body, and body
            // then stays "".
            if (in != null) {
                try (InputStream stream = in) {
                    body = new String(stream.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
            return new RestResponse(status, body);
        } catch (IOException e) {
            // MalformedURLException is an IOException, so a bad URL also ends here, with only its
            // message kept.
            throw new ServiceProxyException(e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
