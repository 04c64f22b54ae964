/*
 * Base class for building ad request URLs. The constructor checks the context, spot id and API
 * key, then reads scheme, authority and path from stored settings, falling back to "https" and the
 * subclass defaults. buildUrlForUid checks the uid and hands it to the subclass's buildUrl, which
 * can use the protected device and SDK getters.
 */
package net.nend.android.request;

import android.content.Context;
import android.text.TextUtils;

import java.util.Locale;

import net.nend.android.internal.util.AdLauncher;
import net.nend.android.internal.util.AdUtils;
import net.nend.android.internal.util.ErrorCode;
import net.nend.android.internal.util.UrlKey;

public abstract class AdRequest {

    protected final Context context;
    protected final int spotId;
    protected final String apiKey;
    protected final String scheme;
    protected final String authority;
    protected final String path;

    public AdRequest(Context context, int spotId, String apiKey) {
        this.context = AdUtils.requireContext(context);
        this.spotId = AdUtils.requireValidInt(spotId, ErrorCode.ERR_INVALID_SPOT_ID.formatMessage("spot id : " + spotId));
        this.apiKey = AdUtils.requireValidString(apiKey, ErrorCode.ERR_INVALID_API_KEY.formatMessage("api key : " + apiKey));
        scheme = AdLauncher.settings.getString(
                this.context,
                UrlKey.ADSCHEME.getKey(),
                "https"
        );
        // defaultAuthority and defaultPath are called while this constructor runs, before any
        // subclass field initialisers, so implementations must not rely on their own instance
        // fields.
        authority = AdLauncher.settings.getString(
                this.context,
                UrlKey.ADAUTHORITY.getKey(),
                defaultAuthority()
        );
        path = AdLauncher.settings.getString(
                this.context,
                UrlKey.ADPATH.getKey(),
                defaultPath()
        );
    }

    public abstract String defaultAuthority();

    public abstract String buildUrl(String uid);

    public abstract String defaultPath();

    /**
     * A null or empty uid throws IllegalArgumentException before buildUrl is reached; for example
     * "" fails, while "a1" is passed on unchanged.
     */
    public String buildUrlForUid(String uid) {
        if (TextUtils.isEmpty(uid)) {
            throw new IllegalArgumentException("UID is invalid. uid : " + uid);
        }
        return buildUrl(uid);
    }

    protected String getOs() {
        return "android";
    }

    protected String getSdkVersion() {
        return "5.0.3";
    }

    protected String getDeviceModel() {
        return android.os.Build.MODEL;
    }

    protected String getDeviceName() {
        return android.os.Build.DEVICE;
    }

    protected String getLocale() {
        return Locale.getDefault().toString();
    }

    protected String getOsVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    /**
     * Unlike the other getters, this one depends on the context that the constructor stores.
     */
    protected String getDeviceId() {
        return AdLauncher.getDeviceId(context);
    }

}
