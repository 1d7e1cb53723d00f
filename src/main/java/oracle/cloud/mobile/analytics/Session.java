/*
 * Holds one analytics session's identity and bounds. The id and start time are fixed when the
 * object is made, and the end time stays null until setEndTime is called.
 */
package oracle.cloud.mobile.analytics;

import java.util.Date;
import java.util.UUID;

/**
 * An analytics session: a unique id, its start time and the end time that flush sets.
 */
final class Session {
    private final String mSessionId = UUID.randomUUID().toString();
    private final Date mStartTime = new Date();
    private Date mEndTime;

    String getSessionId() {
        return mSessionId;
    }

    Date getStartTime() {
        return mStartTime;
    }

    Date getEndTime() {
        return mEndTime;
    }

    void setEndTime(Date endTime) {
        mEndTime = endTime;
    }
}
