package com.velrelin.betterweatherwidget;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyCanvas;

/**
 * In legacy graphics mode, notes each string that the widget draws, so that tests can read back
 * what it shows.
 */
@Implements(value = Canvas.class, isInAndroidSdk = false)
public class TextRecordingCanvas extends ShadowLegacyCanvas {

    public static final List<String> drawn = new ArrayList<>();

    @Implementation
    @Override
    protected void drawText(String text, float x, float y, Paint paint) {
        drawn.add(text);
        super.drawText(text, x, y, paint);
    }
}
