/*
 * Writes info-level messages to logcat under one fixed tag.
 */
package android.enlude.enlu.util;

import android.util.Log;

/**
 * 日志工具
 */
public class L {
    private static final String TAG = "enlu";

    public static void i(String msg) {
        Log.i(TAG, msg);
    }
}
