package com.velrelin.betterweatherwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The background photo jobs, with real pixels: each stand-in photo is one solid colour. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoTest extends WidgetTestBase {

    private static void assertColour(int expected, Bitmap photo) {
        int actual = photo.getPixel(photo.getWidth() / 2, photo.getHeight() / 2);
        for (int shift = 0; shift <= 16; shift += 8) {
            assertEquals(String.format("#%06X", actual & 0xFFFFFF), (expected >> shift) & 0xFF, (actual >> shift) & 0xFF, 6);
        }
    }

    private ImageView viewOf(int widgetId, int viewId) {
        return shadowOf(appWidgetManager).getViewFor(widgetId).findViewById(viewId);
    }

    private int resourceOf(int widgetId, int viewId) {
        return shadowOf(viewOf(widgetId, viewId).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void eachPhotoSourceShowsItsPhotoUnderTheMasks() {
        // Source, custom search term, colour of the one photo that matches
        Object[][] sources = {
                {0, "", 0xcc3333}, {1, "", 0x33aa33}, {2, "", 0xcc3333}, {3, "", 0x2299aa},
                {4, "", 0x8833cc}, {5, "tulips", 0xdddd22}};
        for (Object[] source : sources) {
            // As after six redraws, when a new photo may be asked for
            WidgetProvider.fetchCooldown = 0;
            setSettings("bgSource", source[0], "bgSourceCustom", source[1]);
            fetchWeather(1);
            assertColour((Integer) source[2], WidgetBitmapRenderer.cachedBitmap);
            assertColour((Integer) source[2], ((BitmapDrawable) viewOf(1, R.id.photoBg).getDrawable()).getBitmap());
            assertEquals(R.drawable.darkening_rect, resourceOf(1, R.id.overlayMask));
        }

        // Photos of the set city, under the lighter masks of the brighter widget
        WidgetProvider.fetchCooldown = 0;
        setSettings("bgSource", 0, "city", "London", "country", "GB", "brighterWidget", true);
        fetchWeather(1);
        assertColour(0x3366cc, WidgetBitmapRenderer.cachedBitmap);
        assertEquals(R.drawable.darkening_rect_light, resourceOf(1, R.id.overlayMask));
        assertEquals(R.drawable.gradient_top_light, resourceOf(1, R.id.gradientMaskTop));
        assertEquals(R.drawable.gradient_bottom_light, resourceOf(1, R.id.gradientMaskBottom));
    }

    @Test
    public void highResolutionTakesTheLargestSizeThatFitsTheScreensMemory() {
        // Mountain valley is 2400 x 1600. A 320 x 470 screen allows 595,584 bytes: 240 x 160
        setSettings("bgSource", 1, "highResImages", true);
        fetchWeather(1);
        assertEquals(240, WidgetBitmapRenderer.cachedBitmap.getWidth());
        assertEquals(160, WidgetBitmapRenderer.cachedBitmap.getHeight());
        assertColour(0x33aa33, WidgetBitmapRenderer.cachedBitmap);

        // A 1080 x 1920 screen allows 8,211,456 bytes, but no side may pass 1600: 1600 x 1066
        RuntimeEnvironment.setQualifiers("w540dp-h960dp-xhdpi");
        WidgetProvider.fetchCooldown = 0;
        fetchWeather(1);
        assertEquals(1600, WidgetBitmapRenderer.cachedBitmap.getWidth());
        assertEquals(1066, WidgetBitmapRenderer.cachedBitmap.getHeight());
    }

    @Test
    public void photosOnWifiOnlyWaitForWifi() {
        setSettings("city", "London", "country", "GB", "photosOnWifiOnly", true);
        setWifi(false);
        fetchWeather(1);
        assertEquals("London", WidgetBitmapRenderer.statusMessage);
        assertEquals(12, WidgetBitmapRenderer.temperature);
        assertNull(WidgetBitmapRenderer.cachedBitmap);

        // Once the photo countdown has run out, a fetch on Wi-Fi brings the photo
        setWifi(true);
        for (int redraws = 0; redraws < 20 && WidgetProvider.delayCounter > 0; redraws++) {
            broadcast(WidgetProvider.refreshAction);
        }
        broadcast(WidgetProvider.weatherUpdateAction);
        assertColour(0x3366cc, WidgetBitmapRenderer.cachedBitmap);
    }

    @Test
    public void aSearchWithNoResultsLeavesNoPhotoAndTheNotFoundIcon() {
        setSettings("city", "London", "country", "GB", "bgSource", 5, "bgSourceCustom", "zebra");
        fetchWeather(1);
        // The error state cleared the weather along with the photo
        assertNull(WidgetBitmapRenderer.cachedBitmap);
        assertEquals(-500, WidgetBitmapRenderer.temperature);

        // The next fetch, while the photo countdown runs, publishes the weather with no photo
        broadcast(WidgetProvider.weatherUpdateAction);
        assertEquals(12, WidgetBitmapRenderer.temperature);
        assertNull(WidgetBitmapRenderer.cachedBitmap);
        broadcast(WidgetProvider.refreshAction);
        assertEquals(R.drawable.not_found, resourceOf(1, R.id.widgetIcon));
    }
}
