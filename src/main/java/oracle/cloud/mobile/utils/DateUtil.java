/*
 * Formats a Date as a UTC ISO 8601 timestamp with milliseconds.
 */
package oracle.cloud.mobile.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class DateUtil {

    private DateUtil() {
    }

    /**
     * returns the date in ISO 8601 form, in UTC with milliseconds: 2026-12-16T01:07:42.123Z
     */
    public static String getISOTimeStamp(Date date) {
        // Making a formatter per call means none is shared across threads, since SimpleDateFormat
        // is not thread-safe. Locale.US keeps the digits ASCII whatever the device locale, and UTC
        // makes the literal Z true.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }
}
