/*
 * Gets the device position from the network location provider and keeps WidgetSettings.lastLat and
 * lastLon current. updateLocation registers this object for updates and seeds the coordinates from
 * the last known fix. Each later fix rewrites the coordinates, may copy the buffered city name
 * into settings, and starts a new WeatherServiceAsync. When network location is off,
 * updateLocation broadcasts a location error, blocks image fetching and shows a toast.
 */
package com.velrelin.betterweatherwidget;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.widget.Toast;

public class LocationHandler implements LocationListener
{
	/**
	 * Static and shared by all instances, and set by the latest updateLocation call. disable
	 * relies on it, so updateLocation must run first.
	 */
	public static LocationManager locationManager;

	/**
	 * Updates the users lat and long.
	 * @return true if update successfull
	 */
	public boolean updateLocation(Context context)
	{
		boolean result = false;
		// context is dereferenced here, so callers must pass a non-null one.
		locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		boolean network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		 
		if (!network_enabled)
		{
			result = false;
			if(context != null)
			{
				WidgetProvider.permissionToGetImage = false;
				Intent updateServiceIntent = new Intent(WidgetProvider.LOCATION_ERROR);
	            context.sendBroadcast(updateServiceIntent);
	            CharSequence text = "Network location is not enabled on your device.";
				int duration = Toast.LENGTH_LONG;

				Toast toast = Toast.makeText(context, text, duration);
				toast.show();
			}
		}
		else
		{
			// Updates come at least 1000 ms apart with no minimum distance and go to
			// onLocationChanged. The method returns true only if a cached fix exists. A false
			// result can still be followed by coordinates arriving later through the listener.
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, this);
			Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		    if(location != null)
		    {
		    	WidgetSettings.lastLat = location.getLatitude();
		    	WidgetSettings.lastLon = location.getLongitude();
		    	result = true;
		    }
		}
		
		return result;
	}
	
	public void disable()
	{
		locationManager.removeUpdates(this);
	}
	
	@Override
	public void onLocationChanged(Location location)
	{
		//New location found
		if (location != null)
		{
			WidgetSettings.lastLat = location.getLatitude();
	    	WidgetSettings.lastLon = location.getLongitude();
	    	// The city comes from WidgetCanvas.BUFFER_city, which holds whatever the previous
	    	// weather fetch buffered. The weather request for the new position starts only after
	    	// this copy.
	    	if(WidgetSettings.useNetLocation)
			{
				//Automatically use the network name of the location as the city
				WidgetSettings.city = WidgetCanvas.BUFFER_city;
		        Context context = WidgetProvider.staticContext;
		        if(context != null)
		        {
		            Intent updateServiceIntent = new Intent(WidgetProvider.UPDATE_LOCATION_TEXT);
		            context.sendBroadcast(updateServiceIntent);
		        }
			}
			(new WeatherServiceAsync()).execute();
	    }
	}

	@Override
	public void onProviderDisabled(String provider)
	{
		
	}

	@Override
	public void onProviderEnabled(String provider)
	{
		
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras)
	{
		
	}
}
