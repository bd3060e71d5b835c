package com.amazon.dp.logger;

import android.util.Log;

/**
 * Stand-in for the device platform's logging library: writes each call as one line to
 * android.util.Log, the message followed by its key/value pairs.
 */
public class DPLogger {
    private final String mTag;

    public DPLogger() {
        this("DPLogger");
    }

    public DPLogger(String tag) {
        mTag = tag;
    }

    public void info(String method, String message, Object... keyValues) {
        Log.i(mTag, format(method, message, keyValues));
    }

    public void debug(String method, String message, Object... keyValues) {
        Log.d(mTag, format(method, message, keyValues));
    }

    public void warn(String method, String message, Object... keyValues) {
        Log.w(mTag, format(method, message, keyValues));
    }

    public void error(String method, String message, Object... keyValues) {
        Log.e(mTag, format(method, message, keyValues));
    }

    private static String format(String method, String message, Object... keyValues) {
        StringBuilder line = new StringBuilder(method).append(": ").append(message);
        for (int i = 0; i < keyValues.length; i += 2) {
            line.append(", ").append(keyValues[i]);
            if (i + 1 < keyValues.length) {
                line.append('=').append(keyValues[i + 1]);
            }
        }
        return line.toString();
    }
}
