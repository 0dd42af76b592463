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

public class LicenseManager {
	public static final long DEFAULT_START_TIME = 0;		//In milliseconds since epoch
	private static final long NO_VALUE = -1;					//No parity file found
	private static final String PARITY_FILE = ".parity.dat";
	private static final String PARITY_DIR = "data" + File.separator + "com.example.betterweatherwidget" + File.separator;

	/**
	 * Checks for validity of the premium license by determining how many days have passed since install
	 * Firstly if WidgetSettings.firstStarted == DEFAULT_START_TIME then set it to the current system time
	 * Secondly set the parity file to WidgetSettings.firstStarted if it is never set
	 * Then try to set WidgetSettings.firstStarted to the parity files value (use earliest value of the 2)
	 * Then work out how many of the 7 trial days are left
	 * 
	 * @param savedata
	 */
	public static void checkLicense(SharedPreferences savedata)
	{
		long parity = readParityFile();
		//If this is the first time we have started (never run before and never loaded saved data)
		//Set it to the current system time first
		if(WidgetSettings.firstStarted == DEFAULT_START_TIME)
		{
			WidgetSettings.firstStarted = System.currentTimeMillis();
		}
		
		//Set the parity file for the first time
		if(parity == NO_VALUE)
		{
			writeParityFile(WidgetSettings.firstStarted);
		}
		
		//Try to set WidgetSettings.firstStarted to the saved value in the parity file (use the lowest)
		parity = readParityFile();
		if(parity != NO_VALUE)
		{
			WidgetSettings.firstStarted = minLong(parity, WidgetSettings.firstStarted);
		}
		
		// Calculate how many days the app has been running for
		long currentTime = System.currentTimeMillis();
		long timePassed = currentTime - WidgetSettings.firstStarted;
		int daysPassed = (int)(((((timePassed / 1000) / 60) / 60 ) / 24 ));
		int daysLeft = 7 - daysPassed;
		if(daysLeft < 0) daysLeft = 0;
		if(daysLeft > 7) daysLeft = 7;
		WidgetSettings.daysLeft = daysLeft;
		Log.d("BetterWeatherWidget", "Ms since install: " + timePassed);
		WidgetSettings.save(savedata);
	}
	
	public static void setPurchased()
	{
		WidgetSettings.licensed = true;
		Context context = WidgetProvider.staticContext;
		if(context != null)
        {
            Intent updateServiceIntent = new Intent(WidgetProvider.JUST_PURCHASED);
            context.sendBroadcast(updateServiceIntent);
        }
		if(context != null)
		{
			WidgetSettings.savedata = context.getSharedPreferences("com.example.betterweatherwidget", 0);
			WidgetSettings.save(WidgetSettings.savedata);
		}
	}
	
	/**
	 * Write the parity file
	 * @param time The time to write
	 * @return true if file written, false if storage not writable or on exception
	 */
	private static boolean writeParityFile(long time)
	{
		boolean result = false;
		if(isExternalStorageWritable())
		{
			try
			{
				String path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;
				File directory = new File(path + PARITY_DIR);
				directory.mkdirs();
				File file = new File(directory, PARITY_FILE);
				
				BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file)));
				out.write(Long.toString(time));
				out.close();
				result = true;
			}
			catch(Exception e)
			{
				Log.d("BetterWeatherWidget", "Exception: " + e);
			}
		}
		return result;
	}
	
	/**
	 * Reads the timestamp from the parity file
	 * @return milliseconds since epoch of the first start time or NO_VALUE if file not found
	 */
	private static long readParityFile()
	{
		long result = NO_VALUE;
		if(isExternalStorageReadable())
		{
			try
			{
				String path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;
				File directory = new File(path + PARITY_DIR);
				File file = new File(directory, PARITY_FILE);
				
				BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
			    long value = Long.parseLong(in.readLine());
			    in.close();
			    result = value;
			}
			catch(Exception e)
			{
				Log.d("BetterWeatherWidget", "Exception: " + e);
			}
		}
		return result;
	}
	
	private static boolean isExternalStorageWritable()
	{
		boolean result = false;
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
		    result = true;
		}
		return result;
	}
	
	private static boolean isExternalStorageReadable()
	{
		boolean result = false;
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
		{
		    result = true;
		}
		return result;
	}
	
	//Returns the lower value
	private static long minLong(long a, long b)
	{
		if(a > b) return b;
		else return a;
	}
}
