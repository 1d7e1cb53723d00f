/*
 * A holder whose package-private fields RestClient reads directly. The header map and entity are
 * stored as given, not copied.
 */
package oracle.cloud.mobile.rest;

import java.util.Map;

import org.apache.http.HttpEntity;

/**
 * A request for {@link RestClient}: URL, method, headers, body and timeout in milliseconds.
 */
public class RestRequest {
    final String mUrl;
    final RestClient.HttpMethod mMethod;
    final Map<String, String> mHeaders;
    final HttpEntity mEntity;
    final int mTimeout;

    public RestRequest(String url, RestClient.HttpMethod method, Map<String, String> headers,
                       HttpEntity entity, int timeout) {
        mUrl = url;
        mMethod = method;
        // Must not be null, since RestClient iterates it; an empty map adds no headers.
        mHeaders = headers;
        mEntity = entity;
        mTimeout = timeout;
    }
}
