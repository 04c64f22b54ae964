// Stand-in for the ad SDK's logger (the SDK is not served by any registry): writes to logcat.
package net.nend.android.core.util;

import android.util.Log;

public final class Logger {

    private static final String TAG = "nend";

    public static void logException(ErrorCode code, Throwable t) {
        Log.e(TAG, code.name(), t);
    }

    public static void logError(ErrorCode code, Throwable t) {
        Log.e(TAG, code.name(), t);
    }
}
