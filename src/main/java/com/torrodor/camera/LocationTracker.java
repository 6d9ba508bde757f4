/*
 * Tracks device location through one LocationManager provider and keeps the latest fix per
 * provider for getLastLocation. setReceiving is the switch: turning it on registers a listener
 * with the best coarse, low-power provider, and turning it off unregisters both listeners. The
 * receiving flag it sets also gates getLastLocation and the fix callbacks. Each ProviderListener
 * copies incoming locations into its own Location and tracks whether it has a fix, which provider
 * events clear again.
 */
package com.torrodor.camera;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.util.Log;

public class LocationTracker {

    private Context context;
    /**
     * Minimum interval of 30 000 ms and minimum distance of 10 m passed to requestLocationUpdates.
     */
    private final long minTimeMs = 1000 * 30;
    private final float minDistance = 10;
    private LocationManager locationManager;
    /**
     * Index 0 listens to GPS and index 1 to the network provider; startReceiving and
     * getLastLocation rely on that order.
     */
    ProviderListener[] listeners = new ProviderListener[]{
            new ProviderListener(LocationManager.GPS_PROVIDER),
            new ProviderListener(LocationManager.NETWORK_PROVIDER)
    };

    private boolean receiving;
    private LocationCallback callback;

    public LocationTracker(Context context, LocationCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * Because enabledOnly is false, the chosen provider may be one that is currently disabled.
     */
    private String chooseProvider(LocationManager locationManager) {
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(true);
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        return locationManager.getBestProvider(criteria, false);
    }

    /**
     * Registers only the listener for the chosen provider, so at most one provider feeds updates.
     * For GPS it also reports that there is no fix yet. A missing permission or unknown provider
     * is logged and ignored, and any provider other than GPS or network registers nothing.
     */
    void startReceiving() {
        String provider = null;
        if (locationManager == null) {
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }

        if (locationManager != null) {
            provider = chooseProvider(locationManager);
            if (LocationManager.GPS_PROVIDER.equals(provider)) {
                try {
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTimeMs, minDistance, listeners[0]);
                    if (callback != null) {
                        callback.onFixChanged(false);
                    }
                } catch (SecurityException ex) {
                    Log.i("LocationManager", "fail to request location update, ignore", ex);
                } catch (IllegalArgumentException ex) {
                    Log.d("LocationManager", "provider does not exist " + ex.getMessage());
                }
            } else if (LocationManager.NETWORK_PROVIDER.equals(provider)) {
                try {
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTimeMs, minDistance, listeners[1]);
                } catch (SecurityException ex) {
                    Log.i("LocationManager", "fail to request location update, ignore", ex);
                } catch (IllegalArgumentException ex) {
                    Log.d("LocationManager", "provider does not exist " + ex.getMessage());
                }
            } else {
                Log.d("LocationManager", "startReceivingLocationUpdates fail");
                return;
            }
            Log.d("LocationManager", "startReceivingLocationUpdates");
        }
    }

    /**
     * Removes both listeners whether or not each was registered. It always calls onStopReceiving,
     * even when no LocationManager was ever obtained.
     */
    void stopReceiving() {
        if (locationManager != null) {
            for (int i = 0; i < listeners.length; i++) {
                try {
                    locationManager.removeUpdates(listeners[i]);
                } catch (Exception e) {
                    Log.i("LocationManager", "fail to remove location listners, ignore", e);
                }
            }
            Log.d("LocationManager", "stopReceivingLocationUpdates");
        }
        if (callback != null) {
            callback.onStopReceiving();
        }
    }

    /**
     * @return the last know location, returns null if not available
     */
    public Location getLastLocation() {
        if (!receiving) {
            return null;
        }
        // Prefers GPS over network by array order. It returns the listener's own Location
        // instance, which later fixes overwrite in place through set.
        for (int i = 0; i < listeners.length; i++) {
            Location location = listeners[i].getLocation();
            if (location != null) {
                return location;
            }
        }
        Log.d("LocationManager", "No location received yet.");
        return null;
    }

    public interface LocationCallback {
        void onFixChanged(boolean hasLocationFix);

        void onStopReceiving();
    }

    /**
     * location is allocated once with the provider name and refilled by each update; getLocation
     * hides it until hasFix is true.
     */
    private class ProviderListener implements LocationListener {
        String provider;
        boolean hasFix = false;
        Location location;

        public ProviderListener(String provider) {
            this.provider = provider;
            this.location = new Location(provider);
        }

        public Location getLocation() {
            return hasFix ? location : null;
        }

        @Override
        public void onLocationChanged(Location location) {
            // A fix at exactly 0, 0 is treated as no data and leaves hasFix unchanged.
            if (location.getLatitude() == 0 && location.getLongitude() == 0) {
                // ignore when lat and lon = 0
                return;
            }
            // Only the GPS listener reports fixes, and it does so on every accepted update, not
            // just the first.
            if (callback != null && receiving && LocationManager.GPS_PROVIDER.equals(provider)) {
                callback.onFixChanged(true);
            }
            if (!hasFix) {
                Log.d("LocationManager", "Got first location.");
            }
            this.location.set(location);
            hasFix = true;
        }

        @Override
        public void onProviderDisabled(String provider) {
            // Losing the provider clears the fix without notifying the callback.
            hasFix = false;
        }

        @Override
        public void onProviderEnabled(String provider) {
            // NOOP
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            switch (status) {
                case LocationProvider.AVAILABLE:
                    break;
                case LocationProvider.TEMPORARILY_UNAVAILABLE:
                case LocationProvider.OUT_OF_SERVICE:
                    hasFix = false;
                    // Here provider is the method parameter passed in by LocationManager, not the
                    // listener's field.
                    if (callback != null && receiving && LocationManager.GPS_PROVIDER.equals(provider)) {
                        callback.onFixChanged(false);
                    }
                    break;
            }
        }
    }


    /**
     * Sets whether the listener is receiving location updates or not. When {@code true},
     * the listener will be receiving location updates.
     */
    public void setReceiving(boolean receiving) {
        // Acts only on a change of value, so repeated setReceiving(true) calls register nothing
        // new.
        if (this.receiving != receiving) {
            this.receiving = receiving;
            if (receiving) {
                startReceiving();
            } else {
                stopReceiving();
            }
        }
    }

}
