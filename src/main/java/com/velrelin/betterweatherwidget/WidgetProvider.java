/*
 * Draws the home-screen widget, schedules its repeating alarms and reacts to broadcasts. onEnabled
 * loads preferences and sets two repeating alarms: one every 60 s for the display and one at the
 * weather interval. Their broadcasts arrive back in onReceive, and onDisabled cancels them using
 * identical PendingIntents. updateWidget builds RemoteViews from static state in
 * WidgetBitmapRenderer and WidgetSettings and counts down cooldown counters, so those counters
 * measure calls, not time. scheduleRefresh repeats refreshAllWidgets up to 10 times, 6 s apart.
 * All flags and counters are static and shared with other classes.
 */
package com.velrelin.betterweatherwidget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.widget.RemoteViews;

import java.util.Calendar;

public class WidgetProvider extends AppWidgetProvider {

    /**
     * Assigned on every updateWidget call and used elsewhere for broadcasts. It is null until the
     * first draw.
     */
    public static Context appContext;
    public static LocationUpdater locationUpdater;

    /**
     * Action names shared between the classes that send broadcasts and onReceive, which checks
     * refreshAction, widgetUpdateAction and weatherUpdateAction.
     */
    public static String widgetUpdateAction = "com.velrelin.betterweatherwidget.WIDGET_UPDATE";
    public static String weatherUpdateAction = "com.velrelin.betterweatherwidget.WEATHER_UPDATE";
    public static String refreshAction = "com.velrelin.betterweatherwidget.REFRESH";
    public static String updateHeaderAction = "com.velrelin.betterweatherwidget.UPDATE_HEADER";
    public static String locationErrorAction = "com.velrelin.betterweatherwidget.LOCATION_ERROR";
    public static String updateLocationTextAction = "com.velrelin.betterweatherwidget.UPDATE_LOCATION_TEXT";
    public static String locationTimeoutAction = "com.velrelin.betterweatherwidget.LOCATION_TIMEOUT";
    public static String justPurchasedAction = "com.velrelin.betterweatherwidget.JUST_PURCHASED";
    public static String updateLocationFromSearchAction = "com.velrelin.betterweatherwidget.UPDATE_LOCATION_FROM_SEARCH";

    /**
     * Within this file, refreshCooldown, fetchCooldown, backoffCounter and delayCounter are
     * decremented only in updateWidget, once per call and never below zero.
     */
    public static int refreshCooldown = 0;
    public static int backoffCounter = 0;
    public static boolean needsReset = false;
    public static boolean connected = false;
    public static boolean refreshRequested = false;
    public static int pendingRetries = 0;
    public static int fetchCooldown = 0;
    public static int delayCounter = 0;
    public static boolean updating = false;
    public static int updateAttempts = 0;

    public static float getBatteryPercent(Context context){
        // Registering a null receiver for the sticky battery broadcast returns the last battery
        // Intent without subscribing. For example, level 45 with scale 100 gives 45.0, and a
        // missing extra gives 0.
        Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        if(level == -1 || scale == -1) {
            return 0.0f;
        }

        return(((float)level / (float)scale) * 100.0f);
    }

    public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {

        appContext = context;

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);

        // Attach an on-click listen to the menu button
        Intent intent = new Intent(context, WidgetSettings.class);
        // Request code 1000 keeps this PendingIntent distinct from the alarm intents, which use
        // 1001 and 1002.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 1000, intent, 0);
        views.setOnClickPendingIntent(R.id.menuButton, pendingIntent);

        // Show border if necessary
        if(WidgetSettings.showBorder){
            views.setImageViewResource(R.id.widgetBorder, R.drawable.widget_border);
        } else{
            views.setImageViewResource(R.id.widgetBorder, R.drawable.hidden_widget_border);
        }

        // Show "no connection" icon if there's no connection
        if(WidgetBitmapRenderer.statusMessage.equals("No connection or invalid location")){
            views.setImageViewResource(R.id.widgetIcon, R.drawable.no_connection);
        }

        // Show not-found icon if there's weather data and a city but no photo
        else if (WidgetBitmapRenderer.temperature != -500 &&
                !WidgetBitmapRenderer.statusMessage.equals("No connection or invalid location") &&
                WidgetBitmapRenderer.statusMessage != "" &&
                WidgetBitmapRenderer.cachedBitmap == null &&
                !WidgetSettings.city.equals("") &&
                !WidgetBitmapRenderer.statusMessage.equals("Updating...") &&
                !WidgetBitmapRenderer.statusMessage.equals("Getting location...") &&
                !WidgetBitmapRenderer.statusMessage.equals("Tap the menu icon to pick a city") &&
                !WidgetBitmapRenderer.statusMessage.equals("No connection")
                ){
            views.setImageViewResource(R.id.widgetIcon, R.drawable.not_found);
        }

        else {
            views.setImageViewResource(R.id.widgetIcon, R.drawable.updating);
        }

        // If the update displays "no connection", rapidly refresh to see if something updated
        if((WidgetBitmapRenderer.statusMessage == "" || WidgetBitmapRenderer.statusMessage.equals("No connection or invalid location")) && refreshCooldown == 0){
            views.setImageViewResource(R.id.widgetIcon, R.drawable.updating);

            WidgetSettings.prefs = context.getSharedPreferences("com.velrelin.betterweatherwidget", Context.MODE_PRIVATE);
            // Settings are reloaded from shared preferences first, so the refresh uses the stored
            // city and options.
            WidgetSettings.loadPreferences(WidgetSettings.prefs);

            // Request a new background photo if none is loaded
            if(WidgetBitmapRenderer.cachedBitmap == null && fetchCooldown == 0){
                // A new photo is requested only when none is cached and fetchCooldown has run out.
                refreshRequested = true;
            }

            // This value is decremented a few lines below in the same call, so another photo
            // request needs five more calls.
            fetchCooldown = 6;
            WeatherUpdateTask.refreshWidget(context);
            refreshCooldown = 15;
        }

        else if(refreshCooldown > 0){
            refreshCooldown--;
        }

        if(fetchCooldown > 0) {
            fetchCooldown--;
        }

        // Count down the backoff counter
        if(backoffCounter > 0) {
            backoffCounter--;
        }

        // Count down the delay counter
        if(delayCounter > 0){
            delayCounter--;
        }

        // The renderer produces the three corner bitmaps, each drawn at 246x106.
        WidgetBitmapRenderer renderer = new WidgetBitmapRenderer(context);

        // Set image for background photo
        if(WidgetBitmapRenderer.cachedBitmap != null) {
            views.setImageViewBitmap(R.id.photoBg, WidgetBitmapRenderer.cachedBitmap);

            // Show the gradient mask, which is needed for the text elements to stand out on
            // white/light photos
            if(WidgetSettings.brighterWidget){
                views.setImageViewResource(R.id.gradientMaskTop, R.drawable.gradient_top_light);
                views.setImageViewResource(R.id.gradientMaskBottom, R.drawable.gradient_bottom_light);
                views.setImageViewResource(R.id.overlayMask, R.drawable.darkening_rect_light);
            }

            else {
                views.setImageViewResource(R.id.gradientMaskTop, R.drawable.gradient_top);
                views.setImageViewResource(R.id.gradientMaskBottom, R.drawable.gradient_bottom);
                views.setImageViewResource(R.id.overlayMask, R.drawable.darkening_rect);
            }

            // Darken the whole background if trial expired
            if(!WidgetSettings.licensed && WidgetSettings.trialDays <= 0){
                // This line comes after the overlay chosen above, so for an unlicensed user whose
                // trial is over it replaces that overlay with the darker one.
                views.setImageViewResource(R.id.overlayMask, R.drawable.darkening_rect_darker);
            }
        } else {
            // With no photo, all four background layers are cleared to transparent so no stale
            // image remains.
            views.setImageViewResource(R.id.photoBg, android.R.color.transparent);
            views.setImageViewResource(R.id.gradientMaskTop, android.R.color.transparent);
            views.setImageViewResource(R.id.gradientMaskBottom, android.R.color.transparent);
            views.setImageViewResource(R.id.overlayMask, android.R.color.transparent);
        }

        // Show or hide top-left and bottom-right ImageViews if the trial has expired
        if(WidgetSettings.licensed || WidgetSettings.trialDays > 0) {
            views.setImageViewBitmap(R.id.canvasView_TopLeft, renderer.createClockBitmap(246, 106, context));
            views.setImageViewBitmap(R.id.canvasView_BottomRight, renderer.createStatusBitmap(246, 106, context));
        } else {
            views.setImageViewResource(R.id.canvasView_TopLeft, android.R.color.transparent);
            views.setImageViewResource(R.id.canvasView_BottomRight, android.R.color.transparent);
        }

        views.setImageViewBitmap(R.id.canvasView_BottomLeft, renderer.createWeatherBitmap(246, 106, context));

        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);

    }

    public static void checkConnectivity(Context context){

        // Check for and store network connectivity
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the Wi-Fi network is queried, so a connection over any other network leaves
        // connected false.
        NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        connected = info.isConnected();
    }

    private PendingIntent createWidgetUpdateIntent(Context context) {

        Intent intent = new Intent(widgetUpdateAction);
        // A fixed request code with FLAG_UPDATE_CURRENT produces a matching PendingIntent each
        // time. That is what lets onDisabled cancel the alarms that onEnabled set.
        return PendingIntent.getBroadcast(context, 1001, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private PendingIntent createWeatherUpdateIntent(Context context) {

        Intent intent = new Intent(weatherUpdateAction);
        return PendingIntent.getBroadcast(context, 1002, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    // Refresh all instances of the widget
    public void refreshAllWidgets(Context context){
        // Force widget refresh by disabling and re-enabling
        if(needsReset) {
            // needsReset is cleared before use, so it acts once. The disable/enable pair cancels
            // and re-creates both alarms and reloads preferences; it does not redraw directly.
            needsReset = false;
            onDisabled(context);
            onEnabled(context);
        }

        // Otherwise just update all the widget IDs
        else {
            // Uses getClass() so the component name refers to the runtime class.
            ComponentName cn = new ComponentName(context.getPackageName(), getClass().getName());
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] allIDs = appWidgetManager.getAppWidgetIds(cn);

            for (int i = 0; i < allIDs.length; i++) {
                WidgetProvider.updateWidget(context, appWidgetManager, allIDs[i]);
            }
        }
    }

    // Refresh the widget and repeat until 10 attempts have been made
    public void scheduleRefresh(final Context context){

        // The runnable reposts itself every 6000 ms until updateAttempts reaches 10. Starting from
        // 0, it refreshes at 0, 6, … 54 s, then clears updating. A caller that resets
        // updateAttempts while a chain is running extends that chain and does not start a second
        // one.
        final Runnable refreshRunnable = new Runnable() {
            public void run() {

                updating = true;
                updateAttempts++;
                refreshAllWidgets(context);

                if (updateAttempts < 10){
                    new Handler().postDelayed(this, 6000);
                } else {
                    updating = false;
                }
            }
        };

        // Kick off the recursive updater
        if(!updating && updateAttempts < 10) {
            // The guard ensures only one chain runs. Handler() binds to the calling thread's
            // looper, so the caller must be on a looper thread, as onReceive is.
            new Handler().post(refreshRunnable);
        }
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        // The immediate refresh and the first run of the chain happen back to back, so the widget
        // is drawn twice right away.
        updateAttempts = 0;
        refreshAllWidgets(context);
        scheduleRefresh(context);
    }

    @Override
    public void onDisabled(Context context) {

        super.onDisabled(context);

        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // The PendingIntents are recreated with the same request codes and actions, so these calls
        // cancel the alarms set in onEnabled.
        alarmManager.cancel(createWidgetUpdateIntent(context));
        alarmManager.cancel(createWeatherUpdateIntent(context));
    }

    @Override
    public void onEnabled(Context context) {

        super.onEnabled(context);

        WidgetSettings.prefs = context.getSharedPreferences("com.velrelin.betterweatherwidget", Context.MODE_PRIVATE);
        // Preferences must be loaded before weatherIntervalMs is read below.
        WidgetSettings.loadPreferences(WidgetSettings.prefs);

        // Start the widget and weather update timers
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Enable the widget update timers starting 1 second from now
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        cal.add(Calendar.SECOND, 1);

        long time = cal.getTimeInMillis();
        // The display alarm uses RTC, which does not wake the device, every 60000 ms. The weather
        // alarm uses RTC_WAKEUP, so it also fires while the device sleeps.
        alarmManager.setRepeating(AlarmManager.RTC, time, 60000, createWidgetUpdateIntent(context));
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, time, WidgetSettings.weatherIntervalMs, createWeatherUpdateIntent(context));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The superclass call first dispatches the standard widget actions, for example to
        // onUpdate. The checks below then add this class's own handling.
        super.onReceive(context, intent);

        // These are separate ifs rather than else-if, but the action strings all differ, so at
        // most one branch runs per intent.
        if (intent.getAction().contentEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {

            // Call a UI refresh
            updateAttempts = 0;
            scheduleRefresh(context);
        }

        // Samsung widget resize broadcast
        if (intent.getAction().contentEquals("com.sec.android.widgetapp.APPWIDGET_RESIZE")) {
            updateAttempts = 0;
            refreshAllWidgets(context);
            scheduleRefresh(context);
        }

        // Broadcast received for manual refresh
        if(refreshAction.equals(intent.getAction())){

            // Reset the repeat counter
            updateAttempts = 0;
            refreshAllWidgets(context);
            scheduleRefresh(context);
        }

        // Periodic UI refresh, every 60 seconds
        if(widgetUpdateAction.equals(intent.getAction())){
            updateAttempts = 0;
            scheduleRefresh(context);
        }

        if(weatherUpdateAction.equals(intent.getAction())){

            if(fetchCooldown == 0) {
                // Weather alarms that arrive while fetchCooldown is still running do not request a
                // new photo, but the weather refresh still runs.
                refreshRequested = true;
            }
            fetchCooldown = 6;
            refreshAllWidgets(context);
            WeatherUpdateTask.refreshWidget(context);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        // Update all instances of the widget
        for (int widgetId : appWidgetIds) {

            // A blank layout is pushed first, then updateWidget replaces it with the full views
            // for the same ID.
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);

            // Instruct the widget manager to update the widget
            appWidgetManager.updateAppWidget(widgetId, views);

            updateWidget(context, appWidgetManager, widgetId);
        }
    }
}
