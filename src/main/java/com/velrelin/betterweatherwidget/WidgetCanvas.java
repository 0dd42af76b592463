/*
 * Draws three transparent bitmaps for the widget's corners from static weather fields and
 * WidgetSettings flags. The top-left holds the clock and date, the bottom-left the temperature and
 * its detail lines or trial text, and the bottom-right the city or a status and the battery level.
 * Each builder takes its size in dp, scales it by MULTIPLIER, and draws white text with a faint
 * shadow at fixed baselines measured down from the top or up from the bottom. Before drawing, a
 * value of -500 is treated as missing. The bottom-right builder also counts location attempts in
 * WidgetProvider.locationTries and sends LOCATION_TIMEOUT once.
 */
package com.velrelin.betterweatherwidget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Typeface;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class WidgetCanvas {
	/**
	 * Stored by the constructor, but each builder draws with the context it is passed.
	 */
	Context context;
	
	/**
	 * The values the builders draw, where -500 and "" mean "nothing to show".
	 */
	public static String city = "", alert = "";
	public static double lat = 0.0, lon = 0.0;
	public static int temperature = -500, high = -500, low = -500, windSpeed = -500, humidity = -500;
	public static String conditions = "";
	public static Bitmap background = null;
	
	/**
	 * Staging copies filled by the weather fetch and moved into the fields above by
	 * copyBufferToWidget.
	 */
	public static String BUFFER_city = "", BUFFER_alert = "";
	public static int BUFFER_temperature = -500, BUFFER_high = -500, BUFFER_low = -500, BUFFER_windSpeed = -500, BUFFER_humidity = -500;
	public static double BUFFER_lat = 0.0, BUFFER_lon = 0.0;
	public static String BUFFER_conditions = "";
	
	/**
	 * A 12-hour "h:mm" time with no AM/PM marker, which is drawn separately; both formatters are
	 * shared by all calls.
	 */
	private static final DateFormat df = new SimpleDateFormat("h:mm");
	private static final DateFormat df_long = new SimpleDateFormat("EEEE, MMMM d");
	
	public WidgetCanvas(Context context) {
		this.context = context;
	}
	
	public Bitmap buildUpdate_TopLeft(int columnSpan, int rowSpan, Context context) {
		// Pixels per dp, truncated to an int but at least 1, so a density of 0.75 or 1.5 gives 1.
		// columnSpan and rowSpan are sizes in dp.
		int MULTIPLIER = Math.max(1, (int) GraphicsTools.convertDpToPixel(1, context));
		// createBitmap rejects a width or height of zero or less, so each span is clamped to at
		// least 1.
		if (rowSpan < 1) {
			rowSpan = 1;
		}
		if (columnSpan < 1) {
			columnSpan = 1;
		}
		
    	// ARGB_4444 keeps an alpha channel, so everything but the text stays transparent.
    	Bitmap updateBitmap = Bitmap.createBitmap(columnSpan * MULTIPLIER, rowSpan * MULTIPLIER, Bitmap.Config.ARGB_4444);
    	Canvas canvas = new Canvas(updateBitmap);
    	Paint paint = new Paint();
     	paint.setAntiAlias(true);
		paint.setSubpixelText(true);
    	Date date = new Date();
    	Calendar cal = Calendar.getInstance();
        String currentTime = df.format(date);
        String currentDate = df_long.format(date);
        
        Typeface clockTF = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Light.ttf");
        Typeface regTF = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular-Custom.ttf");
        int amPm = cal.get(Calendar.AM_PM);
        
    	// The line spacing is 21 dp, for example 42 px when MULTIPLIER is 2.
    	int STEPSIZE = 21 * MULTIPLIER;
    	paint.setStyle(Style.FILL);
    	paint.setColor(Color.WHITE);
    	paint.setShadowLayer(MULTIPLIER * 5, 0, 0, Color.argb(60, 0, 0, 0));
    	
    	if (WidgetSettings.showClock) {
    		paint.setTypeface(clockTF);
    		paint.setTextSize(50 * MULTIPLIER);
	    	canvas.drawText(currentTime, 13 * MULTIPLIER, 53 * MULTIPLIER, paint);
	    	if (WidgetSettings.showAmPm) {
	    		// The clock is measured before the text size drops to 20, so the width is that of
	    		// the 50-size clock text.
	    		float clockWidth = paint.measureText(currentTime);
	    		paint.setTextSize(20 * MULTIPLIER);
	    		String amPmString = "";
	    		if (amPm == Calendar.AM) {
	    			amPmString = "AM";
	    		} else if (amPm == Calendar.PM) {
	    			amPmString = "PM";
	    		}
	    		// AM/PM starts 6 dp after the clock's right edge, on the same baseline.
	    		canvas.drawText(amPmString, (13 * MULTIPLIER) + clockWidth + (6 * MULTIPLIER), 53 * MULTIPLIER, paint);
	    	}
    	}
    	if (WidgetSettings.showDate) {
    		// The baseline is 21 + 2 = 23 dp on its own, or 21 + 54 = 75 dp when the date sits
    		// below the clock.
    		int yPos = STEPSIZE + (2 * MULTIPLIER);
    		if (WidgetSettings.showClock) {
    			yPos = STEPSIZE + (54 * MULTIPLIER);
    		}
	    	paint.setTextSize(14 * MULTIPLIER);
	    	paint.setTypeface(regTF);
	    	canvas.drawText(currentDate, 13 * MULTIPLIER, yPos, paint);
    	}
		return updateBitmap;
	}
	
	public Bitmap buildUpdate_BottomLeft(int columnSpan, int rowSpan, Context context) {
		int MULTIPLIER = Math.max(1, (int) GraphicsTools.convertDpToPixel(1, context));
		if (columnSpan < 1) {
			columnSpan = 1;
		}
		if (rowSpan < 1) {
			rowSpan = 1;
		}
		
    	Bitmap updateBitmap = Bitmap.createBitmap(columnSpan * MULTIPLIER, rowSpan * MULTIPLIER, Bitmap.Config.ARGB_4444);
    	Canvas canvas = new Canvas(updateBitmap);
     	Paint paint = new Paint();
     	paint.setAntiAlias(true);
		paint.setSubpixelText(true);
        
        Typeface clockTF = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Light.ttf");
        Typeface regTF = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular-Custom.ttf");
        
    	int STEPSIZE = 21 * MULTIPLIER;
    	paint.setStyle(Style.FILL);
    	paint.setColor(Color.WHITE);
    	paint.setTextAlign(Align.LEFT);
    	paint.setShadowLayer(MULTIPLIER * 5, 0, 0, Color.argb(60, 0, 0, 0));
    	
    	// Once an unlicensed trial has no days left, four fixed lines replace all weather content.
    	if (!WidgetSettings.licensed && WidgetSettings.daysLeft <= 0) {
    		paint.setTextSize(14 * MULTIPLIER);
	    	paint.setTypeface(regTF);
        	canvas.drawText("Thanks for trying Better Weather", 13 * MULTIPLIER, (rowSpan * MULTIPLIER) - (13 * MULTIPLIER) - (STEPSIZE * 3) - (10 * MULTIPLIER), paint);
        	canvas.drawText("Widget, your trial has now expired.", 13 * MULTIPLIER, (rowSpan * MULTIPLIER) - (13 * MULTIPLIER) - (STEPSIZE * 2) - (10 * MULTIPLIER), paint);
        	canvas.drawText("Tap the menu icon to purchase it", 13 * MULTIPLIER, (rowSpan * MULTIPLIER) - (13 * MULTIPLIER) - (STEPSIZE) , paint);
        	canvas.drawText("and support the dev!", 13 * MULTIPLIER, (rowSpan * MULTIPLIER) - (13 * MULTIPLIER), paint);
    	} else {
    		// Weather is drawn only when a temperature is present and the settings hold a city;
    		// with network location and an empty settings city, this corner stays blank.
    		if (temperature != -500 && !WidgetSettings.city.equals("")) {
		    	paint.setTypeface(clockTF);
		    	paint.setStyle(Style.FILL);
		    	paint.setColor(Color.WHITE);
		    	paint.setTextSize(40 * MULTIPLIER);
		    	
		    	// tempStep counts the lines stacked below the conditions, and highLowStep counts
		    	// those below the high/low or alert line. With both extra lines, a 110 dp height
		    	// and MULTIPLIER 1, the baselines are 34 (temperature), 55 (conditions), 76
		    	// (high/low) and 97 (wind).
		    	int tempStep = 0, highLowStep = 0;
		    	if ((WidgetSettings.showHighLow && high != -500 && low != -500 && WidgetSettings.weatherSource == 0) || (WidgetSettings.weatherSource == 1 && alert != "" && alert.length() > 1)) {
		    		// make room for the high/low or alert line
		    		tempStep++;
		    	}
		    	if (WidgetSettings.showWind && windSpeed != -500 && humidity != -500) {
		    		tempStep++;
		    		highLowStep++;
		    	}
		    	canvas.drawText(String.valueOf(temperature) + "\u00ba", 13 * MULTIPLIER, (rowSpan * MULTIPLIER) - (34 * MULTIPLIER) - (tempStep * STEPSIZE), paint);
		    	
		    	// The length check guarantees the one character that substring(0, 1) needs; the
		    	// high/low, alert and wind lines are drawn only inside this block.
		    	if (conditions.length() > 0 && conditions != "") {
			    	paint.setTextSize(14 * MULTIPLIER);
			    	paint.setTypeface(regTF);
			    	String conditionsCapitalized = conditions.substring(0, 1).toUpperCase() + conditions.substring(1).toLowerCase();
			    	// Text longer than 27 characters is cut to its first 24, trimmed, plus "...",
			    	// so it never exceeds 27.
			    	if (conditionsCapitalized.length() > 27) {
			    		conditionsCapitalized = conditionsCapitalized.substring(0, 24).trim() + "...";
			    	}
	            	canvas.drawText(conditionsCapitalized, 13 * MULTIPLIER, (rowSpan * MULTIPLIER) - (13 * MULTIPLIER) - (tempStep * STEPSIZE), paint);
	            	if (WidgetSettings.showHighLow && high != -500 && low != -500 && WidgetSettings.weatherSource == 0) {
	            		canvas.drawText("High: " + high + "\u00ba" + " / Low: " + low + "\u00ba", 13 * MULTIPLIER, (rowSpan * MULTIPLIER) - (13 * MULTIPLIER) - (highLowStep * STEPSIZE), paint);
	            	} else if (WidgetSettings.weatherSource == 1 && alert != "" && alert.length() > 1) {
	            		String alertText = alert.substring(0, 1).toUpperCase() + alert.substring(1).toLowerCase();
	            		if (alertText.length() > 27) {
	            			alertText = alertText.substring(0, 24).trim() + "...";
	            		}
	            		canvas.drawText("\u168F " + alertText, 13 * MULTIPLIER, (rowSpan * MULTIPLIER) - (13 * MULTIPLIER) - (highLowStep * STEPSIZE), paint);
	            	}
	            	
	            	// The unit label matches the conversion chosen in WeatherServiceAsync from the
	            	// same metric flag.
	            	String windUnits = "km/h";
	            	if (!WidgetSettings.metric) {
	            		windUnits = "mph";
	            	}	
	            	if (WidgetSettings.showWind && windSpeed != -500 && humidity != -500) {
	            		canvas.drawText("Wind: " + windSpeed + windUnits + " / Humidity: " + humidity + "%", 13 * MULTIPLIER, (rowSpan * MULTIPLIER) - (13 * MULTIPLIER), paint);
	            	}
		    	}
	    	}
    	}
    	
		return updateBitmap;
	}
	
	/**
	 * Text here is right-aligned, so x is the right edge, 13 dp in from the bitmap's width.
	 */
	public Bitmap buildUpdate_BottomRight(int columnSpan, int rowSpan, Context context) {
		int MULTIPLIER = Math.max(1, (int) GraphicsTools.convertDpToPixel(1, context));
		if (columnSpan < 1) {
			columnSpan = 1;
		}
		if (rowSpan < 1) {
			rowSpan = 1;
		}
		
    	Bitmap updateBitmap = Bitmap.createBitmap(columnSpan * MULTIPLIER, rowSpan * MULTIPLIER, Bitmap.Config.ARGB_4444);
    	Canvas canvas = new Canvas(updateBitmap);
     	Paint paint = new Paint();
     	paint.setAntiAlias(true);
		paint.setSubpixelText(true);
        
        Typeface clockTF = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Light.ttf");
        Typeface regTF = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular-Custom.ttf");
    	
    	int STEPSIZE = 21 * MULTIPLIER;
    	paint.setStyle(Style.FILL);
    	paint.setColor(Color.WHITE);
    	paint.setShadowLayer(MULTIPLIER * 5, 0, 0, Color.argb(60, 0, 0, 0));
    	
    	paint.setTypeface(regTF);
	    paint.setTextAlign(Align.RIGHT);
    	paint.setTextSize(14 * MULTIPLIER);
    	// The try counter only runs while network location is on and no city is known yet.
    	if (!WidgetSettings.useNetLocation || !WidgetSettings.city.equals("")) {
    		WidgetProvider.locationTries = 0;
    	}
		// With network location on, each draw adds one try and shows "Getting location...". When
		// the count is 5, that draw bumps it to 6 and broadcasts LOCATION_TIMEOUT, so the intent
		// goes out once until the counter is reset, and from the fifth try on "No connection" is
		// shown.
		if (WidgetSettings.city.equals("") && !city.equals("No connection or invalid location")) {
    		String text = "Tap the menu icon to pick a city";
	    	if (WidgetSettings.useNetLocation && WidgetProvider.locationTries < 5) {
	    		text = "Getting location...";
	    		WidgetProvider.locationTries++;
	    	} else if (WidgetProvider.locationTries >= 5) {
	    		if (WidgetProvider.locationTries == 5) {
	    			WidgetProvider.locationTries++;
					Intent intent = new Intent(WidgetProvider.LOCATION_TIMEOUT);
					context.sendBroadcast(intent);
				}
	    		text = "No connection";
	    	}
    		canvas.drawText(text, (columnSpan * MULTIPLIER) - (13 * MULTIPLIER), (rowSpan * MULTIPLIER) - (13 * MULTIPLIER), paint);
    	} else {
    		// The displayed city may also hold a status, such as "Updating..." or the
    		// no-connection message.
    		canvas.drawText(city, (columnSpan * MULTIPLIER) - (13 * MULTIPLIER), (rowSpan * MULTIPLIER) - (13 * MULTIPLIER), paint);
    	}
    	
    	if (WidgetSettings.showBatteryPercentage) {
    		paint.setTextSize(14 * MULTIPLIER);
 	    	paint.setTypeface(regTF);
 	    	// The level is truncated to a whole percent.
 	    	int battLevel = (int) WidgetProvider.getBatteryLevel(context);
    		// The battery takes the bottom line when the displayed city is still "" but a city is
    		// set; otherwise it sits one line (34 dp) higher, above the city.
    		if (city == "" && !WidgetSettings.city.equals("")) {
    	    	canvas.drawText("Battery: " + battLevel + "%", (columnSpan * MULTIPLIER) - (13 * MULTIPLIER), (rowSpan * MULTIPLIER) - (13 * MULTIPLIER), paint);
    		} else {
    	    	canvas.drawText("Battery: " + battLevel + "%", (columnSpan * MULTIPLIER) - (13 * MULTIPLIER), (rowSpan * MULTIPLIER) - (34 * MULTIPLIER), paint);
    		}
    	}
    	
		return updateBitmap;
	}
}
