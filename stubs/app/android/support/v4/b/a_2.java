package android.support.v4.b;

import android.graphics.Bitmap;

/**
 * Stand-in for the support-library bitmap helper that PhotoFetchTask calls, whose library no
 * registry here serves. a(Bitmap) gives the bitmap's size in bytes.
 */
public class a_2 {

    public static int a(Bitmap bitmap) {
        return bitmap.getRowBytes() * bitmap.getHeight();
    }
}
