/*
 * Draws three transparent bitmaps for a widget: a clock and date, current weather and forecast,
 * and a right-aligned status line with optional battery level. Each method takes a size in dp,
 * scales it and every offset by a whole pixels-per-dp factor, and paints white shadowed text with
 * fonts loaded from assets. Weather values come from the public static fields, where -500 and the
 * empty string mean no data. The status method also reads and advances
 * WidgetProvider.pendingRetries on each call, so how often it is called changes what it shows.
 */
package com.velrelin.betterweatherwidget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Renders the clock, weather and status bitmaps for the widget.
 */
public class WidgetBitmapRenderer {
	
	public static String statusMessage = "";
	public static double latitude = 0, longitude = 0;
	/**
	 * -500 is the no-data marker; the weather bitmap skips any line whose values still hold it.
	 */
	public static int temperature = -500, highTemperature = -500,
			lowTemperature = -500;
	public static String conditions = "";
	public static int windSpeed = -500, humidity = -500;
	public static String secondaryConditions = "";
	public static int tomorrowHighTemperature = -500,
			tomorrowLowTemperature = -500;
	public static String tomorrowConditions = "";
	public static Bitmap cachedBitmap = null;
	public static String cityName = "";
	public static double pendingLatitude = 0, pendingLongitude = 0;
	public static int pendingTemperature = -500, pendingHighTemperature = -500,
			pendingLowTemperature = -500;
	public static String pendingConditions = "";
	public static int pendingWindSpeed = -500, pendingHumidity = -500;
	public static String pendingSecondaryConditions = "";
	public static int pendingTomorrowHighTemperature = -500,
			pendingTomorrowLowTemperature = -500;
	public static String pendingTomorrowConditions = "";
	public static int cloudCover = -500;
	public static int pressure = -500;
	public static int uvIndex = -500;
	public static String timeZone = "";
	public static int feelsLikeTemperature = -500, dewPoint = -500;
	public static String iconName = "";
	public static int visibility = -500, precipitation = -500;
	public static String updateTime = "";
	
	/**
	 * Neither clock pattern has an AM/PM field; createClockBitmap adds that as its own smaller
	 * text when enabled.
	 */
	private final static DateFormat twelveHourFormat = new SimpleDateFormat(
			"h:mm");
	private final static DateFormat twentyFourHourFormat =
			new SimpleDateFormat("H:mm");
	
	private final static DateFormat dayDateFormat =
			new SimpleDateFormat("EEEE, MMMM d");
	
	Context appContext;
	
	public WidgetBitmapRenderer(Context context) {
		this.appContext = context;
	}
	
	/**
	 * Returns a bitmap of width x height dp, each at least 1, with the time at 50 dp text and the
	 * date line below it at 14 dp.
	 */
	public Bitmap createClockBitmap(int width, int height, Context context) {
		// Pixels per dp, cut to a whole number but at least 1, as a low-density screen would cut it
		// to 0; every size and position below is a multiple of it.
		// If 1 dp is 2.0 pixels, a 100 x 50 request gives a 200 x 100 bitmap.
		int factor =
				Math.max(1, (int) DpConverter.dpToPixels(1, context));
		
		if (width < 1)
			width = 1;
		if (height < 1)
			height = 1;
		
		width *= factor;
		height *= factor;
		
		Bitmap toBeRendered =
				Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
		Canvas canvas = new Canvas(toBeRendered);
		
		Paint paint = new Paint();
		paint.setAntiAlias(true); // This turns on anti-aliasing, which makes
									// the fonts look MUCH nicer.
		paint.setSubpixelText(true);
		
		Date currentTime = new Date();
		Calendar c = Calendar.getInstance();

		String currentTimeString;
		if (WidgetSettings.twentyFourHourTime)
			currentTimeString = twentyFourHourFormat.format(currentTime);
		else
			currentTimeString = twelveHourFormat.format(currentTime);
		
		String dayDateString = dayDateFormat.format(currentTime);
		
		Typeface robotoLight =
				Typeface.createFromAsset(context.getAssets(),
						"fonts/Roboto-Light.ttf");
		Typeface robotoCustom =
				Typeface.createFromAsset(context.getAssets(),
						"fonts/Roboto-Regular-Custom.ttf");

		// Calendar.AM_PM gives 0 for AM and 1 for PM, mapped to the strings below.
		int amPm = c.get(Calendar.AM_PM);

		int lineHeightTemp = factor * 21;
		
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.WHITE);
		
		paint.setShadowLayer(factor * 5, 0, 0, Color.argb(
				60, 0, 0, 0));
		
		if (WidgetSettings.showClock) {
			paint.setTypeface(robotoLight);
			paint.setTextSize(factor * 50);
			canvas.drawText(currentTimeString, factor * 13, factor * 53, paint);
			
			if (WidgetSettings.showAmPm && !WidgetSettings.twentyFourHourTime) {
				// The time must be measured while the size is still 50 dp, before it drops to 20
				// dp, so AM/PM starts 6 dp past the end of the large digits.
				float timeStringWidth = paint.measureText(currentTimeString);
				
				paint.setTextSize(factor * 20);
				
				String amPmString = "";
				
				if (amPm == 0)
					amPmString = "AM";
				else if (amPm == 1)
					amPmString = "PM";
				
				canvas
						.drawText(amPmString, factor * 13 + timeStringWidth
								+ factor * 6, factor * 53, paint);
			}
		}
		
		if (WidgetSettings.showDate) {
			int dateLocY = 0;
			
			// With the clock shown the date baseline sits at 21 + 54 = 75 dp, under the 53 dp time
			// baseline; without it, it moves up to 23 dp.
			if (WidgetSettings.showClock)
				dateLocY = lineHeightTemp + factor * 54;
			else
				dateLocY = lineHeightTemp + factor * 2;
			
			paint.setTextSize(factor * 14);
			paint.setTypeface(robotoCustom);
			canvas.drawText(dayDateString, factor * 13, dateLocY, paint);
		}
		
		return toBeRendered;
	}
	
	/**
	 * Lays out lines from the bottom edge upward, 13 dp inside it, counting in offsetLines how
	 * many optional lines sit below the conditions line.
	 */
	public Bitmap createWeatherBitmap(int width, int height, Context context) {
		int factor =
				Math.max(1, (int) DpConverter.dpToPixels(1, context));
		
		if (width < 1)
			width = 1;
		if (height < 1)
			height = 1;
		
		width *= factor;
		height *= factor;
		
		Bitmap toBeRendered =
				Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
		Canvas canvas = new Canvas(toBeRendered);
		
		Paint paint = new Paint();
		paint.setAntiAlias(true); // This turns on anti-aliasing, which makes
									// the fonts look MUCH nicer.
		paint.setSubpixelText(true);
		
		Typeface robotoLight =
				Typeface.createFromAsset(context.getAssets(),
						"fonts/Roboto-Light.ttf");
		
		Typeface robotoCustom =
				Typeface.createFromAsset(context.getAssets(),
						"fonts/Roboto-Regular-Custom.ttf");

		int lineHeightTemp = factor * 21;
		
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.WHITE);
		paint.setTextAlign(Paint.Align.LEFT);
		
		paint.setShadowLayer(factor * 5, 0, 0, Color.argb(
				60, 0, 0, 0));
		
		// An expired trial replaces all weather with four 14 dp lines stacked upward from the
		// bottom, and no weather is drawn.
		if (!WidgetSettings.licensed && WidgetSettings.trialDays <= 0) {
			paint.setTextSize(factor * 14);
			paint.setTypeface(robotoCustom);
			
			canvas.drawText("Thanks for trying Better Weather",
					factor * 13, height - factor * 13 - lineHeightTemp * 3
							- factor * 10, paint);
			canvas.drawText("Widget, your trial has now expired.",
					factor * 13, height - factor * 13 - lineHeightTemp * 2
							- factor * 10, paint);
			canvas.drawText("Tap the menu icon to purchase it", factor * 13,
					height - factor * 13 - lineHeightTemp, paint);
			canvas.drawText("and support the dev!", factor * 13, height
					- factor * 13, paint);
			
			return toBeRendered;
		}
		
		// Without a temperature or a chosen city the bitmap is returned empty.
		if (temperature == -500 || WidgetSettings.city.equals(""))
			return toBeRendered;
		
		paint.setTypeface(robotoLight);
		
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.WHITE);
		
		paint.setTextSize(factor * 40);
		
		int offsetLines = 0;
		int uiLineFactor = 0;
		int dataLineFactor = 0;
		
		// offsetLines counts: 1 for high/low (source 0) or secondary conditions (source 2), 1 for
		// wind/humidity, 2 for the two-line forecast, so it ranges from 0 to 4.
		if (WidgetSettings.showHighLow && highTemperature != -500
					&& lowTemperature != -500
					&& WidgetSettings.weatherSource == 0)
			offsetLines++;
		else if (WidgetSettings.weatherSource == 2
					&& secondaryConditions != ""
					&& secondaryConditions.length() > 1)
			offsetLines++;
		
		if (WidgetSettings.showWind && windSpeed != -500
				&& humidity != -500) {
			offsetLines++;
			uiLineFactor++;
		}
		
		if (WidgetSettings.showForecast && tomorrowHighTemperature != -500 && tomorrowLowTemperature != -500 &&
				tomorrowConditions != "") {
			offsetLines += 2;
			dataLineFactor += 2;
			uiLineFactor += 2;
		}
		
		int conditionsFactor = 0;
		
		if (conditions != "" && conditions.length() > 0)
			conditionsFactor = 1;
		
		// With factor 2, a 100 dp height gives 200 px; with only high/low shown and conditions
		// present, offsetLines is 1, so the temperature baseline is 200 - 26 - 2 * 42 = 90,
		// conditions at 132 and high/low at 174.
		if (offsetLines < 3)
			canvas.drawText(temperature + "º", factor * 13, height
					- factor * 13 - (offsetLines + conditionsFactor)
					* lineHeightTemp, paint);
		
		// When all optional lines are on (offsetLines 4), lines are packed at 20 dp instead of 21
		// so they fit.
		if (offsetLines >= 4)
			lineHeightTemp = factor * 20;
		
		paint.setTextSize(factor * 14);
		paint.setTypeface(robotoCustom);
		
		if (conditions.length() > 0
					&& conditions != "") {
			String formattedConditions =
					conditions.substring(0, 1).toUpperCase()
						+ conditions.substring(1).toLowerCase();

			// From three optional lines up the 40 dp temperature is not drawn alone; it is
			// prefixed to the conditions line instead, and that line is not shortened.
			if (offsetLines < 3) {
				// Conditions over 27 characters are cut to 24, trimmed, and given "...", so the
				// line stays near 27 characters.
				if (formattedConditions.length() > 27)
					canvas.drawText(formattedConditions.substring(0, 24).trim() + "...",
							factor * 13, height - factor * 13 - offsetLines
									* lineHeightTemp, paint);
				else
					canvas.drawText(formattedConditions, factor * 13, height
							- factor * 13 - offsetLines * lineHeightTemp,
							paint);
			} else {
				canvas.drawText(temperature + "º " + formattedConditions, factor * 13, height
						- factor * 13 - offsetLines * lineHeightTemp,
						paint);
			}
		}
		
		// uiLineFactor places this line above wind (1) and the forecast (2), giving it 0, 1, 2 or
		// 3 lines up from the bottom.
		if (WidgetSettings.showHighLow && highTemperature != -500
				&& lowTemperature != -500 && WidgetSettings.weatherSource == 0) {
				canvas.drawText("High: " + highTemperature + "º / Low: "
						+ lowTemperature + "º", factor * 13, height
						- factor * 13 - uiLineFactor * lineHeightTemp,
						paint);
		} else if (WidgetSettings.weatherSource == 2
				&& secondaryConditions != ""
				&& secondaryConditions.length() > 1) {
			String formattedConditions =
					secondaryConditions.substring(0, 1).toUpperCase()
							+ secondaryConditions.substring(1).toLowerCase();

			if (formattedConditions.length() > 27)
				formattedConditions = formattedConditions
						.substring(0, 24).trim() + "...";

			canvas.drawText("\u168f " + formattedConditions, factor * 13, height
					- factor * 13 - uiLineFactor * lineHeightTemp, paint);
		}
		
		String speedUnitString = "";
		
		// Units other than KPH and MPH leave the unit empty, so only the number is shown.
		if (WidgetSettings.speedUnit == WidgetSettings.SpeedUnit.KPH)
			speedUnitString = "km/h";
		else if (WidgetSettings.speedUnit == WidgetSettings.SpeedUnit.MPH)
			speedUnitString = "mph";
		
		if (WidgetSettings.showWind && windSpeed != -500 && humidity != -500) {
			canvas.drawText("Wind: " + windSpeed + speedUnitString
					+ " / Humidity: " + humidity + "%", factor * 13, height
					- factor * 13 - (dataLineFactor) * lineHeightTemp, paint);
		}
		
		if (WidgetSettings.showForecast && tomorrowHighTemperature != -500 && tomorrowLowTemperature != -500 &&
				tomorrowConditions != "") {
			String formattedConditions =
					tomorrowConditions.substring(0, 1).toUpperCase()
							+ tomorrowConditions.substring(1).toLowerCase();

			String forecastString =
					"H: " + tomorrowHighTemperature + "º / L: " + tomorrowLowTemperature + "º (" +
					formattedConditions + ")";

			// A forecast longer than 32 characters keeps its first 29, trimmed, and ends in "...)"
			// so the parenthesis still closes.
			if (forecastString.length() > 32)
				forecastString = forecastString.substring(0, 29).trim() + "...)";

			// The forecast always takes the two bottom lines, so everything above is shifted by
			// the counters computed earlier.
			canvas.drawText("Tomorrow's Forecast:", factor * 13, height - factor * 13 - lineHeightTemp, paint);
			canvas.drawText(forecastString, factor * 13, height - factor * 13, paint);
		}
		
		return toBeRendered;
	}
	
	/**
	 * Draws right-aligned 14 dp text 13 dp from the right and bottom edges; the battery line, if
	 * shown, moves up one line when a status line is present.
	 */
	public Bitmap createStatusBitmap(int width, int height, Context context) {
		int factor =
				Math.max(1, (int) DpConverter.dpToPixels(1, context));
		
		if (width < 1)
			width = 1;
		if (height < 1)
			height = 1;
		
		width *= factor;
		height *= factor;
		
		Bitmap toBeRendered =
				Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
		Canvas canvas = new Canvas(toBeRendered);
		
		Paint paint = new Paint();
		paint.setAntiAlias(true); // This turns on anti-aliasing, which makes
									// the fonts look MUCH nicer.
		paint.setSubpixelText(true);
		
		Typeface robotoLight =
				Typeface.createFromAsset(context.getAssets(),
						"fonts/Roboto-Light.ttf");
		
		Typeface robotoCustom =
				Typeface.createFromAsset(context.getAssets(),
						"fonts/Roboto-Regular-Custom.ttf");

		int lineHeightTemp = factor * 21;
		
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.WHITE);
		
		paint.setShadowLayer(factor * 5, 0, 0, Color.argb(
				60, 0, 0, 0));
		
		paint.setTypeface(robotoCustom);
		paint.setTextAlign(Paint.Align.RIGHT);
		paint.setTextSize(factor * 14);
		
		// The retry counter only grows while a current-location lookup is waiting for a city, so
		// any other state resets it.
		if (!WidgetSettings.useCurrentLocation
						|| !WidgetSettings.city.equals(""))
			WidgetProvider.pendingRetries = 0;
		
		if (WidgetSettings.city.equals("") && !statusMessage.equals("No connection or invalid location")) {
			String statusString = "Tap the menu icon to pick a city";
			
			// Each call while waiting shows "Getting location..." and counts one retry; on the
			// sixth call the counter goes from 5 to 6, which sends the timeout broadcast just
			// once, and every later call shows "No connection".
			if (WidgetSettings.useCurrentLocation && WidgetProvider.pendingRetries < 5) {
				statusString = "Getting location...";
				WidgetProvider.pendingRetries++;
			} else if (WidgetProvider.pendingRetries >= 5) {
				if (WidgetProvider.pendingRetries == 5) {
					WidgetProvider.pendingRetries++;
					// Broadcast only once after the retries have run out
					context.sendBroadcast(new Intent(
							WidgetProvider.locationTimeoutAction));
				}
				
				statusString = "No connection";
			}
			
			canvas.drawText(statusString, width - factor * 13, height
					- factor * 13, paint);
		} else {
			String statusString = statusMessage;

			// These fixed messages are shown in full; any other status over 20 characters is cut
			// to 17, trimmed, and given "...".
			if (statusMessage.equals("No connection or invalid location") ||
					statusMessage.equals("Getting location...") || statusMessage.equals("No connection") ||
					statusMessage.equals("Updating...") || statusMessage.equals("Tap the menu icon to pick a city"))
				statusString = statusMessage;
			else if (statusString.length() > 20)
				statusString = statusString.substring(0, 17).trim() + "...";
			
			canvas.drawText(statusString, width - factor * 13, height
					- factor * 13, paint);
		}
		
		if (WidgetSettings.showBatteryPercentage) {
			paint.setTextSize(factor * 14);
			paint.setTypeface(robotoCustom);
			
			int batteryPercentage =
					(int) WidgetProvider.getBatteryPercent(context);
			
			// 34 dp from the bottom is one 21 dp line above the 13 dp status baseline, so the
			// battery text clears the status text.
			if (statusMessage == "" && !WidgetSettings.city.equals(""))
				canvas.drawText("Battery: " + batteryPercentage + "%", width
						- factor * 13, height - factor * 13, paint);
			else
				canvas.drawText("Battery: " + batteryPercentage + "%", width
						- factor * 13, height - factor * 34, paint);
		}
		
		return toBeRendered;
	}
	
}
