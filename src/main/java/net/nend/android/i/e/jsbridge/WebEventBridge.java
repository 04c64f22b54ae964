/*
 * Base bridge holding the queue and ad id for subclasses; it queues a VIEW_SOURCE event with the
 * page's url, and add throws if a bounded queue is full.
 */
package net.nend.android.i.e.jsbridge;

import android.webkit.JavascriptInterface;

import java.util.concurrent.BlockingQueue;

/**
 * 提供されるHTML内でのJavaScriptのイベントを受け取り、SDKで提供するイベントに変換する。
 */
public class WebEventBridge {
    final BlockingQueue<WebEvent> queue;
    final String adId;

    WebEventBridge(BlockingQueue<WebEvent> queue, String adId) {
        this.queue = queue;
        this.adId = adId;
    }

    @JavascriptInterface
    public void viewSource(String url) {
        queue.add(new WebEvent(WebEvent.EventType.VIEW_SOURCE, adId, url));
    }
}
