/*
 * Fetches current weather and a next-day forecast over HTTP, then stages the values for the widget
 * renderer. refreshWidget decides whether to start a location request, a WeatherUpdateTask or only
 * a PhotoFetchTask. The task builds its URLs from WidgetSettings in fetchResponses, and
 * parseResponses writes the WidgetBitmapRenderer pending fields. publishWeatherData is the only
 * method here that copies the pending fields into the displayed ones. All state is shared through
 * static fields of WidgetSettings, WidgetProvider and WidgetBitmapRenderer.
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

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

/**
 * Fetches current weather and a forecast from the source chosen by WidgetSettings.weatherSource.
 * The HTTP requests run off the UI thread, and parsing runs in onPostExecute. Results go into the
 * WidgetBitmapRenderer pending fields first, then are either published or held while a photo fetch starts.
 */
public class WeatherUpdateTask extends AsyncTask<String, Void, String[]> {


    /***************************************************************************
     * Helper Methods                                                          *
     **************************************************************************/

    public static double kelvinToFahrenheit(double kelvin) {
        // Shifts to Celsius, scales by 9/5 and adds 32; for example, 300 K gives 26.85 * 1.8 + 32
        // = 80.33 F.
        return (kelvin - 273.15) * 1.8 + 32.0;
    }

    public static double mpsToKph(double mps) {
        // One metre per second is 3.6 km/h, so 5 m/s gives 18.0.
        return 3.6 * mps;
    }

    public static double mpsToMph(double mps) {
        // Miles per hour per metre per second; 5 m/s gives about 11.18 mph.
        return 2.23694 * mps;
    }

    public static double mphToKph(double mph) {
        // 10 mph gives 16.09 km/h; parseResponses uses it for imperial Yahoo responses when km/h
        // is wanted.
        return 1.60934 * mph;
    }

    public static double kphToMph(double kph) {
        // Inverse of mphToKph; 10 km/h gives about 6.21 mph.
        return 0.621371 * kph;
    }

    /**
     * Connectivity is checked first, because the photo decision below reads
     * WidgetProvider.connected.
     */
    public static void refreshWidget(Context context) {
        WidgetProvider.checkConnectivity(context);
        // With no saved city and location mode off there is nothing to query, so only a photo
        // fetch may start. It needs a pending refresh request, and the Wi-Fi-only setting must
        // allow it.
        if (WidgetSettings.city.equals("") && !WidgetSettings.useCurrentLocation) {
            if ((!WidgetSettings.photosOnWifiOnly || WidgetProvider.connected) && WidgetProvider.refreshRequested) {
                // The flag is cleared before the task starts, so this request starts one photo
                // fetch.
                WidgetProvider.refreshRequested = false;
                new PhotoFetchTask().execute(new String[0]);
            }
        } else {
            // In location mode the updater is created once and reused on later refreshes.
            if (WidgetSettings.useCurrentLocation) {
                if (WidgetProvider.locationUpdater == null) {
                    WidgetProvider.locationUpdater = new LocationUpdater();
                }
                // The weather task starts only when the network location request returns true and
                // neither coordinate still equals -500.0.
                if (WidgetProvider.locationUpdater.requestNetworkLocation(context)) {
                    if (WidgetSettings.latitude != -500.0 && WidgetSettings.longitude != -500.0) {
                        new WeatherUpdateTask().execute();
                    }
                }
            } else {
                // With a saved city the fetch starts directly, and fetchResponses builds the query
                // from city and country.
                new WeatherUpdateTask().execute();
            }
        }
    }

    /**
     * Clears only the pending fields and cityName; displayed fields keep their values until
     * publishWeatherData or setErrorState overwrite them. Numbers get -500 and text the empty
     * string, the same defaults parseResponses leaves for values it cannot read.
     */
    public static void resetWeatherData() {
        WidgetBitmapRenderer.cityName = "Updating...";
        WidgetBitmapRenderer.pendingTemperature = -500;
        WidgetBitmapRenderer.pendingLatitude = 0.0;
        WidgetBitmapRenderer.pendingLongitude = 0.0;
        WidgetBitmapRenderer.pendingHighTemperature = -500;
        WidgetBitmapRenderer.pendingLowTemperature = -500;
        WidgetBitmapRenderer.pendingConditions = "";
        WidgetBitmapRenderer.pendingWindSpeed = -500;
        WidgetBitmapRenderer.pendingHumidity = -500;
        WidgetBitmapRenderer.pendingSecondaryConditions = "";
        WidgetBitmapRenderer.pendingTomorrowHighTemperature = -500;
        WidgetBitmapRenderer.pendingTomorrowLowTemperature = -500;
        WidgetBitmapRenderer.pendingTomorrowConditions = "";
    }

    /**
     * Clears both pending and displayed values, including the photo, then signals updateHeaderAction.
     * Broadcast failures are swallowed so this error path never throws.
     */
    public static void setErrorState() {

        resetWeatherData();
        // Unlike setUpdatingState, this also sets cachedBitmap to null, so the photo is cleared
        // too.
        WidgetBitmapRenderer.statusMessage = "No connection or invalid location";

        WidgetBitmapRenderer.cachedBitmap = null;
        WidgetBitmapRenderer.temperature = -500;
        WidgetBitmapRenderer.latitude = 0.0;
        WidgetBitmapRenderer.longitude = 0.0;
        WidgetBitmapRenderer.highTemperature = -500;
        WidgetBitmapRenderer.lowTemperature = -500;
        WidgetBitmapRenderer.conditions = "";
        WidgetBitmapRenderer.windSpeed = -500;
        WidgetBitmapRenderer.humidity = -500;
        WidgetBitmapRenderer.secondaryConditions = "";
        WidgetBitmapRenderer.tomorrowHighTemperature = -500;
        WidgetBitmapRenderer.tomorrowLowTemperature = -500;
        WidgetBitmapRenderer.tomorrowConditions = "";

        // Send the error broadcast if a context is available
        try {
            if (WidgetProvider.appContext != null) {
                WidgetProvider.appContext.sendBroadcast(new Intent(WidgetProvider.updateHeaderAction));
            }
        } catch (Exception e) {
        }
    }

    /**
     * Does the same clearing as setErrorState but keeps cachedBitmap and sends no broadcast, so
     * the old photo stays while the status reads Updating. It also sets pendingRetries back to 0.
     */
    public static void setUpdatingState() {

        resetWeatherData();
        WidgetBitmapRenderer.statusMessage = "Updating...";

        // Reset the photo counter
        WidgetProvider.pendingRetries = 0;

        WidgetBitmapRenderer.temperature = -500;
        WidgetBitmapRenderer.latitude = 0.0;
        WidgetBitmapRenderer.longitude = 0.0;
        WidgetBitmapRenderer.highTemperature = -500;
        WidgetBitmapRenderer.lowTemperature = -500;
        WidgetBitmapRenderer.conditions = "";
        WidgetBitmapRenderer.windSpeed = -500;
        WidgetBitmapRenderer.humidity = -500;
        WidgetBitmapRenderer.secondaryConditions = "";
        WidgetBitmapRenderer.tomorrowHighTemperature = -500;
        WidgetBitmapRenderer.tomorrowLowTemperature = -500;
        WidgetBitmapRenderer.tomorrowConditions = "";
    }

    /**
     * Copies the pending values into the displayed ones. An empty pending city keeps the old name.
     * In location mode the resolved city is saved to settings, and updateLocationTextAction is sent
     * before refreshAction.
     */
    public static void publishWeatherData() {

        // cityName comes from parseResponses; when the response gave no name, the previous
        // statusMessage is kept instead of being blanked.
        if (!WidgetBitmapRenderer.cityName.equals("")) WidgetBitmapRenderer.statusMessage = WidgetBitmapRenderer.cityName;
        WidgetBitmapRenderer.temperature = WidgetBitmapRenderer.pendingTemperature;
        WidgetBitmapRenderer.latitude = WidgetBitmapRenderer.pendingLatitude;
        WidgetBitmapRenderer.longitude = WidgetBitmapRenderer.pendingLongitude;
        WidgetBitmapRenderer.highTemperature = WidgetBitmapRenderer.pendingHighTemperature;
        WidgetBitmapRenderer.lowTemperature = WidgetBitmapRenderer.pendingLowTemperature;
        WidgetBitmapRenderer.conditions = WidgetBitmapRenderer.pendingConditions;
        WidgetBitmapRenderer.windSpeed = WidgetBitmapRenderer.pendingWindSpeed;
        WidgetBitmapRenderer.humidity = WidgetBitmapRenderer.pendingHumidity;
        WidgetBitmapRenderer.secondaryConditions = WidgetBitmapRenderer.pendingSecondaryConditions;
        WidgetBitmapRenderer.tomorrowHighTemperature = WidgetBitmapRenderer.pendingTomorrowHighTemperature;
        WidgetBitmapRenderer.tomorrowLowTemperature = WidgetBitmapRenderer.pendingTomorrowLowTemperature;
        WidgetBitmapRenderer.tomorrowConditions = WidgetBitmapRenderer.pendingTomorrowConditions;

        if (WidgetSettings.useCurrentLocation) {
            // The resolved name is stored before updateLocationTextAction is sent, so the receiver
            // can read it from settings.
            WidgetSettings.city = WidgetBitmapRenderer.cityName;

            // Send the location broadcast if a context is available
            if (WidgetProvider.appContext != null) {
                WidgetProvider.appContext.sendBroadcast(new Intent(WidgetProvider.updateLocationTextAction));
            }
        }

        // Send the update broadcast if a context is available
        if (WidgetProvider.appContext != null) {
            // refreshAction is sent last, after every displayed field is set, so the redraw sees
            // the complete set of values.
            WidgetProvider.appContext.sendBroadcast(new Intent(WidgetProvider.refreshAction));
        }
    }


    /***************************************************************************
     * Async Methods for fetching and parsing data                             *
     **************************************************************************/

    @Override
    protected String[] doInBackground(String... params) {
        // Runs on the background thread; fetchResponses does not read the params and builds its
        // URLs from WidgetSettings instead.
        return fetchResponses(params);
    }

    @Override
    protected void onPostExecute(String[] result) {
        // Runs on the UI thread, so the static renderer fields are written from there.
        parseResponses(result);
    }

    /**
     * Returns two bodies: index 0 holds current conditions and index 1 the OpenWeatherMap daily
     * forecast. For Yahoo a single response carries both, and index 1 stays empty. On any
     * exception the error state is set, but whatever was read so far is still returned, so
     * parseResponses still runs.
     */
    protected String[] fetchResponses(String... qs) {

        String url2 = null;
        StringBuilder builder = new StringBuilder();
        StringBuilder builder2 = new StringBuilder();
        DefaultHttpClient client = new DefaultHttpClient();
        DefaultHttpClient client2 = new DefaultHttpClient();
        HttpGet httpGet = null;
        HttpGet httpGet2 = null;
        HttpResponse response = null;
        HttpResponse response2 = null;
        InputStream content = null;
        InputStream content2 = null;
        BufferedReader reader = null;
        BufferedReader reader2 = null;

        try {

            String url = null;

            if (WidgetSettings.weatherSource == 0) {

                // URLEncoder turns spaces into '+'; replacing them with %20 gives
                // percent-encoding, so "New York" becomes New%20York.
                String city = URLEncoder.encode(WidgetSettings.city, "utf-8").replaceAll("\\+", "%20");
                String country = URLEncoder.encode(WidgetSettings.country, "utf-8").replaceAll("\\+", "%20");

                if (WidgetSettings.useCurrentLocation) {
                    // Location mode queries by latitude and longitude instead of city and country;
                    // both URLs carry the same key.
                    url = "http://api.openweathermap.org/data/2.5/weather?lat=" +
                            WidgetSettings.latitude +
                            "&lon=" +
                            WidgetSettings.longitude +
                            "&APPID=" +
                            WidgetSettings.openWeatherMapKey;

                    url2 = "http://api.openweathermap.org/data/2.5/forecast/daily?lat=" +
                            WidgetSettings.latitude +
                            "&lon=" +
                            WidgetSettings.longitude +
                            "&APPID=" +
                            WidgetSettings.openWeatherMapKey;
                } else {
                    // The q parameter takes city and country joined by a comma, for example
                    // q=Paris,FR.
                    url = "http://api.openweathermap.org/data/2.5/weather?q=" + city + "," + country + "&APPID=" + WidgetSettings.openWeatherMapKey;
                    url2 = "http://api.openweathermap.org/data/2.5/forecast/daily?q=" + city + "," + country + "&APPID=" + WidgetSettings.openWeatherMapKey;
                }
            } else if (WidgetSettings.weatherSource == 2) {
                url = null;
            } else if (WidgetSettings.weatherSource == 1) {

                // YQL returns temperatures in the unit named by u, so a Celsius setting requests
                // "c" and any other setting "f". Wind speed follows this choice too, which
                // parseResponses corrects.
                String units = (WidgetSettings.temperatureUnit == WidgetSettings.TempUnit.C) ? "c" : "f";

                String query;

                if (WidgetSettings.useCurrentLocation) {
                    // Location mode looks up a WOEID from the coordinates written as "(lat,lon)"
                    // text; city mode limits geo.places to its first match.
                    query = "select * from weather.forecast where woeid in " +
                            "(select woeid from geo.places where text=\"" +
                            "(" + WidgetSettings.latitude + "," + WidgetSettings.longitude + ")" +
                            "\") and u=\"" + units + "\"";
                } else {
                    query = "select * from weather.forecast where woeid in " +
                            "(select woeid from geo.places(1) where text=\"" +
                            WidgetSettings.city + ", " + WidgetSettings.country + "\") and u=\"" + units + "\"";
                }

                // The whole YQL statement, quotes included, is encoded as one query parameter.
                query = URLEncoder.encode(query, "utf-8").replaceAll("\\+", "%20");

                url = "https://query.yahooapis.com/v1/public/yql?q=" + query + "&format=json&env=store%3A%2F%2Fdatatables.org%2Falltableswithkeys";
            }


            // Both OpenWeatherMap requests are sent, each through its own client, before either
            // body is read.
            if (WidgetSettings.weatherSource == 2 || WidgetSettings.weatherSource == 0) {

                httpGet = new HttpGet(url);
                httpGet2 = new HttpGet(url2);
                response = client.execute(httpGet);
                response2 = client2.execute(httpGet2);

                content = response.getEntity().getContent();
                reader = new BufferedReader(new InputStreamReader(content));
                String line;
                // readLine drops line breaks, so the body is joined into a single line, which
                // JSONObject parses the same way.
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }

                content2 = response2.getEntity().getContent();
                reader2 = new BufferedReader(new InputStreamReader(content2));
                while ((line = reader2.readLine()) != null) {
                    builder2.append(line);
                }

            } else if (WidgetSettings.weatherSource == 1) {

                // One request is enough, because the YQL result holds both the current condition
                // and the forecast array.
                httpGet = new HttpGet(url);
                response = client.execute(httpGet);

                content = response.getEntity().getContent();
                reader = new BufferedReader(new InputStreamReader(content));
                String line;
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }
            }

        } catch (Exception e) {
            setErrorState();
            Log.d("BetterWeatherWidget", "Exception: " + e);
        }

        // builder.toString() is never null, so after a failure parseResponses receives empty
        // strings rather than null.
        return new String[] {builder.toString(), builder2.toString()};
    }

    /**
     * A failure in the outer try, such as an empty body or a missing key, sets the error state and
     * skips both the photo logic and publishing.
     */
    protected void parseResponses(String[] rs) {

        try {
            // Parse the response into a json obj
            JSONObject json = null;
            JSONObject json2 = null;

            if (rs[0] != null) {
                json = new JSONObject(rs[0]);
            }
            // The forecast body is parsed on its own, so a bad forecast leaves json2 null instead
            // of aborting; the Yahoo branch never reads json2.
            if (WidgetSettings.weatherSource == 0 || WidgetSettings.weatherSource == 2) {
                try {
                    json2 = new JSONObject(rs[1]);
                } catch (Exception e) {
                    Log.d("BetterWeatherWidget", "Exception: " + e);
                }
            }

            double temp;
            double temp_max;
            double temp_min;
            String description = "";
            String city = "";
            // These defaults remain for any value the chosen source does not supply.
            int wind_speed = -500;
            int humidity = -500;
            double lon = 0.0;
            double lat = 0.0;
            String description2 = "";
            int temp_max2 = -500;
            int temp_min2 = -500;

            // Plug all the data into globals
            if (WidgetSettings.weatherSource == 0) {

                // The request sends no units parameter, so the values arrive in Kelvin and are
                // converted here.
                temp = json.getJSONObject("main").getDouble("temp");
                temp_max = json.getJSONObject("main").getDouble("temp_max");
                temp_min = json.getJSONObject("main").getDouble("temp_min");

                if (WidgetSettings.temperatureUnit == WidgetSettings.TempUnit.F) {
                    temp = kelvinToFahrenheit(temp);
                    temp_max = kelvinToFahrenheit(temp_max);
                    temp_min = kelvinToFahrenheit(temp_min);
                } else {
                    // Celsius is Kelvin minus 273.15; for example, 293.15 K gives 20.0.
                    temp = temp - 273.15;
                    temp_max = temp_max - 273.15;
                    temp_min = temp_min - 273.15;
                }

                description = json.getJSONArray("weather").getJSONObject(0).getString("description");
                city = json.getString("name");
                lat = json.getJSONObject("coord").getDouble("lat");
                lon = json.getJSONObject("coord").getDouble("lon");

                double wind_speed_ms;
                wind_speed_ms = json.getJSONObject("wind").getDouble("speed");
                if (WidgetSettings.speedUnit == WidgetSettings.SpeedUnit.KPH) {
                    // The cast truncates, so 5 m/s gives 18 km/h and 4.9 m/s gives 17 (from
                    // 17.64).
                    wind_speed = (int) mpsToKph(wind_speed_ms);
                } else {
                    wind_speed = (int) mpsToMph(wind_speed_ms);
                }
                humidity = json.getJSONObject("main").getInt("humidity");

                // Parse forecast data from json2
                try {

                    // Index 1 of the daily list feeds the tomorrow fields. A failure in this block
                    // keeps their -500 and empty defaults, while today's values still publish.
                    description2 = json2.getJSONArray("list").getJSONObject(1).getJSONArray("weather").getJSONObject(0).getString("description");
                    double temp_max2d = json2.getJSONArray("list").getJSONObject(1).getJSONObject("temp").getDouble("max");
                    double temp_min2d = json2.getJSONArray("list").getJSONObject(1).getJSONObject("temp").getDouble("min");

                    if (WidgetSettings.temperatureUnit == WidgetSettings.TempUnit.F) {
                        temp_max2d = kelvinToFahrenheit(temp_max2d);
                        temp_min2d = kelvinToFahrenheit(temp_min2d);
                    } else {
                        temp_max2d = temp_max2d - 273.15;
                        temp_min2d = temp_min2d - 273.15;
                    }

                    // (int) truncates toward zero, so -3.7 becomes -3 and 12.9 becomes 12.
                    temp_min2 = (int) temp_min2d;
                    temp_max2 = (int) temp_max2d;

                } catch (Exception e) {
                    Log.d("BetterWeatherWidget", "Exception: " + e);
                }

            } else if (WidgetSettings.weatherSource == 1) {

                // Every Yahoo value sits under query.results.channel, and temperatures already
                // arrive in the unit requested by u.
                temp = json.getJSONObject("query").getJSONObject("results").getJSONObject("channel").getJSONObject("item").getJSONObject("condition").getInt("temp");
                city = json.getJSONObject("query").getJSONObject("results").getJSONObject("channel").getJSONObject("location").getString("city");
                description = json.getJSONObject("query").getJSONObject("results").getJSONObject("channel").getJSONObject("item").getJSONObject("condition").getString("text");
                lat = json.getJSONObject("query").getJSONObject("results").getJSONObject("channel").getJSONObject("item").getDouble("lat");
                lon = json.getJSONObject("query").getJSONObject("results").getJSONObject("channel").getJSONObject("item").getDouble("long");
                wind_speed = json.getJSONObject("query").getJSONObject("results").getJSONObject("channel").getJSONObject("wind").getInt("speed");

                // Wind speed arrives in the unit tied to the query's temperature unit, so it is
                // converted only when the speed setting differs. For example, a Celsius query with
                // mph wanted turns 20 km/h into 12 mph.
                if ((WidgetSettings.speedUnit == WidgetSettings.SpeedUnit.KPH && WidgetSettings.temperatureUnit == WidgetSettings.TempUnit.C) ||
                        (WidgetSettings.speedUnit == WidgetSettings.SpeedUnit.MPH && WidgetSettings.temperatureUnit == WidgetSettings.TempUnit.F)) {
                    // Units are as they should be, do nothing
                } else if (WidgetSettings.speedUnit == WidgetSettings.SpeedUnit.MPH && WidgetSettings.temperatureUnit == WidgetSettings.TempUnit.C) {
                    // Metric query returns kph, but we want mph
                    wind_speed = (int) kphToMph(wind_speed);
                } else if (WidgetSettings.speedUnit == WidgetSettings.SpeedUnit.KPH && WidgetSettings.temperatureUnit == WidgetSettings.TempUnit.F) {
                    // Imperial query returns mph, but we want kph
                    wind_speed = (int) mphToKph(wind_speed);
                }

                humidity = json.getJSONObject("query").getJSONObject("results").getJSONObject("channel").getJSONObject("atmosphere").getInt("humidity");
                // Index 1 of the forecast array fills the tomorrow fields; today's high and low
                // are set to -500 below.
                description2 = json.getJSONObject("query").getJSONObject("results").getJSONObject("channel").getJSONObject("item").getJSONArray("forecast").getJSONObject(1).getString("text");
                temp_max2 = json.getJSONObject("query").getJSONObject("results").getJSONObject("channel").getJSONObject("item").getJSONArray("forecast").getJSONObject(1).getInt("high");
                temp_min2 = json.getJSONObject("query").getJSONObject("results").getJSONObject("channel").getJSONObject("item").getJSONArray("forecast").getJSONObject(1).getInt("low");
                temp_max = -500.0;
                temp_min = -500.0;
            } else {
                // Any other source yields no temperatures, so only the defaults are staged.
                temp = -500.0;
                temp_max = -500.0;
                temp_min = -500.0;
            }

            // Only pending fields change here; nothing new is shown until publishWeatherData
            // copies them.
            WidgetBitmapRenderer.cityName = city;
            WidgetBitmapRenderer.pendingTemperature = (int) temp;
            WidgetBitmapRenderer.pendingLatitude = lat;
            WidgetBitmapRenderer.pendingLongitude = lon;
            WidgetBitmapRenderer.pendingHighTemperature = (int) temp_max;
            WidgetBitmapRenderer.pendingLowTemperature = (int) temp_min;
            WidgetBitmapRenderer.pendingConditions = ConditionNames.normalizeCondition(description);
            WidgetBitmapRenderer.pendingWindSpeed = wind_speed;
            WidgetBitmapRenderer.pendingHumidity = humidity;
            WidgetBitmapRenderer.pendingTomorrowHighTemperature = temp_max2;
            WidgetBitmapRenderer.pendingTomorrowLowTemperature = temp_min2;
            WidgetBitmapRenderer.pendingTomorrowConditions = ConditionNames.normalizeCondition(description2);

            // Fetch a new photo once the countdown has run out; otherwise publish right away
            if (WidgetProvider.delayCounter == 0) {
                WidgetProvider.delayCounter = 15;

                // Photos are allowed when they are not limited to Wi-Fi, or when connected; if
                // they are not allowed, the weather publishes at once.
                if ((WidgetSettings.photosOnWifiOnly && WidgetProvider.connected) || !WidgetSettings.photosOnWifiOnly) {
                    // If photos are allowed but no refresh was requested, neither a photo fetch
                    // nor publishWeatherData runs, and the values stay in the pending fields.
                    if (WidgetProvider.refreshRequested) {
                        WidgetProvider.refreshRequested = false;

                        if (WidgetSettings.useCurrentLocation) {
                            // This runs before PhotoFetchTask starts, so in location mode
                            // WidgetSettings.city already holds the resolved name.
                            WidgetSettings.city = WidgetBitmapRenderer.cityName;
                        }

                        // publishWeatherData is not called on this path.
                        new PhotoFetchTask().execute(new String[0]);
                    }
                } else {
                    publishWeatherData();
                }
            } else {
                publishWeatherData();
            }

        } catch (Exception e) {
            // Catches parse failures from every source, including a null json when rs[0] is null.
            setErrorState();
            Log.d("BetterWeatherWidget", "Exception: " + e);
        }
    }
}
