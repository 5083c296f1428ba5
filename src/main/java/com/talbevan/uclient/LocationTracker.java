package com.talbevan.uclient;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.talbevan.uclient.protocol.ClientApi;
import com.talbevan.uclient.protocol2.StatsInfo;

/**
 * Requests updates from the best enabled provider matching criteria built from StatsInfo. It keeps
 * the best fix seen and sends it to the client on every update.
 */
public class LocationTracker implements LocationListener {

    private final LocationManager locationManager;
    private Location lastLocation;
    private final StatsInfo settings;

    public LocationTracker(StatsInfo settings) {
        this.settings = settings;
        locationManager = (LocationManager) Launcher.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /** Determines whether one Location reading is better than the current Location fix
     * @param location  The new Location that you want to evaluate
     * @param currentBestLocation  The current Location fix, to which you want to compare the new one
     */
    private boolean isBetterLocation(Location location, Location currentBestLocation) {
        // With no current fix, any new fix wins.
        if( currentBestLocation == null) {
            return true;
        }
        int TWO_MINUTES = 1000 * 60 * 2;
        // Check whether the new location fix is newer or older
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        // A fix newer by more than 120000 ms wins whatever its accuracy. One older by more than
        // that always loses.
        boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
        boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
        boolean isNewer = timeDelta > 0;
        
        // If it's been more than two minutes since the current location, use the new location
        if (isSignificantlyNewer)
            return true;
        else if (isSignificantlyOlder)
            return false;

        // Check whether the new location fix is more or less accurate
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        // A fix that is worse by more than 200 m is rejected even from the same provider.
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;

        // Check if the old and new location are from the same provider
        boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());

        // Determine location quality using a combination of timeliness and accuracy
        if (isMoreAccurate)
            return true;
        else if (isNewer && !isLessAccurate)
            return true;
        else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider)
            return true;

        return false;
    }

    /** Checks whether two providers are the same **/
    private boolean isSameProvider(String provider1, String provider2) {
        // Two null providers count as the same.
        if (provider1 == null)
            return provider2 == null;
        return provider1.equals(provider2);
    }

    public void start() {
        Criteria criteria = new Criteria();
        criteria.setPowerRequirement(settings.getCurrent());
        criteria.setSpeedRequired(settings.isEnabled());
        criteria.setAltitudeRequired(settings.isVisible());
        criteria.setCostAllowed(settings.isLocked());
        String provider;
        // Only enabled providers are considered. If none matches, status 2 is sent and no updates
        // are requested.
        if ((provider = locationManager.getBestProvider(criteria, true)) == null) {
            ClientApi client = Launcher.getClient();
            client.transmitLocationStatus(2);
            client.flush();
        } else {
            // The interval is in seconds, so 30 becomes 30000 ms. A minimum distance of 0 means
            // any movement triggers an update.
            long tmin = settings.getBonus() * 1000;
            // The last known fix seeds the comparison and may be null.
            lastLocation = locationManager.getLastKnownLocation(provider);
            locationManager.requestLocationUpdates(provider, tmin, 0, this);
        }
    }

    public void stop() {
        locationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(final Location location) {
        // Keep the better of the new and the last fix, then report it.
        if (isBetterLocation(location, lastLocation))
            lastLocation = location;
        // This reports lastLocation, so when the new fix loses, the previous fix is sent again.
        ClientApi client = Launcher.getClient();
        client.transmitLocation(lastLocation.getLongitude(),
                lastLocation.getLatitude(), lastLocation.getAltitude(),
                lastLocation.getAccuracy(), "gps".equals(lastLocation.getProvider()) ? 1 : 0,
                lastLocation.getBearing(), lastLocation.getSpeed(), lastLocation.getTime());
        client.flush();
        // An interval of 0 makes tracking one-shot, stopping after the first report.
        if (settings.getBonus() == 0)
            stop();
    }

    @Override
    public void onStatusChanged(final String provider, final int status, final Bundle extras) {
    }

    @Override
    public void onProviderDisabled(final String provider) {
    }

    @Override
    public void onProviderEnabled(final String provider) {
    }

}
