// Stand-in for the ad SDK's argument checks (the SDK is not served by any registry).
package net.nend.android.internal.util;

import android.content.Context;
import android.text.TextUtils;

public final class AdUtils {

    public static Context requireContext(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context is null.");
        }
        return context;
    }

    public static int requireValidInt(int value, String message) {
        if (value <= 0) {
            throw new IllegalArgumentException(message);
        }
        return value;
    }

    public static String requireValidString(String value, String message) {
        if (TextUtils.isEmpty(value)) {
            throw new IllegalArgumentException(message);
        }
        return value;
    }
}
