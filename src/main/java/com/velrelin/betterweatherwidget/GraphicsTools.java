/*
 * Static drawing helpers: converting density-independent units to pixels, and scaling a bitmap to
 * cover a target box.
 */
package com.velrelin.betterweatherwidget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;

public class GraphicsTools
{
	public static float convertDpToPixel(float dp, Context context){
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// The scale is densityDpi over the 160 dpi baseline, so 10 dp on a 320 dpi screen gives 20
		// px.
		return dp * (metrics.densityDpi / 160f);
	}
	public static Bitmap resize(Bitmap file, int width_i, int height_i) 
	{		
		int width = file.getWidth();
		int height = file.getHeight();
		
		double widthRatio = width_i/(double)width;
		double heightRatio = height_i/(double)height;
		
		// Both sides use the larger ratio, so the aspect ratio is kept and the target is covered.
		// For example, 100x50 into 60x60 gives ratios 0.6 and 1.2, which yields 120x60.
		int finalWidth = (int)(width*Math.max(widthRatio, heightRatio));
		int finalHeight = (int)(height*Math.max(heightRatio, widthRatio));
		
		return Bitmap.createScaledBitmap(file, finalWidth, finalHeight, true);
	}
}
