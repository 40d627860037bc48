package com.pridatra.common.location;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import com.pridatra.common.listeners.TripEventListener;
import com.pridatra.common.tracking.Logger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

/**
 * Location provider that uses the Google Play services {@link com.google.android.gms.location.LocationClient}.<br/>
 * Received locations are passed to the listener; when no listener is set, a restart
 * broadcast is sent instead.<br/>
 * Implementation Notes:<br/>
 * This implements <code>Singleton</code> pattern
 *
 */
public class GmsLocationService implements GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener, LocationListener {


    private static volatile GmsLocationService instance = null;

    /**
     * @param context Context use to access resources
     * @return singleton instance of GmsLocationService
     */
    public static GmsLocationService getInstance(Context context) {

    	if(null == instance) {
    		instance = new GmsLocationService(context);
    	}
    	
        return instance;
    }

    private final Context context;

    private LocationClient locationClient;

    private LocationRequest locationRequest;

    private TripEventListener travelListener;
    
    private GmsLocationService(Context context) {
    	this.context = context;
        // Create the LocationRequest object
        locationRequest = LocationRequest.create();
        // Update every second
        locationRequest.setInterval(1000);
        // Set the priority to high accuracy
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        
        // The fastest interval equals the interval, so fixes come no more often than once per
        // second, even when other apps ask for faster ones.
        locationRequest.setFastestInterval(1000);

        // Create a new location client, using the enclosing class to handle callbacks.
        locationClient = new LocationClient(this.context, this, this);
    }

    /**
     * @param listener listener to set
     */
    public void setLocationListener(TripEventListener listener) {
        Logger.debug("GmsLocationService", "Setting location listener");
        // The listener may be null. In that case each fix sends the restart broadcast instead.
        this.travelListener = listener;
    }

    public void stop(){
    	// Updates can only be removed while connected. Disconnect is called either way.
    	if(locationClient.isConnected()) {
    		locationClient.removeLocationUpdates(this);
    	}
        locationClient.disconnect();
    }

    public void start() {
    	// Connecting is asynchronous. Updates are requested in onConnected, not here.
    	locationClient.connect();
    }

    @Override
    public void onConnected(Bundle dataBundle) {
        locationClient.requestLocationUpdates(locationRequest, this);
    }

    @Override
    public void onDisconnected() {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        if (connectionResult.hasResolution()) {
            // No resolution is attempted
        }
    }

    @Override
    public void onLocationChanged(Location loc) {
        if(null != travelListener) {
        	travelListener.onLocationUpdate(loc);
        }
        else {
        	// With no listener, the fix is dropped and a broadcast goes out for every fix, about
        	// once a second while connected.
        	context.sendBroadcast(new Intent("com.pridatra.ACTION_RESTART_ACTIVTY"));
        }
    }
}
