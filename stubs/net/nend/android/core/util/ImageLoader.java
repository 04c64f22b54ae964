// Stand-in for the ad SDK's image loader (the SDK is not served by any registry): fetches the
// decoder's URL off the main thread, decodes it with the decoder and calls back on the main thread.
package net.nend.android.core.util;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public final class ImageLoader {

    public interface ResponseDecoder {
        String getRequestUrl();

        Object decode(byte[] data);
    }

    public interface LoadCallback<T> {
        void onResponse(T response, Exception error);
    }

    public static class ImageRequest<T> {
        private final ResponseDecoder decoder;

        public ImageRequest(ResponseDecoder decoder) {
            this.decoder = decoder;
        }

        @SuppressWarnings("unchecked")
        T load() throws Exception {
            try (InputStream in = new URL(decoder.getRequestUrl()).openStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                return (T) decoder.decode(out.toByteArray());
            }
        }
    }

    private static final ImageLoader instance = new ImageLoader();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static ImageLoader getInstance() {
        return instance;
    }

    public <T> Future<T> execute(final ImageRequest<T> request, final LoadCallback<T> callback) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        return executor.submit(() -> {
            T response = null;
            Exception error = null;
            try {
                response = request.load();
            } catch (Exception e) {
                error = e;
            }
            final T result = response;
            final Exception failure = error;
            mainHandler.post(() -> callback.onResponse(result, failure));
            return result;
        });
    }
}
