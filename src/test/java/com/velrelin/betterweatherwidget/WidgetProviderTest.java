/*
 * Tests the provider's alarms and redraws, with a shadow that records drawn text. Placing a widget
 * schedules two alarms and draws the ask-for-a-city status. A low-density screen keeps the status
 * bitmap at one pixel per dp, disabling cancels both alarms, and a refresh redraws every widget
 * and then runs a timed chain of redraws.
 */
package com.velrelin.betterweatherwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

@Config(shadows = TextRecordingCanvas.class)
public class WidgetProviderTest extends WidgetTestBase {

    private static final String PICK_A_CITY = "Tap the menu icon to pick a city";

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void placingTheWidgetSchedulesBothAlarmsAndAsksForACity() {
        int id = placeWidget(7);

        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms().getScheduledAlarms();
        // Exactly two alarms: an RTC one repeating every 60,000 ms and an RTC_WAKEUP one repeating
        // at the weather interval; the type tells them apart.
        assertEquals(2, scheduled.size());
        for (ShadowAlarmManager.ScheduledAlarm alarm : scheduled) {
            if (alarm.type == AlarmManager.RTC) {
                assertEquals(60000, alarm.interval);
            } else {
                assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
                assertEquals(WidgetSettings.weatherIntervalMs, alarm.interval);
            }
        }
        assertNotNull(shadowOf(appWidgetManager).getViewFor(id).findViewById(R.id.canvasView_BottomRight));
        assertTrue(TextRecordingCanvas.drawn.contains(PICK_A_CITY));
    }

    @Test
    @Config(qualifiers = "ldpi")
    public void aLowDensityScreenGetsTheWidgetDrawnAtOnePixelPerDp() {
        int id = placeWidget(7);

        ImageView status = shadowOf(appWidgetManager).getViewFor(id).findViewById(R.id.canvasView_BottomRight);
        // At ldpi, density 0.75, the status bitmap is still 246 px wide, the width the test name
        // ties to one pixel per dp.
        assertEquals(246, ((BitmapDrawable) status.getDrawable()).getBitmap().getWidth());
        assertTrue(TextRecordingCanvas.drawn.contains(PICK_A_CITY));
    }

    @Test
    public void disablingTheWidgetCancelsBothAlarms() {
        placeWidget(7);
        // Calls onReceive directly with the disabled action, which the system sends when the last
        // widget is removed.
        new WidgetProvider().onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));

        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void aRefreshRedrawsEveryWidgetThenTenTimesSixSecondsApart() {
        // Starts in the updating state; by the end of the chain updating is false again.
        WeatherUpdateTask.setUpdatingState();
        bindWidget(1);
        bindWidget(2);

        broadcast(WidgetProvider.refreshAction);
        // Both widgets at once, then the first redraw of the chain
        assertEquals(4, Collections.frequency(TextRecordingCanvas.drawn, PICK_A_CITY));

        // At 5,999 ms the count is still 4; one more millisecond reaches 6 s, and the next chain
        // redraw draws both widgets, taking the count from 4 to 6.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5999));
        assertEquals(4, Collections.frequency(TextRecordingCanvas.drawn, PICK_A_CITY));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(6, Collections.frequency(TextRecordingCanvas.drawn, PICK_A_CITY));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        // The refresh itself draws 2, then ten chain redraws at 0, 6, ... 54 s draw 2 each: 2 + 20
        // = 22.
        assertEquals(2 + 10 * 2, Collections.frequency(TextRecordingCanvas.drawn, PICK_A_CITY));
        assertFalse(WidgetProvider.updating);
    }
}
