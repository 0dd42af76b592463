package com.velrelin.betterweatherwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

@Config(shadows = TextRecordingCanvas.class)
public class WidgetProviderTest extends WidgetTestBase {

    private String textOf(int widgetId, int viewId) {
        ImageView view = shadowOf(appWidgetManager).getViewFor(widgetId).findViewById(viewId);
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        return shadowOf(bitmap).getDescription();
    }

    @Test
    public void placingTheWidgetSchedulesBothAlarmsAndAsksForACity() {
        int id = placeWidget(7);

        List<ShadowAlarmManager.ScheduledAlarm> alarms =
                shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
        assertEquals(2, alarms.size());
        System.out.println(TextRecordingCanvas.drawn + " photo=" + WidgetBitmapRenderer.cachedBitmap + " status=" + WidgetBitmapRenderer.statusMessage);
        assertTrue(TextRecordingCanvas.drawn.contains("Tap the menu icon to pick a city"));
    }
}
