/*
 * Refreshes the widget's weather by fetching current conditions over HTTP on a background thread
 * from one of two services, chosen by WidgetSettings.weatherSource, and parsing the JSON reply
 * into WidgetCanvas's BUFFER_ fields. updateWeather decides from the settings whether to fetch
 * only a background image, wait for a location fix, or start this task or WU_AlertServiceAsync.
 * doInBackground builds the URL and reads the body, and onPostExecute parses it on the UI thread.
 * It then either starts ImageServiceAsync or calls copyBufferToWidget, which moves the buffer into
 * the displayed fields and broadcasts refresh intents. All state is shared through static fields
 * of WidgetSettings, WidgetCanvas and WidgetProvider.
 */
package com.velrelin.betterweatherwidget;

import android.content.Context;
import android.content.Intent;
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

/**
 * The String result is the raw response body, handed to onPostExecute, and the String arguments
 * are never read.
 */
public class WeatherServiceAsync extends AsyncTask<String, Void, String> {
	
	public static void updateWeather(Context context) {
		// The Wi-Fi flag is refreshed first because every Wi-Fi-only check below reads it.
		WidgetProvider.updateIsWifiConnected(context);
		if (WidgetSettings.city.equals("") && !WidgetSettings.useNetLocation) { // no location set, only fetch a background image
    		// This condition means "Wi-Fi-only mode is off, or Wi-Fi is connected".
    		if ((WidgetSettings.updateOnWifiOnly && WidgetProvider.isWifiConnected) || !WidgetSettings.updateOnWifiOnly) {
    			if (WidgetProvider.permissionToGetImage) {
    				// The flag is cleared before the image task starts, so repeated calls start no
    				// second image task while it stays false.
    				WidgetProvider.permissionToGetImage = false;
    				new ImageServiceAsync().execute();
    			}
    		}
		} else {
			if (WidgetSettings.useNetLocation) {
				if (WidgetProvider.locationHandler == null) {
					// Created on first use and reused by later calls.
					WidgetProvider.locationHandler = new LocationHandler();
				}
				if (WidgetProvider.locationHandler.updateLocation(context)) {
					// Weather is fetched only when updateLocation returns true and both stored
					// coordinates differ from -500, so a call with no stored fix does nothing.
					if (WidgetSettings.lastLat != -500 && WidgetSettings.lastLon != -500) {
						if (WidgetSettings.weatherSource == 1) {
							new WU_AlertServiceAsync().execute();
						} else {
							new WeatherServiceAsync().execute();
						}
					}
				}
			} else {
				if (WidgetSettings.weatherSource == 1) {
					new WU_AlertServiceAsync().execute();
				} else {
					new WeatherServiceAsync().execute();
				}
			}
		}
	}
	
	@Override
	protected String doInBackground(String... args) {
		// On any failure, whatever text was read so far is returned, often empty, and then fails
		// JSON parsing in onPostExecute.
		String responseText = "";
        DefaultHttpClient httpClient = new DefaultHttpClient();
        try{
        	// Both parts are form-encoded as UTF-8, so a space becomes '+', for example "New York"
        	// becomes "New+York".
        	String query = URLEncoder.encode(WidgetSettings.city, "utf-8");
        	String countryQuery = URLEncoder.encode(WidgetSettings.country, "utf-8");
        	// For any weatherSource other than 0 or 1, url stays null and the exception that
        	// follows is caught by the outer handler.
        	String url = null;
        	if (WidgetSettings.weatherSource == 0) {
        		if (WidgetSettings.useNetLocation) {
        			// No units parameter is sent, and onPostExecute treats the returned
        			// temperatures as Kelvin.
        			url = "http://api.openweathermap.org/data/2.5/weather?lat="+WidgetSettings.lastLat+"&lon="+WidgetSettings.lastLon;
        		} else {
        			url = "http://api.openweathermap.org/data/2.5/weather?q="+query+","+countryQuery;
        		}
        	} else if (WidgetSettings.weatherSource == 1) {
        		if (WidgetSettings.useNetLocation) {
        			url = "http://api.wunderground.com/api/"+WidgetSettings.WEATHERUNDERGROUND_API_KEY+"/conditions/q/"+WidgetSettings.lastLat+","+WidgetSettings.lastLon+".json";
        		} else {
        			// This service's path puts the country before the city.
        			url = "http://api.wunderground.com/api/"+WidgetSettings.WEATHERUNDERGROUND_API_KEY+"/conditions/q/"+countryQuery+"/"+query+".json";
        		}
        	}
        	HttpGet httpGet = new HttpGet(url);
                try{
                    HttpResponse response = httpClient.execute(httpGet);
                    HttpEntity httpEntity = response.getEntity();
                    InputStream is = httpEntity.getContent();      
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                    String line;
                    while((line = reader.readLine()) != null) {
                        // readLine drops the line breaks, so lines are joined with no separator;
                        // JSON still parses because those breaks were only whitespace.
                        responseText += line;
                    }
                }catch (Exception e) {
                	// Clears the displayed values to the no-connection state, and the partial text
                	// is still returned.
                	setWidgetNoConnection();
                	Log.d("BetterWeatherWidget", "Exception: " + e);
                }
        } catch (Exception e) {
        	setWidgetNoConnection();
        	Log.d("BetterWeatherWidget", "Exception: " + e);
        }
        return responseText;
	}
	
	/**
	 * Sets every displayed field to its empty or -500 value, clears the background and asks the
	 * provider to redraw via UPDATE_HEADER; the BUFFER_ fields are left as they were.
	 */
	public static void setWidgetNoConnection() {
		WidgetCanvas.city = "No connection or invalid location";
		WidgetCanvas.background = null;
    	WidgetCanvas.temperature = -500;
		WidgetCanvas.lat = 0.0;
		WidgetCanvas.lon = 0.0;
		WidgetCanvas.high = -500;
		WidgetCanvas.low = -500;
		WidgetCanvas.conditions = "";
		WidgetCanvas.windSpeed = -500;
		WidgetCanvas.humidity = -500;
		WidgetCanvas.alert = "";
		try {
			Context context = WidgetProvider.staticContext;
			if (context != null) {
				Intent UIUpdate = new Intent(WidgetProvider.UPDATE_HEADER);
				context.sendBroadcast(UIUpdate);
			}
		} catch (Exception e) { }
	}
	
	/**
	 * Same reset as setWidgetNoConnection, but it keeps the background, restarts the location-try
	 * counter and sends no broadcast.
	 */
	public static void setWidgetUpdating() {
		WidgetCanvas.city = "Updating...";
		WidgetProvider.locationTries = 0;
    	WidgetCanvas.temperature = -500;
		WidgetCanvas.lat = 0.0;
		WidgetCanvas.lon = 0.0;
		WidgetCanvas.high = -500;
		WidgetCanvas.low = -500;
		WidgetCanvas.conditions = "";
		WidgetCanvas.windSpeed = -500;
		WidgetCanvas.humidity = -500;
		WidgetCanvas.alert = "";
	}
	
    /**
     * Runs on the UI thread with doInBackground's text; every value starts at its "no value"
     * default in case a branch does not set it.
     */
    @Override
    protected void onPostExecute(String result) {
    	try {
    		String ret_city = "";
    		double ret_temp = -500;
    		double ret_lat = 0;
    		double ret_lon = 0;
    		double ret_high = -500;
    		double ret_low = -500;
    		String ret_conditions = "";
            double ret_windSpeed = -500;
            int ret_humidity = -500;
            
            // An empty or non-JSON result, or any missing key below, throws JSONException and ends
            // in the no-connection state.
            JSONObject reader = new JSONObject(result);
            if (WidgetSettings.weatherSource == 0) {
	            ret_temp = reader.getJSONObject("main").getDouble("temp");
	            ret_high = reader.getJSONObject("main").getDouble("temp_max");
	            ret_low = reader.getJSONObject("main").getDouble("temp_min");
	            
	            // Values are Kelvin, for example 293.15 K gives 20.0 metric or (20 × 1.8) + 32 =
	            // 68 imperial.
	            if (!WidgetSettings.metric) {
	            	ret_temp = convertTempToImperial(ret_temp);
	            	ret_high = convertTempToImperial(ret_high);
	            	ret_low = convertTempToImperial(ret_low);
	            } else {
	            	ret_temp -= 273.15;
	            	ret_high -= 273.15;
	            	ret_low -= 273.15;
	            }
	            ret_conditions = reader.getJSONArray("weather").getJSONObject(0).getString("description");
	            ret_city = reader.getString("name");
	            ret_lat = reader.getJSONObject("coord").getDouble("lat");
	            ret_lon = reader.getJSONObject("coord").getDouble("lon");
	            
	            // Speed is read as metres per second, for example 5 m/s gives 18 km/h or about
	            // 11.2 mph.
	            ret_windSpeed = reader.getJSONObject("wind").getDouble("speed");
	            if (WidgetSettings.metric) {
	            	ret_windSpeed = convertWindSpeedToMetric(ret_windSpeed);
	            } else {
	            	ret_windSpeed = convertWindSpeedToImperial(ret_windSpeed);
	            }
	            ret_humidity = reader.getJSONObject("main").getInt("humidity");
	            
            } else if (WidgetSettings.weatherSource == 1) { 
            	if (WidgetSettings.metric) {
            		ret_temp = reader.getJSONObject("current_observation").getDouble("temp_c");
            	} else {
            		ret_temp = reader.getJSONObject("current_observation").getDouble("temp_f");
            	}
            	ret_conditions = reader.getJSONObject("current_observation").getString("weather");
            	ret_city = reader.getJSONObject("current_observation").getJSONObject("display_location").getString("city");
            	ret_lat = reader.getJSONObject("current_observation").getJSONObject("display_location").getDouble("latitude");
            	ret_lon = reader.getJSONObject("current_observation").getJSONObject("display_location").getDouble("longitude");
            	
            	if (WidgetSettings.metric) {
            		ret_windSpeed = reader.getJSONObject("current_observation").getDouble("wind_kph");
            	} else {
            		ret_windSpeed = reader.getJSONObject("current_observation").getDouble("wind_mph");
            	}
            	// The humidity arrives as text like "65%", and the '%' is stripped before parsing,
            	// giving 65.
            	ret_humidity = Integer.parseInt(reader.getJSONObject("current_observation").getString("relative_humidity").replaceAll("%", ""));
            }
            
            WidgetCanvas.BUFFER_city = ret_city;
            // The int casts truncate toward zero, for example 20.9 gives 20 and -3.7 gives -3.
            WidgetCanvas.BUFFER_temperature = (int) ret_temp;
        	WidgetCanvas.BUFFER_lat = ret_lat;
        	WidgetCanvas.BUFFER_lon = ret_lon;
        	WidgetCanvas.BUFFER_high = (int) ret_high;
        	WidgetCanvas.BUFFER_low = (int) ret_low;
        	WidgetCanvas.BUFFER_conditions = StringTools.makeConditionsMoreHumanReadable(ret_conditions);
        	WidgetCanvas.BUFFER_windSpeed = (int) ret_windSpeed;
        	WidgetCanvas.BUFFER_humidity = ret_humidity;
            
        	// When the image countdown reaches 0, it is reset to 12 and a new image is requested;
        	// otherwise the buffer is shown at once.
        	if (WidgetProvider.timeBeforeSwitchingImageMin == 0) {
				WidgetProvider.timeBeforeSwitchingImageMin = 12;
	        	if ((WidgetSettings.updateOnWifiOnly && WidgetProvider.isWifiConnected) || !WidgetSettings.updateOnWifiOnly) {
		        	if (WidgetProvider.permissionToGetImage) {
		        		WidgetProvider.permissionToGetImage = false;
		        		if (WidgetSettings.useNetLocation) {
		        			// The resolved city name is saved into the settings before the image
		        			// task starts.
		        			WidgetSettings.city = WidgetCanvas.BUFFER_city;
		        		}
		        		new ImageServiceAsync().execute();
		        	}
				} else {
					copyBufferToWidget();
				}
        	} else {
        		copyBufferToWidget();
        	}
        }catch(JSONException e) {
        	setWidgetNoConnection();
        	Log.d("BetterWeatherWidget", "Exception: " + e);
        }
    }

	/**
	 * An empty buffered city keeps the previous displayed name; the alert comes from BUFFER_alert,
	 * which onPostExecute does not set.
	 */
	public static void copyBufferToWidget() {
		if (!WidgetCanvas.BUFFER_city.equals("")) {
			WidgetCanvas.city = WidgetCanvas.BUFFER_city;
		}
		WidgetCanvas.temperature = WidgetCanvas.BUFFER_temperature;
    	WidgetCanvas.lat = WidgetCanvas.BUFFER_lat;
    	WidgetCanvas.lon = WidgetCanvas.BUFFER_lon;
    	WidgetCanvas.high = WidgetCanvas.BUFFER_high;
    	WidgetCanvas.low = WidgetCanvas.BUFFER_low;
    	WidgetCanvas.conditions = WidgetCanvas.BUFFER_conditions;
    	WidgetCanvas.windSpeed = WidgetCanvas.BUFFER_windSpeed;
    	WidgetCanvas.humidity = WidgetCanvas.BUFFER_humidity;
    	WidgetCanvas.alert = WidgetCanvas.BUFFER_alert;
    	// With network location, the resolved city becomes the settings city, and
    	// UPDATE_LOCATION_TEXT is sent before the general REFRESH.
    	if (WidgetSettings.useNetLocation) {
    		WidgetSettings.city = WidgetCanvas.BUFFER_city;
			Context context = WidgetProvider.staticContext;
			if (context != null) {
				Intent UIUpdate = new Intent(WidgetProvider.UPDATE_LOCATION_TEXT);
				context.sendBroadcast(UIUpdate);
			}
    	}
    	Context context = WidgetProvider.staticContext;
		if (context != null) {
			Intent UIUpdate = new Intent(WidgetProvider.REFRESH);
			context.sendBroadcast(UIUpdate);
		}
	}
	
	private double convertTempToImperial(double kelvin) {
		// Kelvin to Fahrenheit, for example 273.15 gives 32.
		return ((kelvin - 273.15) * 1.8) + 32;
	}
	
	private double convertWindSpeedToImperial(double ms) {
		// One metre per second is about 2.23694 mph.
		return ms * 2.23694;
	}
	
	private double convertWindSpeedToMetric(double ms) {
		// One metre per second is 3.6 km/h.
		return ms * 3.6;
	}
}
