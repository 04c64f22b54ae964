/*
 * Adds video-ad callbacks to the shared bridge: an ad click, and the video rectangle as the page's
 * unparsed JSON string, each queued as a WebEvent with adId.
 */
package net.nend.android.i.e.jsbridge;

import android.webkit.JavascriptInterface;

import java.util.concurrent.BlockingQueue;

/**
 * JavaScriptからのイベント通知処理
 *
 * 提供されるHTML内でのJavaScriptのイベントを受け取り、SDKで提供するイベントに変換する。
 */
public class VideoBridge extends WebEventBridge {

    public VideoBridge(BlockingQueue<WebEvent> queue, String adId) {
        super(queue, adId);
    }

    @JavascriptInterface
    public void onClickAd() {
        queue.add(new WebEvent(WebEvent.EventType.CLICK_AD, adId));
    }

    @JavascriptInterface
    public void setVideoRect(String json) {
        queue.add(new WebEvent(WebEvent.EventType.VIDEO_RECT, adId, json));
    }
}
