package com.velrelin.betterweatherwidget;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.widget.Toast;

/**
 * Listens for network-provider fixes and starts a weather update on each one.
 */
public class LocationUpdater implements LocationListener
{
    public static LocationManager locationManager;

    /**
     * locationManager is static and set in requestNetworkLocation, which must run first.
     */
    public void stopLocationUpdates(){
        locationManager.removeUpdates(this);
    }

    // Request location using network only
    public boolean requestNetworkLocation(Context context){

        boolean gotLocation = false;

        // Acquire a reference to the system Location Manager
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        // Use network provider - must be enabled in system settings
        if (!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
            if(context != null) {
                WidgetProvider.refreshRequested = false;
                context.sendBroadcast(new Intent(WidgetProvider.locationErrorAction));
                Toast.makeText(context, "Network location is not enabled on your device.", Toast.LENGTH_LONG).show();
            }
        }

        else {
            // Register the listener with the Location Manager to receive location updates
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, this);

            Location lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (lastKnownLocation != null) {
                WidgetSettings.latitude = lastKnownLocation.getLatitude();
                WidgetSettings.longitude = lastKnownLocation.getLongitude();
                gotLocation = true;
            }
        }

        return gotLocation;
    }

    public void onLocationChanged(Location location) {

        if (location != null) {
            WidgetSettings.latitude = location.getLatitude();
            WidgetSettings.longitude = location.getLongitude();

            // Update location strings, but only if we're supposed to use network location and not a user-provided city
            if(WidgetSettings.useCurrentLocation) {
                // The city text comes from the renderer's current cityName, not from this fix.
                WidgetSettings.city = WidgetBitmapRenderer.cityName;

                // Update location text if called from the widget
                if(WidgetProvider.appContext != null) {
                    WidgetProvider.appContext.sendBroadcast(new Intent(WidgetProvider.updateLocationTextAction));
                }
            }

            // Kick off a weather update task
            new WeatherUpdateTask().execute(new String[0]);
        }
}

    public void onStatusChanged(String s, int i, Bundle bundle) {
    }

    public void onProviderEnabled(String s) {
    }

    public void onProviderDisabled(String s) {
    }
}
