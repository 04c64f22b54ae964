// Stand-in for the ad SDK's web event (the SDK is not served by any registry): one event that a
// JavaScript bridge queues.
package net.nend.android.i.e.jsbridge;

public class WebEvent {

    public enum EventType {
        CLICK_AD,
        INFORMATION,
        CLOSE,
        VIDEO_RECT,
        VIEW_SOURCE
    }

    public static final WebEvent INFORMATION = new WebEvent(EventType.INFORMATION, null);
    public static final WebEvent CLOSE = new WebEvent(EventType.CLOSE, null);

    public final EventType type;
    public final String adId;
    public final String value;

    public WebEvent(EventType type, String adId) {
        this(type, adId, null);
    }

    public WebEvent(EventType type, String adId, String value) {
        this.type = type;
        this.adId = adId;
        this.value = value;
    }
}
