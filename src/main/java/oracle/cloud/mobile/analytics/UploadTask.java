/*
 * Posts one upload's worth of logged events to the analytics service, running on the single-thread
 * executor of the Analytics proxy that created it. run builds the shared context, sessionStart and
 * sessionEnd JSON events once. postEventsInBatches then builds the request headers and splits the
 * event list into slices of the configured batch size. Each slice goes to populateRestRequest as
 * its own POST, with the three system events around it. Headers, the client and the system events
 * live in fields shared by every batch. The first failing batch throws, and that stops the
 * remaining batches.
 */
package oracle.cloud.mobile.analytics;

import android.os.Build;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import oracle.cloud.mobile.authorization.Authorization;
import oracle.cloud.mobile.config.BaseConfig;
import oracle.cloud.mobile.exception.ServiceProxyException;
import oracle.cloud.mobile.logger.Logger;
import oracle.cloud.mobile.mobilebackend.MobileBackend;
import oracle.cloud.mobile.rest.RestClient;
import oracle.cloud.mobile.rest.RestRequest;
import oracle.cloud.mobile.rest.RestResponse;
import oracle.cloud.mobile.utils.DateUtil;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runnable Task that posts a list of logged events, with the session's
 * system events, to the analytics service.
 */
public final class UploadTask implements Runnable {
    private String   TAG      = UploadTask.class.toString();
    private String   OS_NAME = "Android";
    private Analytics mAgent;
    private BaseConfig mAgentConfig;
    private List<Event> mEventList;
    private Session    mSession;
    private MobileBackend mBackend;
    private RestClient mClient;
    private Map        mHeaderMap;
    /**
     * Built once per run and put into every batch, so each request repeats the same context and
     * session boundaries.
     */
    private JSONObject mContextEvent;
    private JSONObject mSessionStartEvent;
    private JSONObject mSessionEndEvent;


    /**
     * Base Constructor of this class
     * @param agent the Analytics proxy that logged the events
     * @param events the events to post
     * @param session the session the events belong to
     */
    UploadTask(Analytics agent, List<Event> events, Session session) {
        mAgent = agent;
        mEventList = events;
        // This is the backend's shared configuration. Batch size, app key, URL, timeout and retry
        // count are all read from it, not from AnalyticsConfig.
        mAgentConfig = agent.getMobileBackend().getConfig();
        mBackend = agent.getMobileBackend();
        mSession = session;
    }

    @Override
    public void run() {

        // An empty list returns before any JSON is built or request is sent.
        if (mEventList.size() < 1) {
            return;
        }

        Logger.debug(TAG, "Number of custom events to be processed: " + mEventList.size());
        // These must be assigned before posting, because populateRestRequest reads the three
        // fields for every batch.
        mContextEvent = createSystemJson();
        mSessionStartEvent = createSessionStartJson();
        mSessionEndEvent = createSessionEndJson();

        try {
            // A ServiceProxyException from any batch skips all later batches. The list is still
            // cleared below, so those events are not sent again by this task.
            postEventsInBatches();
        } catch (ServiceProxyException e){
            e.printStackTrace();
        }
        // Clear the processed events
        mEventList.clear();
    }

    /*
     * Post Events in Batches. Batch Size is determined by values in config file
    */
    private void postEventsInBatches() throws ServiceProxyException{
        // Must be positive, because it is used as a divisor in the batch loop below.
        int batchSize = mAgentConfig.getBatchSize();
        int count = 0;
        int totalEvents = mEventList.size();
        mClient = new RestClient();
        Map<String, String> headersMap = mBackend.getDiagnostics().getHTTPHeaders();
        Authorization auth = mBackend.getAuthorization();
        Map<String, String> authMap = auth.getHTTPHeaders();

        mHeaderMap = new HashMap<String, String>();
        mHeaderMap.put("Content-Type", "Application/JSON");
        mHeaderMap.put("Oracle-Mobile-APPLICATION-KEY", mAgentConfig.getAppKey());
        // Flush creates the task from one session's events, so the first event's session ID stands
        // for the whole list. The list is non-empty here because run returned early on an empty
        // list.
        mHeaderMap.put("Oracle-Mobile-ANALYTICS-SESSION-ID", mEventList.get(0).getSessionId());

        // Diagnostic headers are copied in first and authorization headers last. On a key clash, a
        // later put overrides an earlier one.
        for (String key: headersMap.keySet()) {
            mHeaderMap.put(key,headersMap.get(key));
        }

        for (String key: authMap.keySet()) {
            mHeaderMap.put(key,authMap.get(key));
        }

        Logger.info(TAG, " Header Values follow: ");
        // Values whose key came from the authorization headers are masked in the log. Other
        // headers are logged in full.
        for (Object objKey: mHeaderMap.keySet()) {
            // Authorization header values are credentials and are not logged
            Object value = authMap.containsKey(objKey) ? "****" : mHeaderMap.get(objKey);
            Logger.debug(TAG, objKey.toString() + " " + value);
        }

        // With 25 events and batch size 10, the integer quotient is 2. Counts 0 and 1 post 10
        // events each, then count 2 posts the remainder of 5 starting at index 20. With 20 events,
        // count 2 sees a remainder of 0 and breaks. With 5 events, count 0 already equals the
        // quotient 0, so one batch of 5 is posted.
        while (count<=totalEvents/batchSize){
            int recordsToBeProcessed = batchSize;
            if (count == totalEvents/batchSize) {
                if (totalEvents%batchSize == 0){
                    break;
                } else {
                    recordsToBeProcessed = totalEvents%batchSize;
                }
            }
            // The slice starts at batchSize*count, so the slices are contiguous and do not
            // overlap.
            populateRestRequest(batchSize*count,recordsToBeProcessed);
           count++;
        }
    }

    /*
     * Method to post a batch of events to the Analytics service
     */
    private void populateRestRequest(int startIndex, int recordsToBeProcessed) throws ServiceProxyException{
        JSONObject response;
        String  result = "";
        JSONArray jsonArray = new JSONArray();

        // Each request body is an array of context, sessionStart, this slice's custom events, then
        // sessionEnd.
        jsonArray.put(mContextEvent);
        jsonArray.put(mSessionStartEvent);

        for (int idx = startIndex;idx < startIndex+recordsToBeProcessed; idx++){
            jsonArray.put(
                    createEventJson(mEventList.get(idx))
            );
        }
        jsonArray.put(mSessionEndEvent);
        StringEntity postObject = null;

        try {
            // If the encoding throws, only a warning is logged, and the request is built with a
            // null entity.
            postObject = new StringEntity(jsonArray.toString(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Logger.warn(TAG,e.getMessage());
        }

        Logger.debug(TAG,jsonArray.toString());
        RestRequest request = new RestRequest(getAnalyticsFullUrl(),RestClient.HttpMethod.POST, mHeaderMap, postObject,
                mAgentConfig.getConnectionTimeout());
        int retryAttempts = 0;
        RestResponse responsePost;
        // The first attempt always runs. With getNumberOfRetries() = 2, attempts 1, 2 and 3 run
        // while the status is not 200 or 202, and the loop stops when retryAttempts reaches 3.
        // That gives at most retries + 1 attempts.
        do {
            retryAttempts++;
            responsePost = mClient.executeRequest(request);
            Logger.debug(TAG, "Response Status for Post is: " + responsePost.getHttpStatus());
        } while (responsePost.getHttpStatus() != 202 && responsePost.getHttpStatus() != 200 &&
                retryAttempts <= mAgentConfig.getNumberOfRetries());
        try {
            // A JSON object body with "message" supplies that text. Otherwise the code expects
            // "title", "detail" and "o:ecid". If any of those is absent, getString throws, the
            // catch below handles it, and result keeps whatever it held, possibly empty.
            if (isJSONCompatible(responsePost.getResponseString())) {
                response = new JSONObject(responsePost.getResponseString());
                if (response.has("message")){
                    result = response.getString("message");
                }
                else {
                    // error response with title, detail and ECID
                    result = response.getString("title") + ". " + response.getString("detail");
                    Logger.error(TAG, response.toString());
                    Logger.error(TAG, "ECID: " + response.getString("o:ecid"));
                }
            } else {
                // A body that is not a JSON object is used verbatim as the result text.
                result = responsePost.getResponseString();
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Only the status of the last attempt counts. A failure throws with the extracted text as
        // its message, which aborts postEventsInBatches.
        if (responsePost.getHttpStatus() != 202 && responsePost.getHttpStatus() != 200){
            Logger.error(TAG, "Rest Invocation Failed");
            throw new ServiceProxyException(result);
        } else {
            Logger.debug(TAG, result);
        }

    }

    /*
    Method to return the full backend name
     */
    private String getBackendName(){
        return mAgentConfig.getBackendName() + "/" + mAgentConfig.getBackendVersion();
    }

    /*
     * Method to return the system "context" event with the device properties
     * (model, manufacturer, timezone, OS, carrier and, if permitted, location).
     */
    private JSONObject createSystemJson(){
        Logger.debug(TAG,"adding the System event");
        // The host's default time zone is used, so the reported offset reflects device settings at
        // upload time.
        TimeZone timeZone = TimeZone.getDefault();
        JSONObject obj = new JSONObject();
        try{
            obj.put("name","context");
            // This timestamp is the moment of upload, not the session start.
            obj.put("timestamp", getISOTimeStamp());
            obj.put("sessionID", mSession.getSessionId());
            obj.put("type","system");
            JSONObject jObj = new JSONObject();
            jObj.put("model", Build.MODEL);
            jObj.put("manufacturer",Build.MANUFACTURER);
            // getRawOffset is in milliseconds and excludes daylight saving. An offset of +5:30
            // gives 19800000 / 1000 = "19800" seconds.
            jObj.put("timezone",Integer.toString(timeZone.getRawOffset()/1000));
            jObj.put("osName", OS_NAME);
            jObj.put("osVersion",Build.VERSION.RELEASE);
            jObj.put("osBuild",Integer.toString(Build.VERSION.SDK_INT));
            jObj.put("carrier", mBackend.getCarrierName());
            // The coordinates come from fields the proxy sets during config initialisation. If
            // permission was granted but no provider was active, they remain at 0.0 and are still
            // sent.
            if (mAgent.checkLocationPermission()){
                jObj.put("longitude",Double.toString(mAgent.getLongitude()));
                jObj.put("latitude",Double.toString(mAgent.getLatitude()));
                Logger.debug(TAG,"Longitude is : " + mAgent.getLongitude() + " Latitude is: " + mAgent.getLatitude());
            } else {
                Logger.debug(TAG, "Cannot get location. Permissions denied from the app" );
            }
            obj.put("properties", jObj);
        } catch(Exception ex){
            Logger.debug(TAG,ex.getMessage());
        }
        return obj;
    }

    /*
     * Method to return the system "sessionStart" event with the session's start time.
     */
    private JSONObject createSessionStartJson(){
        Logger.debug(TAG,"adding the System event");
        JSONObject obj = new JSONObject();
        try{
            obj.put("name","sessionStart");
            // Uses the session's recorded start time, so every batch carries the same sessionStart
            // timestamp.
            obj.put("timestamp", DateUtil.getISOTimeStamp(mSession.getStartTime()));
            obj.put("sessionID", mSession.getSessionId());
            obj.put("type","system");
            obj.put("component",mBackend.getComponentName());
        } catch(Exception ex){
            Logger.debug(TAG,ex.getMessage());
        }
        return obj;
    }

    /*
     * Method to return the system "sessionEnd" event with the session's end time.
     */
    private JSONObject createSessionEndJson(){
        Logger.debug(TAG,"adding the System event");
        JSONObject obj = new JSONObject();
        try{
            obj.put("name","sessionEnd");
            // Flush sets the session's end time before creating this task.
            obj.put("timestamp", DateUtil.getISOTimeStamp(mSession.getEndTime()));
            obj.put("sessionID", mSession.getSessionId());
            obj.put("type","system");
            obj.put("component",mBackend.getComponentName());
        } catch(Exception ex){
            Logger.debug(TAG,ex.getMessage());
        }
        return obj;
    }


    /*
     * Method to return the JSON of a custom event. The event's properties and,
     * for a non-default scope, its "view" go into "properties".
     */
    private JSONObject createEventJson(Event e) {
        Logger.debug(TAG,"adding the event name " + e.getName());
        JSONObject obj = new JSONObject();
        try{
            obj.put("name",e.getName());
            obj.put("timestamp", DateUtil.getISOTimeStamp(e.getTimestamp()));
            obj.put("sessionID",e.getSessionId());
            obj.put("type","custom");
            obj.put("component",mBackend.getComponentName());
            JSONObject customProperties = new JSONObject();

            // Properties are copied one by one into a new object, so the Event's own map is not
            // changed here.
            for (Map.Entry<String,String> pr : e.getProperties().entrySet()) {
                customProperties.put(pr.getKey(), pr.getValue());
            }
            // A scope other than "default", compared ignoring case, is sent as "view". It replaces
            // any custom property already named "view".
            if (!e.getScope().equalsIgnoreCase("default")){
                customProperties.put("view",e.getScope());
            }

            // The "properties" key is left out entirely when there are no properties and the scope
            // is the default.
            if (customProperties.length()>0){
                obj.put("properties",customProperties);
            }

        } catch(Exception ex){
            Logger.debug(TAG,ex.getMessage());
        }

        return obj;
    }


    /*
     * Get ISO Timestamp
     */
    private String getISOTimeStamp(){
        return DateUtil.getISOTimeStamp(new Date());
    }


    /*
     * Helper Method to get the analytics URL
     */
    private String getAnalyticsFullUrl(){
        String fullUrl = "";
        String url = mAgentConfig.getUrl();
        // One trailing slash is removed before the fixed path is appended, so a base ending in "/"
        // does not produce a double slash.
        if (url.endsWith("/")){
            fullUrl = url.substring(0, url.length()-1) + "/mobile/platform/analytics/events";
        } else {
            fullUrl = url + "/mobile/platform/analytics/events";
        }
        return fullUrl;
    }

    /*
     * Method to check if a response string is JSON compatible
     */
    public boolean isJSONCompatible(String test) {
        // Only text that parses as a JSON object counts. A JSON array or plain text returns false.
        try {
            new JSONObject(test);
        } catch(JSONException ex) {
            return false;
        }
        return true;
    }
}
