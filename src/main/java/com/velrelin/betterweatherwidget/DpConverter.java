/*
 * Converts a dp value to pixels by scaling against the 160 dpi baseline density; for example, 10
 * at 480 dpi gives 30.
 */
package com.velrelin.betterweatherwidget;

import android.content.Context;

public class DpConverter {

    public static float dpToPixels(float pixels, Context context){
        return pixels * (context.getResources().getDisplayMetrics().densityDpi/160f);
    }

}
