// Stand-in for the ad SDK's setting keys of the ad request URL (the SDK is not served by any registry).
package net.nend.android.internal.util;

public enum UrlKey {
    ADSCHEME("ad_scheme"),
    ADAUTHORITY("ad_authority"),
    ADPATH("ad_path");

    private final String key;

    UrlKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
