/*
 * Keeps every widget setting in static fields that the other classes read, filled from and written
 * back to one SharedPreferences file by loadPreferences and savePreferences. As an activity it
 * shows a preference screen bound to that same file, so edits land in the file first and reach the
 * fields only when loadPreferences runs again. onCreate loads the fields, snapshots the location
 * and the refresh interval, and wires the purchase entry. onPause reloads, compares with the
 * snapshots and broadcasts a weather update. The static prefs field is set in onCreate, so onPause
 * and the purchase listener rely on onCreate having run.
 */
package com.velrelin.betterweatherwidget;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.Toast;

import billing.BillingStandIn;

/**
 * The settings screen that the widget's menu button opens, and the holder of the static settings
 * that the other classes read. Each setting is stored under its field name in the
 * "com.velrelin.betterweatherwidget" preferences; leaving the screen applies them.
 */
public class WidgetSettings extends PreferenceActivity {

    /**
     * Stored with name() and read back with valueOf, so renaming a constant makes an already
     * stored value throw IllegalArgumentException on load.
     */
    public enum TempUnit { C, F }

    public enum SpeedUnit { KPH, MPH }

    /**
     * Set in onCreate and shared by every instance; onPause and the purchase listener read it.
     */
    public static SharedPreferences prefs;

    public static String city = "";
    public static String country = "";
    public static boolean useCurrentLocation = false;
    // The last network location; -500 means "not known yet"
    public static double latitude = -500, longitude = -500;
    // 0 OpenWeatherMap, 1 Yahoo
    public static int weatherSource = 0;
    public static TempUnit temperatureUnit = TempUnit.C;
    public static SpeedUnit speedUnit = SpeedUnit.KPH;
    public static boolean twentyFourHourTime = false;
    public static boolean showClock = true, showAmPm = true, showDate = true;
    public static boolean showHighLow = true, showWind = true, showForecast = true;
    public static boolean showBatteryPercentage = false, showBorder = true;
    public static boolean brighterWidget = false;
    public static boolean photosOnWifiOnly = false;
    // 0 photos of the set city, 1 landscape, 2 city, 3 sea, 4 interesting photos, 5 custom search
    public static int bgSource = 0;
    public static String bgSourceCustom = "";
    public static boolean highResImages = false;
    /**
     * Kept in the file as a decimal string; the default, AlarmManager.INTERVAL_HALF_HOUR, is
     * 1,800,000 ms.
     */
    public static long weatherIntervalMs = AlarmManager.INTERVAL_HALF_HOUR;

    public static boolean licensed = false;
    public static long firstStartedMs = 0;
    public static int trialDays = 7;

    // API keys; none is set here
    public static String openWeatherMapKey = "";
    public static String flickrKey = "";

    /**
     * Snapshots taken in onCreate after loading, so onPause can tell whether this visit changed
     * the location or the weather interval.
     */
    private String locationBefore;
    private long intervalBefore;

    /**
     * Each key is read with a default equal to the field's initial value, so a fresh file gives
     * the same settings as the initializers. The numeric settings are kept as strings and parsed
     * here: a non-number in weatherSource, bgSource or weatherIntervalMs throws
     * NumberFormatException, and an unknown unit name makes valueOf throw.
     */
    public static void loadPreferences(SharedPreferences p) {
        city = p.getString("city", "");
        // The field holds the normalized country, which can differ from the stored text until the
        // next save writes it back.
        country = ConditionNames.normalizeCountry(p.getString("country", ""));
        useCurrentLocation = p.getBoolean("useCurrentLocation", false);
        weatherSource = Integer.parseInt(p.getString("weatherSource", "0"));
        temperatureUnit = TempUnit.valueOf(p.getString("temperatureUnit", "C"));
        speedUnit = SpeedUnit.valueOf(p.getString("speedUnit", "KPH"));
        twentyFourHourTime = p.getBoolean("twentyFourHourTime", false);
        showClock = p.getBoolean("showClock", true);
        showAmPm = p.getBoolean("showAmPm", true);
        showDate = p.getBoolean("showDate", true);
        showHighLow = p.getBoolean("showHighLow", true);
        showWind = p.getBoolean("showWind", true);
        showForecast = p.getBoolean("showForecast", true);
        showBatteryPercentage = p.getBoolean("showBatteryPercentage", false);
        showBorder = p.getBoolean("showBorder", true);
        brighterWidget = p.getBoolean("brighterWidget", false);
        photosOnWifiOnly = p.getBoolean("photosOnWifiOnly", false);
        bgSource = Integer.parseInt(p.getString("bgSource", "0"));
        bgSourceCustom = p.getString("bgSourceCustom", "");
        highResImages = p.getBoolean("highResImages", false);
        weatherIntervalMs = Long.parseLong(p.getString("weatherIntervalMs", "" + AlarmManager.INTERVAL_HALF_HOUR));
        licensed = p.getBoolean("licensed", false);
        firstStartedMs = p.getLong("firstStartedMs", 0);

        // Works out the trial wherever settings load
        InstallDateStore.updateTrialDays(p);
    }

    /**
     * Writes each field under the same key and type that loadPreferences reads: the numbers go in
     * as strings because they are read with getString, and firstStartedMs goes in as a long.
     * apply() updates the in-memory preferences at once and writes to disk in the background.
     */
    public static void savePreferences(SharedPreferences p) {
        p.edit()
                .putString("city", city)
                .putString("country", country)
                .putBoolean("useCurrentLocation", useCurrentLocation)
                .putString("weatherSource", "" + weatherSource)
                .putString("temperatureUnit", temperatureUnit.name())
                .putString("speedUnit", speedUnit.name())
                .putBoolean("twentyFourHourTime", twentyFourHourTime)
                .putBoolean("showClock", showClock)
                .putBoolean("showAmPm", showAmPm)
                .putBoolean("showDate", showDate)
                .putBoolean("showHighLow", showHighLow)
                .putBoolean("showWind", showWind)
                .putBoolean("showForecast", showForecast)
                .putBoolean("showBatteryPercentage", showBatteryPercentage)
                .putBoolean("showBorder", showBorder)
                .putBoolean("brighterWidget", brighterWidget)
                .putBoolean("photosOnWifiOnly", photosOnWifiOnly)
                .putString("bgSource", "" + bgSource)
                .putString("bgSourceCustom", bgSourceCustom)
                .putBoolean("highResImages", highResImages)
                .putString("weatherIntervalMs", "" + weatherIntervalMs)
                .putBoolean("licensed", licensed)
                .putLong("firstStartedMs", firstStartedMs)
                .apply();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Loading also saves every setting, so each entry below shows its stored value
        prefs = getSharedPreferences("com.velrelin.betterweatherwidget", Context.MODE_PRIVATE);
        loadPreferences(prefs);
        // For example "London,GB,false"; a later "Paris,FR,false", or a switch to the current
        // location, makes onPause start an update.
        locationBefore = city + "," + country + "," + useCurrentLocation;
        intervalBefore = weatherIntervalMs;

        // Binds the screen's entries to the same file that prefs reads, so the reload in onPause
        // sees what was entered here.
        getPreferenceManager().setSharedPreferencesName("com.velrelin.betterweatherwidget");
        addPreferencesFromResource(R.xml.preferences);

        Preference purchase = findPreference("purchase");
        // A licensed user gets no purchase entry; otherwise a tap runs the purchase, and only a
        // true result from BillingStandIn.purchase changes anything.
        if (licensed) {
            getPreferenceScreen().removePreference(purchase);
        } else {
            purchase.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    if (BillingStandIn.purchase(WidgetSettings.this)) {
                        // Loaded first, so that saving keeps what was entered on this screen
                        loadPreferences(prefs);
                        InstallDateStore.markPurchased();
                        // Drops the entry at once so it cannot be tapped again on this open
                        // screen.
                        getPreferenceScreen().removePreference(preference);
                    } else {
                        Toast.makeText(WidgetSettings.this, "The purchase was not completed.", Toast.LENGTH_LONG).show();
                    }
                    // Reports the click as handled whether or not the purchase went through.
                    return true;
                }
            });
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The fields still hold the values from onCreate; reloading brings in what the screen
        // wrote to the file.
        loadPreferences(prefs);
        if (!locationBefore.equals(city + "," + country + "," + useCurrentLocation)) {
            WeatherUpdateTask.setUpdatingState();
        }
        // The next refresh re-schedules the alarms with the new interval
        if (weatherIntervalMs != intervalBefore) {
            WidgetProvider.needsReset = true;
        }
        // Sent on every exit from the screen, changed or not, so the widget always refetches with
        // the current settings.
        sendBroadcast(new Intent(WidgetProvider.weatherUpdateAction));
    }
}
