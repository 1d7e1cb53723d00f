/*
 * Takes one snapshot of the device location when constructed, preferring the GPS provider and
 * using the network provider only when GPS is disabled. The getters read that snapshot and never
 * refresh it.
 */
package oracle.cloud.mobile.analytics.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * Reads the last known location of the GPS provider or, when GPS is off, the network provider.
 * Needs a location permission.
 */
public class LocationTracker {
    private final boolean mCanGetLocation;
    private Location mLocation;

    public LocationTracker(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gpsEnabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        // Short-circuits, so the network provider is not queried when GPS is enabled. When neither
        // provider is enabled, mLocation stays null.
        mCanGetLocation = gpsEnabled || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (mCanGetLocation) {
            mLocation = manager.getLastKnownLocation(
                    gpsEnabled ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER);
        }
    }

    public boolean canGetLocation() {
        return mCanGetLocation;
    }

    /**
     * returns the latitude, 0.0 when the provider has no location.
     */
    public double getLatitude() {
        // The 0.0 default cannot be told apart from a real reading on the equator.
        return mLocation == null ? 0.0 : mLocation.getLatitude();
    }

    /**
     * returns the longitude, 0.0 when the provider has no location.
     */
    public double getLongitude() {
        return mLocation == null ? 0.0 : mLocation.getLongitude();
    }
}
