/*
 * Only RestClient, in the same package, can create these. The body text is "" when there was no
 * stream to read.
 */
package oracle.cloud.mobile.rest;

/**
 * The HTTP status and body text of an answered request.
 */
public class RestResponse {
    private final int mHttpStatus;
    private final String mResponseString;

    RestResponse(int httpStatus, String responseString) {
        mHttpStatus = httpStatus;
        mResponseString = responseString;
    }

    public int getHttpStatus() {
        return mHttpStatus;
    }

    public String getResponseString() {
        return mResponseString;
    }
}
