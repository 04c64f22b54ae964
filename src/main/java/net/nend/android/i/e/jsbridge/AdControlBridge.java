/*
 * Adds JavaScript-callable click methods for the ad control HTML, each queueing a WebEvent for the
 * queue's consumer.
 */
package net.nend.android.i.e.jsbridge;

import android.webkit.JavascriptInterface;

import java.util.concurrent.BlockingQueue;

/**
 * 広告コントロール用HTML内でのJavaScriptのイベントを受け取り、SDKで提供するイベントに変換する。
 */
public class AdControlBridge extends WebEventBridge {

    public AdControlBridge(BlockingQueue<WebEvent> queue, String adId) {
        super(queue, adId);
    }

    @JavascriptInterface // 呼び出しを受け付けるだけで処理はない
    public void isVersion402Later() {
    }

    @JavascriptInterface
    public void onClickAd() {
        queue.add(new WebEvent(WebEvent.EventType.CLICK_AD, adId));
    }

    @JavascriptInterface
    public void onClickInformation() {
        // Information and close enqueue prebuilt WebEvent constants instead of events built with
        // this bridge's adId.
        queue.add(WebEvent.INFORMATION);
    }

    @JavascriptInterface
    public void onClickClose() {
        queue.add(WebEvent.CLOSE);
    }
}
