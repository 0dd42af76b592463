package com.velrelin.betterweatherwidget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import billing.BillingStandIn;

/**
 * Puts the widget's shared static state back to how a fresh process starts, gives the device
 * state that the code reads, and does the host's part: binding, placing and broadcasting.
 */
@RunWith(WidgetTestRunner.class)
public abstract class WidgetTestBase {

    protected Application context;
    protected AppWidgetManager appWidgetManager;

    @Before
    public void setUpWidgetState() {
        context = RuntimeEnvironment.getApplication();
        appWidgetManager = AppWidgetManager.getInstance(context);
        // Background work runs as soon as a task starts; its onPostExecute waits for the looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        BillingStandIn.setPaidForTest(false);

        WidgetProvider.appContext = null;
        WidgetProvider.locationUpdater = null;
        WidgetProvider.refreshCooldown = 0;
        WidgetProvider.backoffCounter = 0;
        WidgetProvider.needsReset = false;
        WidgetProvider.connected = false;
        WidgetProvider.refreshRequested = false;
        WidgetProvider.pendingRetries = 0;
        WidgetProvider.fetchCooldown = 0;
        WidgetProvider.delayCounter = 0;
        WidgetProvider.updating = false;
        WidgetProvider.updateAttempts = 0;

        WeatherUpdateTask.setErrorState();
        WidgetBitmapRenderer.statusMessage = "";
        WidgetBitmapRenderer.cityName = "";
        WidgetSettings.latitude = -500;
        WidgetSettings.longitude = -500;
        TextRecordingCanvas.drawn.clear();

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        WidgetSettings.loadPreferences(prefs());
        setWifi(true);
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra(BatteryManager.EXTRA_LEVEL, 40);
        battery.putExtra(BatteryManager.EXTRA_SCALE, 50);
        context.sendStickyBroadcast(battery);
    }

    protected SharedPreferences prefs() {
        return context.getSharedPreferences("com.velrelin.betterweatherwidget", Context.MODE_PRIVATE);
    }

    protected void setWifi(boolean connected) {
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
    }

    /** Stores settings as the settings screen does (key, value, ...), then loads them. */
    protected void setSettings(Object... keysAndValues) {
        SharedPreferences.Editor editor = prefs().edit();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            if (keysAndValues[i + 1] instanceof Boolean) {
                editor.putBoolean((String) keysAndValues[i], (Boolean) keysAndValues[i + 1]);
            } else {
                editor.putString((String) keysAndValues[i], "" + keysAndValues[i + 1]);
            }
        }
        editor.commit();
        WidgetSettings.loadPreferences(prefs());
    }

    /** Binds an id to WidgetProvider without telling it, as a home screen does before placing. */
    protected int bindWidget(int id) {
        shadowOf(appWidgetManager).bindAppWidgetId(id, new ComponentName(context, WidgetProvider.class));
        return id;
    }

    /** Binds an id to WidgetProvider, then sends what the host sends on placing: ENABLED and UPDATE. */
    protected int placeWidget(int id) {
        bindWidget(id);
        WidgetProvider provider = new WidgetProvider();
        provider.onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
        provider.onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
        idle();
        return id;
    }

    /** What leaving the settings screen does after a change of place: then the weather alarm fires. */
    protected void fetchWeather(int widgetId) {
        WeatherUpdateTask.setUpdatingState();
        bindWidget(widgetId);
        broadcast(WidgetProvider.weatherUpdateAction);
    }

    protected void broadcast(String action) {
        context.sendBroadcast(new Intent(action));
        idle();
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the widget's menu button and starts the settings screen that its PendingIntent opens. */
    protected ActivityController<WidgetSettings> openSettingsFromWidget(int widgetId) {
        shadowOf(appWidgetManager).getViewFor(widgetId).findViewById(R.id.menuButton).performClick();
        Intent started = shadowOf(context).getNextStartedActivity();
        assertEquals(WidgetSettings.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(WidgetSettings.class, started).setup();
    }

    /** Taps a settings entry. */
    protected Preference tap(WidgetSettings screen, String key) {
        Preference preference = screen.findPreference(key);
        PreferenceScreen root = screen.getPreferenceScreen();
        for (int position = 0; position < root.getRootAdapter().getCount(); position++) {
            if (root.getRootAdapter().getItem(position) == preference) {
                root.onItemClick(null, null, position, 0);
            }
        }
        return preference;
    }

    /** Enters a value into a settings entry as a user would: tap it, then answer its dialog. */
    protected void enter(WidgetSettings screen, String key, String value) {
        Preference preference = tap(screen, key);
        if (preference instanceof EditTextPreference) {
            ((EditTextPreference) preference).getEditText().setText(value);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        } else if (preference instanceof ListPreference) {
            int index = ((ListPreference) preference).findIndexOfValue(value);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            dialog.getListView().performItemClick(null, index, 0);
            // The list closes its dialog through the window, which has none here
            dialog.dismiss();
        }
        idle();
    }
}