/*
 * Exercises Analytics as a MobileBackend hands it out, against one AnalyticsServer on a free local
 * port shared by the whole class. Each test builds a fresh backend from settings(), logs events,
 * and flushes or ends the session. It then reads what reached the server: awaitRequests counts and
 * parses the request bodies, and customNames checks how each body frames the logged events with
 * system events. Robolectric shadows supply the permissions, location and carrier.
 */
package oracle.cloud.mobile.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import oracle.cloud.mobile.config.BaseConfig;
import oracle.cloud.mobile.mobilebackend.MobileBackend;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import stubs.AnalyticsServer;

/**
 * The Analytics proxy, as a MobileBackend hands it out, uploading to the stand-in service.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    private static AnalyticsServer server;
    private Application context;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system pick a free port, read back through getPort. The key and
        // credentials match settings(), so uploads are accepted unless a test changes them.
        server = new AnalyticsServer(0, "app-key", "user:secret");
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The server's list is shared across tests, so it is emptied here to count only this
        // test's uploads.
        server.received.clear();
    }

    private static JSONObject settings() throws Exception {
        // batchSize 10 gives the 10, 10, 5 split of 25 events, and numberOfRetries 2 gives three
        // requests for a refused upload.
        return new JSONObject()
                .put("baseUrl", "http://localhost:" + server.getPort() + "/")
                .put("appKey", "app-key").put("username", "user").put("password", "secret")
                .put("enableAnalytics", true).put("batchSize", 10)
                .put("numberOfRetries", 2).put("connectionTimeout", 5000);
    }

    private Analytics analytics(JSONObject settings) {
        // Each call builds a new backend, so every test gets its own proxy, event queue and
        // session.
        return new MobileBackend(context, new BaseConfig(settings)).getServiceProxy(Analytics.class);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // Returns silently after ten seconds, and callers rely on their own asserts to catch a
        // timeout.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    /** Waits for the uploads, then checks that exactly count requests came. */
    private static List<JSONArray> awaitRequests(int count) throws Exception {
        await(() -> server.received.size() >= count);
        // The pause lets late extra uploads arrive, so that too many requests fail the assertion.
        // With count 0 the wait ends at once, and this pause is the whole window for a stray
        // upload.
        Thread.sleep(300);
        assertEquals(count, server.received.size());
        List<JSONArray> bodies = new ArrayList<JSONArray>();
        for (AnalyticsServer.Request request : server.received) {
            bodies.add(new JSONArray(request.body));
        }
        return bodies;
    }

    /** The names of a request's events, checked to be framed by the system events. */
    private static List<String> customNames(JSONArray body, String sessionId) throws Exception {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < body.length(); i++) {
            assertEquals(sessionId, body.getJSONObject(i).getString("sessionID"));
            names.add(body.getJSONObject(i).getString("name"));
        }
        // The expected body is context, sessionStart, the logged events in order, then sessionEnd,
        // all under one sessionID. For the names context, sessionStart, opened, viewed,
        // sessionEnd, this returns opened and viewed.
        assertEquals(Arrays.asList("context", "sessionStart"), names.subList(0, 2));
        assertEquals("sessionEnd", names.get(names.size() - 1));
        return names.subList(2, names.size() - 1);
    }

    @Test
    public void sessionIsKeptAndEventsQueueUnderIt() throws Exception {
        MobileBackend backend = new MobileBackend(context, new BaseConfig(settings()));
        Analytics analytics = backend.getServiceProxy(Analytics.class);
        // The backend caches the proxy per class, so both calls give the same instance.
        assertSame(analytics, backend.getServiceProxy(Analytics.class));

        analytics.startSession(context);
        Event first = analytics.logEvent("first");
        // A second startSession while one is open must keep that session, so both events share its
        // id.
        analytics.startSession(context);
        Event second = analytics.logEvent(new Event("second", new Date(0), null));

        assertEquals(first.getSessionId(), second.getSessionId());
        // Expects the logged event's timestamp to no longer be the epoch value it was built with.
        assertNotEquals(0, second.getTimestamp().getTime());
        // mEvents is package-visible, so the test reads the queue directly.
        assertEquals(Arrays.asList(first, second), analytics.mEvents);
    }

    @Test
    public void endSessionWithoutSessionSendsNothingAndFlushOpensANewSession() throws Exception {
        Analytics analytics = analytics(settings());
        // Ending with no session and no events must send nothing.
        analytics.endSession(context);
        awaitRequests(0);

        // Logging without startSession still assigns a session id.
        Event first = analytics.logEvent("first");
        analytics.endSession(context);
        awaitRequests(1);
        Event next = analytics.logEvent(new Event("next", null, null));

        // The upload closed the old session, so the next event starts a new one and is the only
        // one queued.
        assertNotEquals(first.getSessionId(), next.getSessionId());
        assertEquals(Collections.singletonList(next), analytics.mEvents);
    }

    @Test
    public void logEventRejectsNull() throws Exception {
        Analytics analytics = analytics(settings());
        assertThrows(IllegalArgumentException.class, () -> analytics.logEvent((String) null));
        assertThrows(IllegalArgumentException.class, () -> analytics.logEvent((Event) null));
        // A rejected call must leave the queue untouched.
        assertTrue(analytics.mEvents.isEmpty());
    }

    @Test
    public void flushPostsOneFramedRequestWithHeaders() throws Exception {
        Analytics analytics = analytics(settings());
        analytics.startSession(context);
        analytics.logEvent("opened");
        Event viewed = new Event("viewed", null, new HashMap<String, String>());
        viewed.addProperty("item", "42");
        viewed.setScope("cart");
        analytics.logEvent(viewed);
        analytics.endSession(context);

        // One request is expected for the whole session, because two events are fewer than
        // batchSize.
        JSONArray body = awaitRequests(1).get(0);
        AnalyticsServer.Request request = server.received.get(0);
        assertEquals("Application/JSON", request.headers.getFirst("Content-Type"));
        assertEquals("app-key", request.headers.getFirst("Oracle-Mobile-APPLICATION-KEY"));
        // The analytics session header must carry the events' session id, and the diagnostic
        // header must carry the backend's own Diagnostics id.
        assertEquals(viewed.getSessionId(), request.headers.getFirst("Oracle-Mobile-ANALYTICS-SESSION-ID"));
        assertEquals(analytics.getMobileBackend().getDiagnostics().getHTTPHeaders()
                .get("Oracle-Mobile-DIAGNOSTIC-SESSION-ID"),
                request.headers.getFirst("Oracle-Mobile-DIAGNOSTIC-SESSION-ID"));
        assertEquals("Basic dXNlcjpzZWNyZXQ=", request.headers.getFirst("Authorization"));

        assertEquals(Arrays.asList("opened", "viewed"), customNames(body, viewed.getSessionId()));
        // Index 2 is "opened", which was logged with no properties, and index 3 is "viewed".
        assertFalse(body.getJSONObject(2).has("properties"));
        JSONObject properties = body.getJSONObject(3).getJSONObject("properties");
        assertEquals("42", properties.getString("item"));
        // The scope set with setScope is expected as the "view" property.
        assertEquals("cart", properties.getString("view"));
        // Matches MobileBackend.getComponentName, the app's package name.
        assertEquals(context.getPackageName(), body.getJSONObject(3).getString("component"));
        assertTrue(body.getJSONObject(1).getString("timestamp")
                .matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}Z"));
    }

    @Test
    public void eventsGoInBatchesOfBatchSize() throws Exception {
        Analytics analytics = analytics(settings());
        List<String> logged = new ArrayList<String>();
        for (int i = 0; i < 25; i++) {
            // With no startSession, the first logEvent opens the session that all these events
            // share.
            logged.add(analytics.logEvent("event" + i).getName());
        }
        String sessionId = analytics.mEvents.get(0).getSessionId();
        // flush alone, without endSession, must still send everything queued.
        analytics.flush();

        List<JSONArray> bodies = awaitRequests(3);
        List<String> sent = new ArrayList<String>();
        // 25 events at batchSize 10 make two full batches and five left over. Each batch is framed
        // by its own system events under the same session id, and together they keep the logging
        // order.
        int[] sizes = {10, 10, 5};
        for (int i = 0; i < 3; i++) {
            List<String> names = customNames(bodies.get(i), sessionId);
            assertEquals(sizes[i], names.size());
            sent.addAll(names);
        }
        assertEquals(logged, sent);
    }

    @Test
    public void rejectedUploadIsRetriedAndLogsTheServiceError() throws Exception {
        // The server answers 401 to every request that carries a wrong key.
        Analytics analytics = analytics(settings().put("appKey", "wrong"));
        analytics.logEvent("refused");
        analytics.flush();

        // Three requests are the first attempt plus numberOfRetries 2.
        awaitRequests(3);
        // The error log can come after the last request is received, so the test waits for it too.
        await(() -> ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("Unauthorized")));
        // The logged error must include the server's JSON body with its title and detail fields.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.type == android.util.Log.ERROR
                && log.msg.contains("\"title\":\"Unauthorized\"") && log.msg.contains("\"detail\"")));
    }

    @Test
    public void disabledAnalyticsKeepsTheEvents() throws Exception {
        Analytics analytics = analytics(settings().put("enableAnalytics", false));
        analytics.logEvent("kept");
        analytics.logEvent("kept too");
        analytics.flush();

        awaitRequests(0);
        // With enableAnalytics false, flush sends nothing and both events stay queued.
        assertEquals(2, analytics.mEvents.size());
    }

    /** The context event of one upload, with GPS at a known place and a carrier set. */
    private JSONObject uploadedContext(boolean locationGranted) throws Exception {
        if (locationGranted) {
            // Only the coarse permission is granted, and checkLocationPermission is expected to
            // accept it.
            shadowOf(context).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(48.5);
        location.setLongitude(-123.25);
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // With GPS enabled, LocationTracker picks this provider and returns the location set on
        // it.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
                .setNetworkOperatorName("Test Carrier");

        Analytics analytics = analytics(settings());
        assertEquals(locationGranted, analytics.checkLocationPermission());
        analytics.logEvent("located");
        analytics.flush();
        // The context event is expected first in the body, as a system event carrying the device
        // details from Build and the carrier.
        JSONObject event = awaitRequests(1).get(0).getJSONObject(0);
        assertEquals("system", event.getString("type"));
        JSONObject properties = event.getJSONObject("properties");
        assertEquals("Test Carrier", properties.getString("carrier"));
        assertEquals(Build.MODEL, properties.getString("model"));
        assertEquals(Build.MANUFACTURER, properties.getString("manufacturer"));
        assertEquals("Android", properties.getString("osName"));
        assertEquals(Build.VERSION.RELEASE, properties.getString("osVersion"));
        assertEquals(Integer.toString(Build.VERSION.SDK_INT), properties.getString("osBuild"));
        return properties;
    }

    @Test
    public void contextEventCarriesDeviceAndLocationWhenPermitted() throws Exception {
        JSONObject properties = uploadedContext(true);
        // Expected as the decimal text of the doubles set above.
        assertEquals("-123.25", properties.getString("longitude"));
        assertEquals("48.5", properties.getString("latitude"));
    }

    @Test
    public void contextEventLeavesOutLocationWithoutPermission() throws Exception {
        JSONObject properties = uploadedContext(false);
        // Without the permission, the location keys are left out rather than sent as 0.0.
        assertFalse(properties.has("longitude"));
        assertFalse(properties.has("latitude"));
    }
}
