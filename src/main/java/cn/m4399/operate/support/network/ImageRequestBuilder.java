/*
 * Loads images into NetworkImageView by extending Volley's ImageLoader and acting as a reusable
 * builder whose fields (url, headers, listener, transforms, placeholder ids) are read when
 * loadInto or a queued request runs. The cache mode picks two independent layers: a decoded-bitmap
 * cache passed to ImageLoader, and the request queue's own response caching toggled per request.
 * makeImageRequest is overridden so every request carries the extra headers and reports back
 * through this instance's onGetImageSuccess/onGetImageError, which then notify the listener. The
 * shared instance from getInstance keeps its settings between uses, so each call to a setter
 * applies to every later load made through it.
 */
package cn.m4399.operate.support.network;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.LruCache;
import android.widget.ImageView;

import cn.m4399.operate.ResponseCallback;
import cn.m4399.operate.result.Result;

import java.util.HashMap;
import java.util.Map;

public class ImageRequestBuilder extends ImageLoader {
    public static final int CACHE_NONE = 0;
    public static final int CACHE_MEMORY = 1;
    public static final int CACHE_DEFAULT = 2;
    public static final int CACHE_BOTH = 3;

    static ImageRequestBuilder sInstance;

    private String url;
    private int cacheMode;
    private BitmapTransform[] transforms;
    private ResponseCallback<Void> listener;
    private Map<String, String> extraHeaders;
    private int errorImageResId;
    private int defaultImageResId;

    /**
     * Lazily builds one shared instance with CACHE_DEFAULT on first call; later calls return the
     * same object, whatever settings earlier callers left on it.
     */
    public static ImageRequestBuilder getInstance() {
        if (sInstance == null) {
            sInstance = createWithCacheMode(CACHE_DEFAULT);
        }
        return sInstance;
    }

    public static ImageRequestBuilder createWithCacheMode(int cacheMode) {
        BitmapCache cache = null;
        // Mode to layers: NONE gives no bitmap cache and no response caching; MEMORY gives
        // response caching only; DEFAULT gives the LRU bitmap cache only; BOTH gives both.
        if (cacheMode == CACHE_NONE || cacheMode == CACHE_MEMORY) {
            cache = new NoBitmapCache();
        } else {
            cache = new MemoryBitmapCache();
        }

        // Reads the queue NetworkBootstrap created, so initialize or initializeWithConfig has to
        // run before the first instance is made.
        ImageRequestBuilder ib = new ImageRequestBuilder(
                NetworkBootstrap.requestQueue,
                cache);
        ib.cacheMode = cacheMode;
        return ib;
    }

    private ImageRequestBuilder(RequestQueue requestQueue, BitmapCache imageCache) {
        super(requestQueue, imageCache);
    }

    @Override
    protected Request<Bitmap> makeImageRequest(
            String requestUrl,
            int maxWidth,
            int maxHeight,
            ImageView.ScaleType scaleType,
            String cacheKey) {
        // Routing through the overridden callbacks keeps ImageLoader's own bookkeeping (via super)
        // and adds the listener notification.
        Response.Listener<Bitmap> listener = new Response.Listener<Bitmap>() {

            @Override
            public void onResponse(Bitmap response) {
                ImageRequestBuilder.this.onGetImageSuccess(cacheKey, response);
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                ImageRequestBuilder.this.onGetImageError(cacheKey, error);
            }
        };

        Request<Bitmap> imageRequest =
                new ImageRequest(
                        requestUrl,
                        listener,
                        maxWidth,
                        maxHeight,
                        scaleType,
                        Bitmap.Config.ARGB_8888,
                        errorListener) {
                    @Override
                    public Map<String, String> getHeaders() {
                        // The headers are copied when Volley asks for them, so headers added after
                        // the request was queued but before it runs are still sent.
                        if (extraHeaders != null) {
                            // Caution: Do not return an null headers.
                            return new HashMap<>(extraHeaders);
                        }
                        return new HashMap<>();
                    }
                };

        // Only MEMORY and BOTH let the request queue cache the raw response; DEFAULT relies on the
        // bitmap cache alone.
        imageRequest.setShouldCache(
                cacheMode == CACHE_MEMORY || cacheMode == CACHE_BOTH);

        return imageRequest;
    }

    public ImageRequestBuilder setListener(ResponseCallback<Void> loaderListener) {
        listener = loaderListener;
        return this;
    }

    public ImageRequestBuilder setUrl(String url) {
        this.url = url;
        return this;
    }

    /**
     * The header map is created on first use and kept on the instance, so headers pile up across
     * loads; a repeated name replaces the earlier value.
     */
    public ImageRequestBuilder addHeader(String name, String value) {
        if (extraHeaders == null) {
            extraHeaders = new HashMap<>();
        }
        extraHeaders.put(name, value);
        return this;
    }

    public ImageRequestBuilder setTransforms(BitmapTransform... transforms) {
        this.transforms = transforms;
        return this;
    }

    public void loadInto(NetworkImageView imageView) {
        // An id of 0 means unset, so the view keeps whatever placeholder it already had.
        if (defaultImageResId != 0)
            imageView.setDefaultImageResId(defaultImageResId);
        if (errorImageResId != 0)
            imageView.setErrorImageResId(errorImageResId);
        imageView.loadUrlWithLoader(url, this, transforms);
    }

    /**
     * The listener receives only Result.FAILED or Result.SUCCESS, with no bitmap or error details.
     */
    @Override
    protected void onGetImageError(String cacheKey, VolleyError result) {
        super.onGetImageError(cacheKey, result);

        if (listener != null) {
            listener.onResult(Result.FAILED);
        }
    }

    @Override
    protected void onGetImageSuccess(String cacheKey, Bitmap response) {
        super.onGetImageSuccess(cacheKey, response);

        if (listener != null) {
            listener.onResult(Result.SUCCESS);
        }
    }

    public ImageRequestBuilder setErrorImageResId(int errorImageResId) {
        this.errorImageResId = errorImageResId;
        return this;
    }

    public ImageRequestBuilder setDefaultImageResId(int defaultImageResId) {
        this.defaultImageResId = defaultImageResId;
        return this;
    }

    public interface BitmapCache extends ImageLoader.ImageCache {
    }

    /**
     * Never stores anything, so ImageLoader finds no cached bitmap and always goes to the request
     * queue.
     */
    static class NoBitmapCache implements BitmapCache {
        @Override
        public Bitmap getBitmap(String cacheKey) {
            return null;
        }

        @Override
        public void putBitmap(String cacheKey, Bitmap bitmap) {
        }
    }

    public static class MemoryBitmapCache extends LruCache<String, Bitmap>
            implements BitmapCache {
        /**
         * Limit is in bytes, because sizeOf measures each entry in bytes rather than counting
         * entries.
         */
        private static final int CACHE_SIZE_BYTES = 8 * 1024 * 1024;

        public MemoryBitmapCache() {
            super(CACHE_SIZE_BYTES);
        }

        @Override
        public Bitmap getBitmap(String key) {
            return get(key);
        }

        @Override
        public void putBitmap(String key, Bitmap bitmap) {
            put(key, bitmap);
        }

        @Override
        protected int sizeOf(String key, Bitmap value) {
            // Bytes per row times rows; a 100x100 ARGB_8888 bitmap is 400 x 100 = 40,000 bytes, so
            // about 209 such bitmaps fit before older ones are evicted.
            return value.getRowBytes() * value.getHeight();
        }

    }

    public interface BitmapTransform {
        Drawable transform(BitmapDrawable source);
    }
}
