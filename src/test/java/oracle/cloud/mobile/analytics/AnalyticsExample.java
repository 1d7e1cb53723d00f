/*
 * Runs the library end to end under Robolectric. Settings are built in code, a MobileBackend hands
 * out the Analytics proxy, and a session with two events is logged and ended. The test then polls
 * the captured Android log until the upload's outcome appears. It makes no assertions, so it
 * passes whether the upload succeeds, fails or times out.
 */
package oracle.cloud.mobile.analytics;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import oracle.cloud.mobile.config.BaseConfig;
import oracle.cloud.mobile.mobilebackend.MobileBackend;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * An app's use of the library, with Robolectric as the Android host. Start the stand-in service
 * first (see README), then: mvn -q test -Dtest=AnalyticsExample -Danalytics.url=http://localhost:PORT
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsExample {

    @Test
    public void run() throws Exception {
        // Echoes every captured android.util.Log line, including Logger output, to standard
        // output.
        ShadowLog.stream = System.out;
        Context context = RuntimeEnvironment.getApplication();
        // Only baseUrl can be set from outside, through analytics.url, and it falls back to port
        // 8080 on localhost.
        JSONObject settings = new JSONObject()
                .put("baseUrl", System.getProperty("analytics.url", "http://localhost:8080"))
                .put("appKey", "example-app-key").put("username", "example").put("password", "secret")
                .put("enableAnalytics", true).put("batchSize", 10)
                .put("numberOfRetries", 1).put("connectionTimeout", 5000);
        Analytics analytics = new MobileBackend(context, new BaseConfig(settings))
                .getServiceProxy(Analytics.class);

        analytics.startSession(context);
        analytics.logEvent("appOpened");
        Map<String, String> properties = new HashMap<String, String>();
        properties.put("item", "coffee");
        analytics.logEvent(new Event("itemViewed", null, properties));
        analytics.endSession(context);

        // The upload runs in the background: wait, at most ten seconds, for the service's answer.
        long end = System.currentTimeMillis() + 10000;
        // Stops at the first log line that ends in the "events accepted" text of AnalyticsServer's
        // success answer, or at one equal to "Rest Invocation Failed".
        while (System.currentTimeMillis() < end && ShadowLog.getLogs().stream().noneMatch(log ->
                log.msg.endsWith("events accepted") || log.msg.equals("Rest Invocation Failed"))) {
            Thread.sleep(50);
        }
    }
}
