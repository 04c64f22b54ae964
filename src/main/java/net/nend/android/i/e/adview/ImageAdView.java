/*
 * Shows one image ad in a ViewSwitcher, either as a bitmap in child 0 or as HTML in an
 * HtmlAdWebView in child 1. load cancels pending work, recreates missing views, then fetches a
 * bitmap through ImageLoader or loads the content URL into the web view. Both paths check the size
 * through the listener before switching children and calling finishLoad, which enables clicks and
 * reports onDisplayed. reset drops the listener and destroys both views, so the next load must
 * rebuild them.
 */
package net.nend.android.i.e.adview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import java.util.concurrent.Future;

import net.nend.android.core.AdData;
import net.nend.android.core.util.AdLauncher;
import net.nend.android.core.util.ErrorCode;
import net.nend.android.core.util.ImageLoader;
import net.nend.android.core.util.Logger;

/**
 * イメージ広告の広告タイプに応じて表示を決定するViewGroup。
 */
public class ImageAdView extends ViewSwitcher implements View.OnClickListener, ImageLoader.ResponseDecoder {

    public static interface ImageAdListener {
        /**
         * 画像の読み込みに失敗した時に呼び出されます。
         */
        void onError();

        /**
         * 広告がクリックされた時に呼び出されます。
         */
        void onLoaded();

        /**
         * 画像の表示前にサイズをチェックします。
         * @return 表示していいか否か
         */
        boolean checkSize(int widthWithoutScale, int heightWithoutScale);

        /**
         * 画像がユーザーに表示されたタイミングで呼び出されます。
         */
        void onDisplayed();
    }

    /**
     * Static, so decodes from all instances are serialized on one lock and only one bitmap decode
     * runs at a time.
     */
    private static final Object[] decodeLock = new Object[0];

    /**
     * Stays empty until finishLoad copies the ad's click URL, so onClick ignores clicks made
     * before content is shown.
     */
    private String clickUrl = "";
    private AdData adData;
    private Bitmap bitmap;
    private ImageView imageView;
    private Future<Bitmap> bitmapFuture;
    private HtmlAdWebView webView;
    private ImageAdListener listener;

    public ImageAdView(Context context) {
        super(context);
        setupViews(context);
    }

    private void notifyFailed() {
        if (listener != null) {
            listener.onError();
        }
    }

    private void notifyLoaded() {
        if (listener != null) {
            listener.onLoaded();
        }
    }

    /**
     * True after release has nulled the views; callers return early in that case.
     */
    private boolean hasNoViews() {
        return imageView == null || webView == null;
    }

    /**
     * Creates only the views that are missing. The add order fixes the image at index 0 and the
     * web view at index 1, which the setDisplayedChild calls rely on.
     */
    private void setupViews(Context context) {
        if (imageView == null) {
            imageView = new ImageView(context);

            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            addView(imageView, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }

        if (webView == null) {
            webView = new HtmlAdWebView(context);
            addView(webView, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
    }

    private void showBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            notifyFailed();
            return;
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // When the size is rejected, or there is no listener, the old content stays and neither an
        // error nor success is reported.
        if (!validateSize(width, height)) {
            return;
        }

        // Stops any web load and frees the previous bitmap before keeping the new one, so only one
        // bitmap stays referenced.
        webView.cancelLoad();
        recycleBitmap();
        this.bitmap = bitmap;
        imageView.setImageBitmap(bitmap);
        setDisplayedChild(0);
        finishLoad();
    }

    @Override
    public Object decode(byte[] data) {
        return decodeBitmap(data);
    }

    // デコードに失敗するとnull
    public Bitmap decodeBitmap(byte[] data) {
        Bitmap bitmap = null;
        if (data != null) {
            try {
                synchronized (decodeLock) {
                    bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                }
            } catch (OutOfMemoryError e) {
                // Out of memory is swallowed after requesting a collection, and null is returned
                // as for any other failure.
                System.gc();
                Logger.logError(ErrorCode.ERR_HTTP_REQUEST, e);
            } catch (IllegalStateException e) {
                Logger.logError(ErrorCode.ERR_HTTP_REQUEST, e);
            }
        }
        return bitmap;
    }

    private boolean validateSize(int width, int height) {
        return listener != null && listener.checkSize(width, height);
    }

    private void cancelPending() {
        if (bitmapFuture != null) {
            bitmapFuture.cancel(true);
        }

        if (webView != null) {
            webView.cancelLoad();
        }
    }

    private void recycleBitmap() {
        // Recycles only a bitmap that is not already recycled, and clears the drawable's callback
        // so the drawable no longer refers to the view.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        bitmap = null;
        if (imageView != null && imageView.getDrawable() != null) {
            imageView.getDrawable().setCallback(null);
            imageView.setImageDrawable(null);
        }
    }

    /**
     * Views are removed before the bitmap is recycled, and the destroyed web view is nulled so
     * that setupViews creates a new one.
     */
    private void release() {
        removeAllViews();
        recycleBitmap();
        imageView = null;
        if (webView != null) {
            webView.stopLoading();
            webView.clearCache(true);
            webView.setWebViewClient(null);
            webView.setWebChromeClient(null);
            webView.destroy();
            webView = null;
        }
    }

    private void finishLoad() {
        if (hasNoViews()) {
            return;
        }
        // adData is non-null here because finishLoad is reached only from load's callbacks, after
        // load has set it.
        clickUrl = adData.getClickUrl();
        imageView.setOnClickListener(this);
        webView.setOnClickListener(this);

        notifyDisplayed();
    }

    private void notifyDisplayed() {
        if (listener != null) {
            listener.onDisplayed();
        }
    }

    @Override
    public String getRequestUrl() {
        return adData != null ? adData.getContentUrl() : "";
    }

    /*
     * Public methods
     */

    /**
     * HTTPで画像のダウンロードをします。結果はListenerで通知を行います。
     */
    public void load(final AdData adData, final ImageAdListener listener) {
        if (adData == null) {
            return;
        }
        // Cancels the previous bitmap future and web load before the ad and listener are replaced.
        cancelPending();
        this.adData = adData;
        this.listener = listener;
        setupViews(getContext());

        if (!adData.isWebViewAd()) {
            ImageLoader.ImageRequest<Bitmap> imageRequest = new ImageLoader.ImageRequest<>(this);
            bitmapFuture = ImageLoader.getInstance().execute(imageRequest, new ImageLoader.LoadCallback<Bitmap>() {
                @Override
                public void onResponse(Bitmap response, Exception error) {
                    // The error argument is ignored; a null response reaches notifyFailed through
                    // showBitmap.
                    showBitmap(response);
                }
            });
        } else {
            webView.load(adData.getContentUrl(), new HtmlAdWebView.LoadListener() {
                @Override
                public void onLoaded() {
                    setDisplayedChild(1);
                    finishLoad();
                }

                @Override
                public void onError() {
                    notifyFailed();
                }

                @Override
                public boolean checkSize(int width, int height) {
                    return validateSize(width, height);
                }
            });
        }
    }

    public boolean canClick() {
        if (hasNoViews()) {
            return false;
        }
        int currentDisplayedChild = getDisplayedChild();
        // Clickable only when the shown child holds real content: a BitmapDrawable in child 0, or
        // a web view that reports itself loaded in child 1.
        switch (currentDisplayedChild) {
            case 0: {
                return imageView.getDrawable() != null && (imageView.getDrawable() instanceof BitmapDrawable);
            }
            case 1: {
                return webView.isLoaded();
            }
            default:
                return false;
        }
    }

    public void reset() {
        listener = null;
        cancelPending();
        release();
    }

    /*
     *
     * View.OnClickListener
     */

    @Override
    public void onClick(View v) {
        // Both guards must pass. onLoaded is the callback raised for a click, and it fires before
        // the URL is launched.
        if (!TextUtils.isEmpty(clickUrl) && canClick()) {
            notifyLoaded();
            AdLauncher.launch(getContext(), clickUrl);
        }
    }
}
