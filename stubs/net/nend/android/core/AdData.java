// Stand-in for the ad SDK's ad data (the SDK is not served by any registry): the URLs of one ad.
package net.nend.android.core;

public class AdData {

    private final String contentUrl;
    private final String clickUrl;
    private final boolean webViewAd;

    public AdData(String contentUrl, String clickUrl, boolean webViewAd) {
        this.contentUrl = contentUrl;
        this.clickUrl = clickUrl;
        this.webViewAd = webViewAd;
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public String getClickUrl() {
        return clickUrl;
    }

    public boolean isWebViewAd() {
        return webViewAd;
    }
}
