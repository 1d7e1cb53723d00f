package oracle.cloud.mobile.analytics;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import oracle.cloud.mobile.analytics.utils.LocationTracker;
import oracle.cloud.mobile.config.IConfig;
import oracle.cloud.mobile.logger.Logger;
import oracle.cloud.mobile.mobilebackend.ServiceProxy;

/**
 * Tracks custom events for Mobile Backends. {@link Analytics#logEvent
 * logEvents} queues events that are sent to the analytics service
 * when {@link #flush()} is called.
 * Use {@link oracle.cloud.mobile.analytics.Analytics#startSession(Context)}
 * to create a new session per the your app's logic. End the session using
 * {@link oracle.cloud.mobile.analytics.Analytics#endSession(Context)}.
 */

public final class Analytics extends ServiceProxy {

    /**
     * Default session
     */
    private final static String DEFAULT_SESSION = "default";

    private String                       TAG           = Analytics.class.getSimpleName();
    /**
     * Events waiting for the next flush. Every entry carries the id of the current mSession,
     * because the list and the session are reset together in flush.
     */
    List<Event>                          mEvents = new ArrayList<Event>();
    private Session                      mSession;
    private String                       mScope;
    private boolean                      mLocationEnabled;
    private double                       mLongitude;
    private double                       mLatitude;
    /**
     * One worker thread, so uploads run one at a time in the order flush submits them.
     */
    private ExecutorService              mExecutorService = Executors.newSingleThreadExecutor();
    private Date                         mSessionStartTime;
    private Date                         mSessionEndTime;

    /**
     * Starts a session for analytics tracking.
     *
     * You can use this method to optionally set the starting point for a user session.
     * @param ctx Context of the caller.
     */
    public void startSession(Context ctx) {
        Logger.debug(TAG,"Activate a default session");
        try{
            // Only one session can be open. A second start is logged and ignored, and the existing
            // session id is kept.
            if (mSession == null) {
                mSession = new Session();
                Logger.debug(TAG," Starting session : " + mSession.getSessionId());
            } else {
                Logger.error(TAG,"Cannot start a new session." +
                        "Session already exists. Please end the current session to start a new one." +
                        " Current session : " + mSession.getSessionId());
            }
        } catch (Exception ex){
            Logger.debug(TAG,ex.getMessage());
        }

    }

    /**
     * Ends a session for analytics tracking and flushes the logged events.
     *
     * You can use this method to optionally set the ending point for a user session.
     * @param context Context of the current app
     */
    public void endSession(Context context) {
        Logger.debug(TAG,"Deactivate a default session "
        );
        try{
            // If no session exists, this call throws. The catch below logs it and flush is
            // skipped.
            Logger.debug(TAG," Ending session : " + mSession.getSessionId());
            flush();
        } catch (Exception ex){
            Logger.debug(TAG,ex.getMessage());
        }
    }

    /**
     * Read by UploadTask for the context event. They stay 0.0 unless setLocation obtained a fix.
     */
    double getLongitude(){
        return mLongitude;
    }
    double getLatitude(){
        return mLatitude;
    }


    /**
     * Sends the logged custom events to the analytics service in the background,
     * if analytics is enabled in the app config. The current session is ended.
     */
    public void flush() {
        // With nothing queued, the session is left open and gets no end time, so a later
        // startSession still finds it.
        if (mEvents.size() < 1) {
            Logger.debug(TAG, "Exiting - No events to process.");
            return;
        }

        // When analytics is disabled, the events and the session are kept and nothing is sent.
        if (getMobileBackend().getConfig().getAnalyticsEnabled()) {

            // Add session end time
            mSession.setEndTime(new Date());
            // The task gets a copy, so events logged after this point go to the next flush. The
            // end time must be set before the task is built, because UploadTask reads it.
            Runnable uploadTask = new UploadTask(this, new ArrayList<Event>(mEvents), mSession);
            // Clear queue and reset the session
            mEvents = new ArrayList<Event>();
            // Clearing the session makes the next logEvent or startSession open a new one.
            mSession = null;
            mExecutorService.execute(uploadTask);

        } else {
            Logger.debug(TAG, "Analytics Disabled. Please check your app config file for details.");

        }
    }

    /**
     * Logs a custom event for analytics tracking.
     *
     * @param name The name of the event to be stored.
     * @return Details of the logged event.
     * @throws java.lang.IllegalArgumentException if name is null.
     * @see #logEvent(Event)
     */
    public Event logEvent(String name) {
        if (name == null) {
            throw new IllegalArgumentException("'name' cannot be null");
        }
        Logger.debug(TAG,"logEvent " + name);
        // Logging without a session opens one implicitly.
        if (mSession == null) {
            mSession = new Session();
            Logger.debug(TAG," No session found. Started a session internally with ID: " + mSession.getSessionId());
        }
        // Create custom event
        Event ev = new Event(name, mSession.getSessionId());
        Logger.debug(TAG,"Posted  at " + ev.getTimestamp());

        // Add event to the queue.
        mEvents.add(ev);

        // Return the event
        return ev;
    }

    /**
     * Logs an event specified by `event` for analytics tracking.
     *
     * @param event The details of the event to be stored.
     * @return Details of the logged event.
     * @throws java.lang.IllegalArgumentException if `event` is null.
     * @see #logEvent(String)
     */
    public Event logEvent(Event event) {
        if (event == null) {
            throw new IllegalArgumentException("'event' cannot be null");
        }
        // This logs the caller's timestamp, which the next lines replace.
        Logger.debug(TAG,"logEvent " + event.getName() + " at " + event.getTimestamp());
        if (mSession == null) {
            mSession = new Session();
            Logger.debug(TAG," No session found. Started a session internally with ID: " + mSession.getSessionId());
        }
        // Any timestamp or session id the caller set is overwritten with the current time and
        // session.
        event.setTimestamp(new Date());
        event.setSessionId(mSession.getSessionId());
        mEvents.add(event);
        return event;
    }

    private void setLocationPermission(){
        Context ctx = getMobileBackend().getContext();
        String permissionFine = Manifest.permission.ACCESS_FINE_LOCATION;
        int fineResult = ctx.checkCallingOrSelfPermission(permissionFine);
        String permissionCoarse = Manifest.permission.ACCESS_COARSE_LOCATION;
        int coarseResult = ctx.checkCallingOrSelfPermission(permissionCoarse);
        // Either fine or coarse permission is enough.
        mLocationEnabled = fineResult == PackageManager.PERMISSION_GRANTED || coarseResult == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns if the location permissions are granted in the user app.
     * @return TRUE/FALSE
     *
     */
    public boolean checkLocationPermission(){
        return mLocationEnabled;
    }

    /**
     * returns the configuration associated with the Analytics proxy.
     * @see AnalyticsConfig
     */
    @Override
    protected IConfig initConcreteConfig() {
        AnalyticsConfig config = new AnalyticsConfig(getMobileBackend().getConfig());
        // Permission and location are read once here. Later uploads report these stored values.
        setLocationPermission();
        if (checkLocationPermission()){
            setLocation();
        }
        return config;
    }

    /*
     * Get current location if permissions are granted else will not be set
     */

    private void setLocation(){
        if(checkLocationPermission()){
            LocationTracker lt = new LocationTracker(getMobileBackend().getContext());
            // Without an active provider, the coordinates keep their previous values.
            if (lt.canGetLocation()){
                mLongitude = lt.getLongitude();
                mLatitude = lt.getLatitude();
            } else {
                Logger.debug(TAG,"Cannot get current location. Location providers not active");
            }
        }
    }
}
