package com.calmevel.kouqiang.utils;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

/**
 * Helpers for WeChat share requests.
 */
public class WXBitmapUtils {

    /**
     * PNG bytes of the bitmap, recycling it afterwards when asked.
     */
    public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (needRecycle) {
            bmp.recycle();
        }
        return output.toByteArray();
    }

    /**
     * A transaction id unique per request: the type followed by the current time.
     */
    public static String buildTransaction(String type) {
        return type + System.currentTimeMillis();
    }
}
