/*
 * Fetches weather alerts from the Weather Underground alerts API, by coordinates or by country and
 * city depending on the location setting. The raw reply is read in the background and parsed in
 * onPostExecute. onPostExecute stores the first alert's description in the canvas buffer and then
 * starts a WeatherServiceAsync, so the alert fetch runs before the weather fetch. Failures at
 * either stage set the widget's no-connection state.
 */
package com.velrelin.betterweatherwidget;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class WU_AlertServiceAsync extends AsyncTask<String, Void, String> {
	@Override
	protected String doInBackground(String... params)
	{
		String responseString = "";
	    DefaultHttpClient httpClient = new DefaultHttpClient();
	    
	    try
	    {
	    	// Both values are encoded before the mode is chosen. A null city or country therefore
	    	// throws even in coordinate mode, and the outer catch handles it.
	    	String city = URLEncoder.encode(WidgetSettings.city, "utf-8");
		    String country = URLEncoder.encode(WidgetSettings.country, "utf-8");

	    	// Setup the http get.
	    	String url;
	    	// Coordinate mode uses the last position stored by the location handler, formatted as
	    	// "lat,lon".
	    	if(WidgetSettings.useNetLocation)
			{
	    		url = "http://api.wunderground.com/api/" + WidgetSettings.WEATHERUNDERGROUND_API_KEY + "/alerts/q/" + WidgetSettings.lastLat + "," + WidgetSettings.lastLon + ".json";
			}
	    	else
	    	{
	    		url = "http://api.wunderground.com/api/" + WidgetSettings.WEATHERUNDERGROUND_API_KEY + "/alerts/q/" + country + "/" + city + ".json";
	    	}
	    	HttpGet httpGet = new HttpGet(url);
	
			try
			{
			    HttpResponse response = httpClient.execute(httpGet);
			    HttpEntity entity = response.getEntity();
			    InputStream content = entity.getContent();
			    BufferedReader buffer = new BufferedReader(new InputStreamReader(content));
			    String s = "";
			    while ((s = buffer.readLine()) != null)
			    {
			        // Lines are joined without separators. Dropping the line breaks is harmless
			        // for JSON.
			        responseString += s;
			    }
			    
			}
			catch (Exception e)
			{
			    WeatherServiceAsync.setWidgetNoConnection();
			    Log.d("BetterWeatherWidget", "Exception: " + e);
			}
	    }
	    catch(Exception e)
	    {
	    	WeatherServiceAsync.setWidgetNoConnection();
	    	Log.d("BetterWeatherWidget", "Exception: " + e);
	    }
		
		// On any failure this is empty or partial. Parsing it then throws, which sets the
		// no-connection state again and skips the weather fetch.
		return responseString;
	}
	
	@Override
	protected void onPostExecute(String result)
	{
		try
		{
			String alert = "";
			// Create a json from the input string.
			JSONObject jsonResult = new JSONObject(result);
			
			// Only the first alert is used. An empty array leaves alert as "", which clears any
			// earlier alert, and a missing "alerts" key throws JSONException.
			if(jsonResult.getJSONArray("alerts").length() > 0)
				alert = jsonResult.getJSONArray("alerts").getJSONObject(0).getString("description");
				
			
			WidgetCanvas.BUFFER_alert = alert;
			(new WeatherServiceAsync()).execute();
		}
		catch (JSONException ex)
		{
			WeatherServiceAsync.setWidgetNoConnection();
			Log.d("BetterWeatherWidget", "Exception: " + ex);
		}
	}
}
