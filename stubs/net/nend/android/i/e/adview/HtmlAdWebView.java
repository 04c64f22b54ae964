// Stand-in for the ad SDK's HTML ad view (the SDK is not served by any registry): a WebView that
// reports when its page has finished or failed.
package net.nend.android.i.e.adview;

import android.content.Context;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class HtmlAdWebView extends WebView {

    public interface LoadListener {
        void onLoaded();

        void onError();

        boolean checkSize(int width, int height);
    }

    private LoadListener listener;
    private boolean loaded;

    public HtmlAdWebView(Context context) {
        super(context);
    }

    public void load(String url, LoadListener loadListener) {
        listener = loadListener;
        loaded = false;
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String finishedUrl) {
                if (listener != null && !loaded) {
                    loaded = true;
                    listener.onLoaded();
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (listener != null) {
                    listener.onError();
                    listener = null;
                }
            }
        });
        loadUrl(url);
    }

    public void cancelLoad() {
        listener = null;
        stopLoading();
    }

    public boolean isLoaded() {
        return loaded;
    }
}
