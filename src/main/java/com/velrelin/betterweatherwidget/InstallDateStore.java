/*
 * Tracks the trial period by keeping the first-start time in two places: WidgetSettings, which is
 * saved to shared preferences, and a hidden file on external storage. The earlier of the two times
 * counts. updateTrialDays seeds the in-memory time when it is zero and writes the file when it
 * can't be read. It then re-reads the file, keeps the minimum, turns it into remaining whole days,
 * and saves preferences. markPurchased sets the license flag, broadcasts justPurchasedAction and
 * saves. All of this state lives in static fields of WidgetSettings and WidgetProvider.
 */
package com.velrelin.betterweatherwidget;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class InstallDateStore {

        /**
         * This path is relative to the external storage root and ends in a separator, so the file
         * name can be appended directly.
         */
        private static final String relativeDataPath = "data" + File.separator + "com.velrelin.betterweatherwidget" + File.separator;

        private static long minLong(long a, long b){
            return a > b ? b : a;
        }

        public static void markPurchased(){
            // The flag is set before savePreferences so that the saved preferences include it.
            WidgetSettings.licensed = true;

            if(WidgetProvider.appContext != null) {
                WidgetProvider.appContext.sendBroadcast(new Intent(WidgetProvider.justPurchasedAction));
            }

            WidgetSettings.prefs = WidgetProvider.appContext.getSharedPreferences("com.velrelin.betterweatherwidget", Context.MODE_PRIVATE);
            WidgetSettings.savePreferences(WidgetSettings.prefs);
        }

        /**
         * WidgetSettings.firstStartedMs is expected to be loaded from preferences already; a value
         * of zero is treated as never stored.
         */
        public static void updateTrialDays(SharedPreferences prefs){
            long storedInstallDate = readInstallTime();

            // If no prefs exist, then this is the first load. Set the install time to now.
            if(WidgetSettings.firstStartedMs == 0) {
                WidgetSettings.firstStartedMs = System.currentTimeMillis();
            }

            if(storedInstallDate == -1){
                // The file is written only when readInstallTime reports -1. An existing file is
                // never overwritten here, so an older time in it survives.
                writeInstallTime(WidgetSettings.firstStartedMs);
            }

            // Reading again means the value actually on disk is used. If the write failed, this
            // stays -1 and only the preference time counts.
            storedInstallDate = readInstallTime();

            // Choose the smallest timestamp between the install time in sharedPrefs and the file on external storage.
            WidgetSettings.firstStartedMs = storedInstallDate == -1 ? WidgetSettings.firstStartedMs : minLong(storedInstallDate, WidgetSettings.firstStartedMs);

            long timeSinceInstallMs = (System.currentTimeMillis() - WidgetSettings.firstStartedMs);
            // Integer division truncates toward zero. For example, 6.9 days elapsed counts as 6,
            // leaving 1 trial day.
            int timeSinceInstallDays = (int)(timeSinceInstallMs / 1000 / 60 / 60 / 24);

            // Trial days are clamped to the range 0 to 7. For example, 10 days elapsed gives -3,
            // which becomes 0. A start time in the future makes the elapsed time negative; -1.5
            // days truncates to -1, gives 8, and is capped to 7.
            int numTrialDays = 7 - timeSinceInstallDays;
            numTrialDays = numTrialDays < 0 ? 0 : numTrialDays;
            WidgetSettings.trialDays = numTrialDays <= 7 ? numTrialDays : 7;

            Log.d("BetterWeatherWidget", "Ms since install: " + timeSinceInstallMs);

            WidgetSettings.savePreferences(prefs);
        }

        // Returns true if successful
        private static boolean writeInstallTime(long ms){

            boolean success = false;

            if (isStorageMounted()) {

                try {
                    String base = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;
                    File storagePath = new File(base + relativeDataPath);
                    storagePath.mkdirs();
                    File file = new File(storagePath, ".parity.dat");
                     BufferedWriter output = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file)));

                output.write(Long.toString(ms));
                output.close();

                success = true;

                } catch (Exception e) {
                    Log.d("BetterWeatherWidget", "Exception: " + e);
                }
            }

            return success;
        }

        /**
         * Returns -1 when storage is unreadable, the file is missing, or the first line is absent
         * or not a number. In each of those cases parseLong or the open throws, and the exception
         * is caught below.
         */
        private static long readInstallTime() {

            long storedInstallDate = -1;

            if(isStorageReadable()){

                try {

                    String base = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;
                    File storagePath = new File(base + relativeDataPath);
                    File file = new File(storagePath, ".parity.dat");
                    BufferedReader input = new BufferedReader(new InputStreamReader(new FileInputStream(file)));

                    storedInstallDate = Long.parseLong(input.readLine());
                    input.close();

                } catch (Exception e) {
                    Log.d("BetterWeatherWidget", "Exception: " + e);
                }

            }

            return storedInstallDate;
        }

        private static boolean isStorageMounted(){
            String externalStorageState = Environment.getExternalStorageState();

            return Environment.MEDIA_MOUNTED.equals(externalStorageState);
        }

        private static boolean isStorageReadable(){
            String externalStorageState = Environment.getExternalStorageState();

            // A read-only mount still counts as readable, unlike isStorageMounted, which requires
            // full mount for writing.
            return                 (Environment.MEDIA_MOUNTED.equals(externalStorageState) ||
                    Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState));
        }

}
