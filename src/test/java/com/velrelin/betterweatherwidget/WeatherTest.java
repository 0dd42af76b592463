/*
 * Checks the weather path end to end: each test sets the settings, starts a fetch, then reads the
 * values WidgetBitmapRenderer kept and the strings TextRecordingCanvas recorded as drawn. The
 * shadow named in @Config is what fills TextRecordingCanvas.drawn, so the text assertions need it.
 * Temperatures and speeds are checked as whole numbers, and -500 marks a value the widget has not
 * got.
 */
package com.velrelin.betterweatherwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ImageView;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

/** The weather jobs, each started by the widget's own weather alarm broadcast. */
@Config(shadows = TextRecordingCanvas.class)
public class WeatherTest extends WidgetTestBase {

    /**
     * Reads back the drawable resource the widget icon was created from, through Robolectric's
     * shadows, so a test can compare it with an R.drawable id.
     */
    private int iconOf(int widgetId) {
        ImageView icon = shadowOf(appWidgetManager).getViewFor(widgetId).findViewById(R.id.widgetIcon);
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void cityFromOpenWeatherMapIsShownInCelsiusAndKph() {
        setSettings("city", "London", "country", "GB", "weatherSource", 0);
        fetchWeather(1);

        // 285.65 K is 12.5 C; high 14.5, low 9.5; 5.5 m/s is 19.8 km/h
        assertEquals("London", WidgetBitmapRenderer.statusMessage);
        // 12.5 C shows as 12, so the whole number here drops the fraction instead of rounding half
        // up; the high and low below go the same way.
        assertEquals(12, WidgetBitmapRenderer.temperature);
        assertEquals("overcast", WidgetBitmapRenderer.conditions);
        assertTrue(TextRecordingCanvas.drawn.contains("12º Overcast"));
        assertTrue(TextRecordingCanvas.drawn.contains("High: 14º / Low: 9º"));
        // 19.8 km/h also shows as 19.
        assertTrue(TextRecordingCanvas.drawn.contains("Wind: 19km/h / Humidity: 81%"));
        assertTrue(TextRecordingCanvas.drawn.contains("H: 16º / L: 8º (Light drizzle)"));
        assertTrue(TextRecordingCanvas.drawn.contains("London"));
    }

    @Test
    public void cityFromYahooIsShownInTheUnitsAsked() {
        // weatherSource 1 selects Yahoo instead of OpenWeatherMap.
        setSettings("city", "London", "country", "GB", "weatherSource", 1);
        fetchWeather(1);

        assertEquals("London", WidgetBitmapRenderer.statusMessage);
        assertEquals(13, WidgetBitmapRenderer.temperature);
        assertEquals(20, WidgetBitmapRenderer.windSpeed);
        assertEquals(81, WidgetBitmapRenderer.humidity);
        assertEquals(17, WidgetBitmapRenderer.tomorrowHighTemperature);
        assertEquals("light drizzle", WidgetBitmapRenderer.tomorrowConditions);
    }

    private Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void currentLocationGivesTheWeatherAndTheCityThere() {
        ShadowLocationManager locations = shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
        setSettings("useCurrentLocation", true);

        // Location off on the device
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // With the network provider off, the fetch shows a toast instead of waiting for a fix.
        fetchWeather(1);
        assertEquals("Network location is not enabled on your device.", ShadowToast.getTextOfLatestToast());

        // No fix: five redraws say so, then the widget gives up and says why
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        TextRecordingCanvas.drawn.clear();
        fetchWeather(1);
        // One fetch plus four refreshes makes five redraws, each drawing "Getting location..."
        // once, which the frequency of 5 checks; by then the widget draws "No connection" and has
        // sent exactly one locationTimeoutAction.
        for (int i = 0; i < 4; i++) {
            broadcast(WidgetProvider.refreshAction);
        }
        assertEquals(5, Collections.frequency(TextRecordingCanvas.drawn, "Getting location..."));
        assertTrue(TextRecordingCanvas.drawn.contains("No connection"));
        assertEquals(1, shadowOf(context).getBroadcastIntents().stream()
                .filter(intent -> WidgetProvider.locationTimeoutAction.equals(intent.getAction())).count());

        // A later fix near Paris fetches the weather there; the next weather alarm shows it, and
        // Paris becomes the city
        locations.simulateLocation(fix(48.9, 2.4));
        // Runs the work queued by the simulated fix, which fetches Paris only into the pending
        // fields; the current ones change on the weather alarm below.
        idle();
        assertEquals("Paris", WidgetBitmapRenderer.cityName);
        assertEquals(18, WidgetBitmapRenderer.pendingTemperature);
        broadcast(WidgetProvider.weatherUpdateAction);
        assertEquals("Paris", WidgetSettings.city);
        assertEquals("Paris", WidgetBitmapRenderer.statusMessage);
        assertEquals(18, WidgetBitmapRenderer.temperature);
    }

    @Test
    public void anUnknownCityShowsNoConnectionAndIsRetried() {
        setSettings("city", "Atlantis", "country", "XX");
        fetchWeather(1);

        assertEquals("No connection or invalid location", WidgetBitmapRenderer.statusMessage);
        // -500 means no temperature: the failed lookup left nothing to show.
        assertEquals(-500, WidgetBitmapRenderer.temperature);
        // The redraw shows the no_connection icon and starts a retry, which refreshCooldown paces
        assertEquals(0, WidgetProvider.refreshCooldown);
        broadcast(WidgetProvider.refreshAction);
        assertEquals(R.drawable.no_connection, iconOf(1));
        assertTrue(WidgetProvider.refreshCooldown > 0);
    }

    @Test
    public void windAndTemperatureFollowTheChosenUnits() {
        // Yahoo answers u=c in km/h: 20 km/h is 12.4 mph
        setSettings("city", "London", "country", "GB", "weatherSource", 1, "temperatureUnit", "C", "speedUnit", "MPH");
        fetchWeather(1);
        // 12.4 mph shows as 12.
        assertEquals(12, WidgetBitmapRenderer.windSpeed);
        assertEquals(13, WidgetBitmapRenderer.temperature);

        // Yahoo answers u=f in mph: 12 mph is 19.3 km/h; 54.5 F rounds to 55
        setSettings("temperatureUnit", "F", "speedUnit", "KPH");
        fetchWeather(1);
        // 19.3 km/h shows as 19.
        assertEquals(19, WidgetBitmapRenderer.windSpeed);
        assertEquals(55, WidgetBitmapRenderer.temperature);

        // OpenWeatherMap's Kelvin in Fahrenheit: 285.65 K is 54.5 F, high 58.1, tomorrow's low 47.3
        setSettings("weatherSource", 0);
        fetchWeather(1);
        // Unlike Yahoo's 54.5 F, which shows as 55, OpenWeatherMap's 54.5 F shows as 54, the same
        // cut as 12.5 C to 12; 58.1 gives 58 and 47.3 gives 47.
        assertEquals(54, WidgetBitmapRenderer.temperature);
        assertEquals(58, WidgetBitmapRenderer.highTemperature);
        assertEquals(47, WidgetBitmapRenderer.tomorrowLowTemperature);
    }

    @Test
    public void aForecastThatFailsToParseLeavesTheCurrentConditions() {
        // Reykjavik is the case whose forecast does not parse, while its current weather does.
        setSettings("city", "Reykjavik", "country", "IS");
        fetchWeather(1);

        assertEquals("Reykjavik", WidgetBitmapRenderer.statusMessage);
        assertEquals("light snow", WidgetBitmapRenderer.conditions);
        assertEquals(1, WidgetBitmapRenderer.highTemperature);
        // -500 here shows that no forecast was kept, and the forecast heading is then not drawn at
        // all.
        assertEquals(-500, WidgetBitmapRenderer.tomorrowHighTemperature);
        assertFalse(TextRecordingCanvas.drawn.contains("Tomorrow's Forecast:"));
    }

    @Test
    public void whileThePhotoCountdownRunsAFetchPublishesAtOnceWithoutAPhoto() {
        setSettings("city", "London", "country", "GB");
        fetchWeather(1);
        Bitmap photo = WidgetBitmapRenderer.cachedBitmap;
        assertNotNull(photo);
        // A positive delayCounter means the photo countdown is running after this first photo.
        assertTrue(WidgetProvider.delayCounter > 0);

        // Zeroed, as in the photo tests, so this second fetch goes ahead right after the first.
        WidgetProvider.fetchCooldown = 0;
        setSettings("city", "Paris", "country", "FR");
        fetchWeather(1);
        assertEquals("Paris", WidgetBitmapRenderer.statusMessage);
        assertEquals(18, WidgetBitmapRenderer.temperature);
        // assertSame: the very same Bitmap object is kept, not a new photo.
        assertSame(photo, WidgetBitmapRenderer.cachedBitmap);
        // The photo request is left for when the countdown has run out
        assertTrue(WidgetProvider.refreshRequested);
    }
}
