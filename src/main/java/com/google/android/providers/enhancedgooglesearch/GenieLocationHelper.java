/*
 * Tracks the newest location fix from non-satellite providers while a listening window is open.
 * The constructor picks the providers once and never changes them. startListening seeds the fix
 * from each provider's last known location, registers for updates every 5 minutes or 50 meters,
 * and posts a stop message 15 minutes ahead on a main-looper handler. Calling startListening again
 * while listening cancels the pending stop and posts a new one, which extends the window. The
 * public methods are synchronized around the shared mLastFix and mListening state.
 */
package com.google.android.providers.enhancedgooglesearch;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

class GenieLocationHelper implements LocationListener {
    
    private static final String TAG = "EGS:LocationHelper";
    private static final boolean DBG = false;
    
    private class GenieLocationHandler extends Handler {
        public GenieLocationHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message message) {
            // Runs on the main looper when the listening period posted by startListening runs out.
            if (STOP_LISTENING_ACTION == message.what) {
                stopListening();
            }
        }
    }

    private static final int STOP_LISTENING_ACTION = 1;

    private static final long SECOND = 1000L;
    private static final long MINUTE = 60 * SECOND;

    /** Minimum time between location updates */
    private static final long MIN_LOCATION_TIME_INTERVAL_MILLIS = 5 * MINUTE;

    /** Location update distance interval (meters) */
    private static final float MIN_LOCATION_DISTANCE_INTERVAL_METERS = 50.0f;

    /**
     * How long to keep listening for location updates after startListening().
     */
    private static final long LOCATION_LISTENING_PERIOD_MILLIS = 15 * MINUTE;
    
    private final Handler mHandler;
    private final LocationManager mLocationManager;
    private final ArrayList<String> mLocationProviders;
    private Location mLastFix = null;
    private boolean mListening = false;
    
    public GenieLocationHelper(Context context) {
        // With the main looper, both the stop message and the location callbacks requested below
        // arrive on the main thread.
        mHandler = new GenieLocationHandler(context.getMainLooper());

        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // With no manager the provider list stays null, hasProvider is false, and startListening
        // and stopListening do nothing.
        if (mLocationManager == null) {
            Log.w(TAG, "Location manager not found.");
            mLocationProviders = null;
        } else {
            mLocationProviders = getLocationProviders();
        }
    }
    
    private ArrayList<String> getLocationProviders() {
        // Passing false lists disabled providers as well as enabled ones.
        final List<String> availableProviders = mLocationManager.getProviders(false /* no criteria */);
        if (availableProviders == null || availableProviders.isEmpty()) {
            Log.w(TAG, "No location providers found.");
            return null;
        }
        
        // filter out any providers that we are not interested in
        final ArrayList<String> providersToUse = new ArrayList<String>();
        for (final String provider: availableProviders) {
            final LocationProvider lp = mLocationManager.getProvider(provider);
            if (shouldUseProvider(lp)) {
                providersToUse.add(provider);
            }
        }
        
        // Returns null rather than an empty list; hasProvider treats either as having no provider.
        if (providersToUse.isEmpty()) {
            Log.w(TAG, "No location providers that we want to use.");
            return null;
        }

        return providersToUse;
    }
    
    private boolean shouldUseProvider(LocationProvider lp) {
        return !lp.requiresSatellite();
    }
    
    private boolean hasProvider() {
        return (mLocationManager != null && mLocationProviders != null && !mLocationProviders.isEmpty());
    }
    
    public synchronized void startListening() {
        if (!hasProvider()) {
            return;
        }
        
        // Already listening: the pending stop is removed and re-posted below, so the window
        // restarts. Example: a start at 0 and another at 10 minutes stop at 25 minutes.
        if (mListening) {
            mHandler.removeMessages(STOP_LISTENING_ACTION);
        } else {
            Looper loop = mHandler.getLooper();
            final int count = mLocationProviders.size();
            for (int i = 0; i < count; i++) {
                // hasProvider has ensured at least one provider, so this loop runs at least once
                // and the flag is always set.
                mListening = true;

                String provider = mLocationProviders.get(i);
                
                // LocationManager doesn't guarantee that lastKnownLocation is current.
                // We use it to try and show results ASAP.
                onLocationChanged(mLocationManager.getLastKnownLocation(provider));

                // Setup location updates
                mLocationManager.requestLocationUpdates(provider,
                        MIN_LOCATION_TIME_INTERVAL_MILLIS,
                        MIN_LOCATION_DISTANCE_INTERVAL_METERS,
                        this, /* listener */
                        loop);
            }
        }

        // Stop listening after waiting for a little while
        mHandler.sendEmptyMessageDelayed(STOP_LISTENING_ACTION, LOCATION_LISTENING_PERIOD_MILLIS);
    }
    
    public synchronized void stopListening() {
        if (!hasProvider()) {
            return;
        }
        
        // Removing this listener cancels the registrations for every provider at once.
        mLocationManager.removeUpdates(this);
        mListening = false;
    }
    
    public synchronized Location getLastFix() {
        return mLastFix;
    }

    public synchronized void onLocationChanged(Location location) {
        // Always use the latest location fix
        if (location == null) {
            return;
        }
        // The fix with the newer timestamp wins, and an equal time replaces the old fix. Example:
        // a fix at time 100 is kept over a later-arriving fix stamped 90.
        if (mLastFix == null 
                || mLastFix.getTime() <= location.getTime()) {
            mLastFix = location;
        }
    }

    /**
     * Provider changes are ignored, because the provider list is fixed at construction.
     */
    public void onProviderDisabled(String provider) {}
    public void onProviderEnabled(String provider) {}
    public void onStatusChanged(String provider, int status, Bundle extras) {}
}
