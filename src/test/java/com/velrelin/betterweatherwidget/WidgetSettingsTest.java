/*
 * Drives the settings screen as a user would and checks its effects. Values entered are stored and
 * loaded on leaving, an emptied city counts as none, the trial start comes from the preference or
 * an earlier date in the parity file, and a purchase holds only when billing answers paid. Leaving
 * the screen is done with pause().stop().destroy() followed by idle(), which runs the weather
 * update that onPause broadcasts.
 */
package com.velrelin.betterweatherwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.widget.ImageView;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import billing.BillingStandIn;

@Config(shadows = TextRecordingCanvas.class)
public class WidgetSettingsTest extends WidgetTestBase {

    /**
     * One day, 86,400,000 ms.
     */
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    @Test
    public void leavingTheScreenStoresLoadsAndRefreshesTheWeather() {
        int id = placeWidget(1);
        ActivityController<WidgetSettings> screen = openSettingsFromWidget(id);
        enter(screen.get(), "city", "London");
        enter(screen.get(), "country", "GB");
        enter(screen.get(), "temperatureUnit", "F");
        enter(screen.get(), "speedUnit", "MPH");
        // pause() runs onPause, which reloads the settings and broadcasts the update; idle() then
        // lets that update run.
        screen.pause().stop().destroy();
        idle();

        assertEquals("London", prefs().getString("city", ""));
        assertEquals("F", prefs().getString("temperatureUnit", ""));
        assertEquals("London", WidgetSettings.city);
        assertEquals(WidgetSettings.TempUnit.F, WidgetSettings.temperatureUnit);
        assertEquals(WidgetSettings.SpeedUnit.MPH, WidgetSettings.speedUnit);
        // The refresh fetched London in the new units: 12.5 C is 54.5 F, 5.5 m/s is 12.3 mph
        assertEquals("London", WidgetBitmapRenderer.cityName);
        assertEquals(54, WidgetBitmapRenderer.pendingTemperature);
        // 12.3 mph shows as 12.
        assertEquals(12, WidgetBitmapRenderer.pendingWindSpeed);
    }

    @Test
    public void aCityEmptiedOnTheScreenCountsAsNoCity() {
        setSettings("city", "London", "country", "GB");
        int id = placeWidget(1);
        ActivityController<WidgetSettings> screen = openSettingsFromWidget(id);
        enter(screen.get(), "city", "");
        // Cleared here so the checks below see only what is drawn after leaving.
        TextRecordingCanvas.drawn.clear();
        screen.pause().stop().destroy();
        idle();

        // Only a photo is fetched, and the widget asks for a city
        assertTrue(TextRecordingCanvas.drawn.contains("Tap the menu icon to pick a city"));
        assertFalse(TextRecordingCanvas.drawn.contains("No connection or invalid location"));
        assertNotNull(WidgetBitmapRenderer.cachedBitmap);
    }

    private File parityFile() {
        return new File(Environment.getExternalStorageDirectory(), "data/com.velrelin.betterweatherwidget/.parity.dat");
    }

    @Test
    public void eightDaysAfterTheFirstStartTheTrialHasRunOut() {
        setSettings("city", "London", "country", "GB");
        // Deleted so that only the preference sets the first start.
        parityFile().delete();
        // commit() writes synchronously, so the load below sees this value; eight days is past the
        // seven-day default, giving trialDays 0.
        prefs().edit().putLong("firstStartedMs", System.currentTimeMillis() - 8 * DAY_MS).commit();
        WidgetSettings.loadPreferences(prefs());
        assertEquals(0, WidgetSettings.trialDays);

        bindWidget(1);
        broadcast(WidgetProvider.weatherUpdateAction);

        // The weather corner thanks the user; the clock and the status corner are hidden, and the
        // photo is darkened
        assertTrue(TextRecordingCanvas.drawn.contains("Widget, your trial has now expired."));
        // No AM or PM string and no city name: the clock and the status corner were not drawn.
        assertFalse(TextRecordingCanvas.drawn.contains("AM") || TextRecordingCanvas.drawn.contains("PM"));
        assertFalse(TextRecordingCanvas.drawn.contains("London"));
        assertFalse(TextRecordingCanvas.drawn.contains("12º Overcast"));
        ImageView overlay = shadowOf(appWidgetManager).getViewFor(1).findViewById(R.id.overlayMask);
        assertEquals(R.drawable.darkening_rect_darker, shadowOf(overlay.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void theParityFilesEarlierStartWinsOverThePreference() throws Exception {
        // The parity file gets a start eight days back, written as plain decimal text.
        long eightDaysAgo = System.currentTimeMillis() - 8 * DAY_MS;
        try (FileWriter out = new FileWriter(parityFile())) {
            out.write(Long.toString(eightDaysAgo));
        }
        WidgetSettings.loadPreferences(prefs());

        // Loading takes the parity date into the field and also writes it into the preference.
        assertEquals(eightDaysAgo, WidgetSettings.firstStartedMs);
        assertEquals(eightDaysAgo, prefs().getLong("firstStartedMs", 0));
        assertEquals(0, WidgetSettings.trialDays);
    }

    @Test
    public void purchaseTakesEffectOnlyWhenBillingAnswersPaid() {
        int id = placeWidget(1);
        ActivityController<WidgetSettings> screen = openSettingsFromWidget(id);

        // Billing answers unpaid at first, so the tap leaves licensed false and shows the toast.
        tap(screen.get(), "purchase");
        assertFalse(WidgetSettings.licensed);
        assertEquals("The purchase was not completed.", ShadowToast.getTextOfLatestToast());

        // From here on, billing answers paid.
        BillingStandIn.setPaidForTest(true);
        tap(screen.get(), "purchase");
        assertTrue(WidgetSettings.licensed);
        assertTrue(prefs().getBoolean("licensed", false));
        // Reloading from the file still gives true, so the purchase was stored, not just set in
        // memory.
        WidgetSettings.loadPreferences(prefs());
        assertTrue(WidgetSettings.licensed);
    }
}
