package oracle.cloud.mobile.analytics;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Contains details of a custom event for analytics tracking.
 * Use {@link oracle.cloud.mobile.analytics.Event#Event(String, Date, Map)}
 * to specify the name, timestamp and an optional collection of key-value pairs
 * to represent event properties.
 * Use {@link oracle.cloud.mobile.analytics.Event#getName()}
 * to retrieve the name of the event to be stored. You can invoke
 * {@link Analytics#logEvent(Event)} to store the event.
 * <br>
 */
public final class Event {

    /**
     * The default scope
     */
    private final static String DEFAULT_SCOPE = "default";

    /**
     * Holds the caller's map itself when given, so addProperty writes into that map.
     */
    private Map<String, String> mProperties;
    private String              mName;

    /**
     * The event timestamp.
     */
    private Date mTimestamp;

    /**
     * The session id.
     */
    private String mSessionId;

    /**
     * The view value specified while logging the event.
     */
    private String mScope = DEFAULT_SCOPE;

    /**
     * retrieves the key-value pairs for this event.
     */
    public Map<String, String> getProperties() {
        return mProperties;
    }

    /**
     * returns the timestamp of this event.
     */
    public Date getTimestamp() {
        return mTimestamp;
    }

    /**
     * sets the timestamp of this event.
     */
    public void setTimestamp(Date timestamp) {
        mTimestamp = timestamp;
    }

    /**
     * returns the name of this event.
     */
    public String getName() {
        return mName;
    }

    /**
     * returns the session Id of this event.
     */
    String getSessionId() {
        return mSessionId;
    }

    /**
     * sets the session Id of this event.
     */
    void setSessionId(String sessionId) {
        this.mSessionId = sessionId;
    }

    /**
     * returns the scope of this event.
     */
    String getScope() {
        // Defaults to "default" until setScope changes it.
        return mScope;
    }

    /**
     * Creates a new instance of this class.
     * @param name The name of the event.
     * @param timestamp The timestamp of the event; the current time if null.
     * @param properties A optional name value pairs for this event.
     */
    public Event(String name, Date timestamp, Map<String, String> properties) {
        // Only the public constructor checks the name. The package constructor relies on
        // Analytics.logEvent(String) checking it first.
        if (name == null) {
            throw new IllegalArgumentException("'name' cannot be null");
        }
        mName = name;
        // A null timestamp means now. Analytics.logEvent(Event) replaces it anyway.
        mTimestamp = timestamp == null ? new Date() : timestamp;
        mProperties = properties == null ? new HashMap<String, String>() : properties;
    }

    /**
     * Creates a new event object.
     * @param name The name of the event
     * @param sessionId The session identifier for the current session in which this event occurs
     */
    Event(String name, String sessionId) {
        // The timestamp is taken at construction, which is the moment the event is logged.
        mName = name;
        mProperties = new HashMap<String, String>();
        mTimestamp = new Date();
        mSessionId = sessionId;
    }

    /**
     * Adds a custom key-value property to this event.
     * @param key The key of the property being added.
     * @param value The value of the property being added.
     */
    public void addProperty(String key, String value) {
        mProperties.put(key, value);
    }

    /**
     * Sets the scope for this event.
     * @param scope The scope specified.
     */
    void setScope(String scope) {
        // A scope equal to "default", in any letter case, is left out of the uploaded JSON.
        this.mScope = scope;
    }
}
