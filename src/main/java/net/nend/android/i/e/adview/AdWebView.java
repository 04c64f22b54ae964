/*
 * A WebView that also serves as an ImageLoader response decoder, turning downloaded bytes into a
 * UTF-8 string and exposing its request URL and load status to AdLayout.
 */
package net.nend.android.i.e.adview;

import android.content.Context;
import android.webkit.WebView;

import java.io.UnsupportedEncodingException;

import net.nend.android.core.util.ErrorCode;
import net.nend.android.core.util.ImageLoader;
import net.nend.android.core.util.Logger;

public class AdWebView extends WebView implements ImageLoader.ResponseDecoder {

    enum StatusCode {
        SUCCESS,
        FAILED,
        INCOMPLETE,
    }

    private String requestUrl;
    private StatusCode statusCode;

    @Override
    public String getRequestUrl() {
        return requestUrl;
    }

    @Override
    public Object decode(byte[] data) {
        return decodeUtf8(data);
    }

    /**
     * Returns null when data is null, or after logging when UTF-8 is reported unsupported, so
     * callers must handle a null string.
     */
    public String decodeUtf8(byte[] data) {
        String htmlString = null;
        if (data != null) {
            try {
                htmlString = new String(data, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                Logger.logException(ErrorCode.ERR_HTTP_REQUEST, e);
            }
        }
        return htmlString;
    }

    /*
     * getters/setters
     */

    public StatusCode getStatusCode() {
        return statusCode;
    }

    protected AdWebView(Context context) {
        super(context);
    }
}
