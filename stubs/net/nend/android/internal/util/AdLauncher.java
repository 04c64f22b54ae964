// Stand-in for the ad SDK's internal AdLauncher (the SDK is not served by any registry):
// settings read from the app's own preferences, and the device id that Android gives the app.
package net.nend.android.internal.util;

import android.content.Context;
import android.provider.Settings;

public final class AdLauncher {

    public static final SettingsReader settings = new SettingsReader();

    public static final class SettingsReader {
        // A value stored under key, else the given default.
        public String getString(Context context, String key, String defaultValue) {
            return context.getSharedPreferences("nend_settings", Context.MODE_PRIVATE).getString(key, defaultValue);
        }
    }

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
