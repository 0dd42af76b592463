package com.velrelin.betterweatherwidget;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

/**
 * The start example: does the home screen's part for the widget under Robolectric. It places the
 * widget, enters the settings given as -Dkey=value (city, country, weatherSource, bgSource, ...)
 * through the widget's own settings screen, runs simulated minutes of alarms (-Dminutes, 2 unless
 * given), then draws the widget to target/widget.png and prints what it shows. -Dlocation=lat,lon
 * gives the device a network location; -Dpurchase=true taps the settings screen's Purchase entry.
 *
 * mvn -q test -Dtest=WidgetHost -Dcity=London -Dcountry=GB
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetHost extends WidgetTestBase {

    private static final String[] SETTINGS = {"city", "country", "useCurrentLocation", "weatherSource",
            "temperatureUnit", "speedUnit", "twentyFourHourTime", "showClock", "showAmPm", "showDate",
            "showHighLow", "showWind", "showForecast", "showBatteryPercentage", "showBorder", "brighterWidget",
            "photosOnWifiOnly", "bgSource", "bgSourceCustom", "highResImages", "weatherIntervalMs"};

    @Test
    public void run() throws Exception {
        String location = System.getProperty("location");
        if (location != null) {
            Location fix = new Location(LocationManager.NETWORK_PROVIDER);
            fix.setLatitude(Double.parseDouble(location.split(",")[0]));
            fix.setLongitude(Double.parseDouble(location.split(",")[1]));
            ShadowLocationManager locations = shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
            locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
            locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
        }
        int id = placeWidget(1);

        ActivityController<WidgetSettings> settings = openSettingsFromWidget(id);
        for (String key : SETTINGS) {
            String value = System.getProperty(key);
            if (value != null) {
                if (value.equals("true") || value.equals("false")) {
                    // A check box is toggled by tapping it
                    if (prefs().getBoolean(key, false) != Boolean.parseBoolean(value)) {
                        enter(settings.get(), key, value);
                    }
                } else {
                    enter(settings.get(), key, value);
                }
            }
        }
        if (Boolean.getBoolean("purchase")) {
            tap(settings.get(), "purchase");
            System.out.println("Purchase:    " + (WidgetSettings.licensed ? "licensed" : ShadowToast.getTextOfLatestToast()));
        }
        settings.pause().stop().destroy();

        // The alarms fire as they fall due. They are set in wall-clock time, which the looper's
        // simulated clock does not move, so the simulated seconds are added to it here.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        long wallClock = System.currentTimeMillis();
        for (int second = 0; second < 60 * Integer.getInteger("minutes", 2); second++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            wallClock += 1000;
            for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
                if (alarm.triggerAtTime <= wallClock) {
                    alarms.fireAlarm(alarm);
                    idle();
                }
            }
        }

        View widget = shadowOf(appWidgetManager).getViewFor(id);
        Bitmap picture = Bitmap.createBitmap(492, 212, Bitmap.Config.ARGB_8888);
        widget.measure(View.MeasureSpec.makeMeasureSpec(492, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(212, View.MeasureSpec.EXACTLY));
        widget.layout(0, 0, 492, 212);
        widget.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/widget.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // The status corner, as WidgetBitmapRenderer.createStatusBitmap chose it in the last redraw
        String status = WidgetBitmapRenderer.statusMessage;
        if (WidgetSettings.city.isEmpty() && !status.equals("No connection or invalid location")) {
            status = WidgetProvider.pendingRetries > 5 ? "No connection"
                    : WidgetSettings.useCurrentLocation ? "Getting location..." : "Tap the menu icon to pick a city";
        }
        System.out.println("Status:      " + status);
        System.out.println("City:        " + WidgetSettings.city);
        System.out.println("Temperature: " + WidgetBitmapRenderer.temperature + "º" + WidgetSettings.temperatureUnit
                + " (high " + WidgetBitmapRenderer.highTemperature + ", low " + WidgetBitmapRenderer.lowTemperature + ")");
        System.out.println("Conditions:  " + WidgetBitmapRenderer.conditions);
        System.out.println("Wind:        " + WidgetBitmapRenderer.windSpeed + " " + WidgetSettings.speedUnit
                + ", humidity " + WidgetBitmapRenderer.humidity + "%");
        System.out.println("Tomorrow:    " + WidgetBitmapRenderer.tomorrowConditions + ", high "
                + WidgetBitmapRenderer.tomorrowHighTemperature + ", low " + WidgetBitmapRenderer.tomorrowLowTemperature);
        Bitmap photo = WidgetBitmapRenderer.cachedBitmap;
        System.out.println("Photo:       " + (photo == null ? "none" : photo.getWidth() + "x" + photo.getHeight()
                + String.format(" #%06X", photo.getPixel(photo.getWidth() / 2, photo.getHeight() / 2) & 0xFFFFFF)));
        System.out.println("Drawn to target/widget.png");
    }
}
