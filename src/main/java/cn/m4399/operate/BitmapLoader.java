/*
 * Fetches images asynchronously through ApiRequest. It either writes the raw bytes to a file or
 * decodes them into a bitmap kept in an in-memory cache keyed by URL. getCachedBitmap reads from
 * that same cache, so a bitmap is only available after its loadBitmap callback has finished.
 * Decoding that fails, or a result with no data, leaves the cache unchanged.
 */
package cn.m4399.operate;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import cn.m4399.operate.result.Result;
import cn.m4399.operate.support.network.ApiRequest;
import cn.m4399.operate.support.network.ImageRequestBuilder;
import cn.m4399.operate.support.network.NetworkResponse;

class BitmapLoader {
    /**
     * Upper bound on a decoded bitmap's pixel memory. Larger bitmaps are scaled down before
     * caching.
     */
    private static final int MAX_BITMAP_BYTES = 8 * 1024 * 1024; // 8M
    private final ImageRequestBuilder.MemoryBitmapCache cache = new ImageRequestBuilder.MemoryBitmapCache();

    private void saveFile(String filename, byte[] data) {
        final File file = new File(filename);
        // Bytes are written only when the file could be created. Write or close errors are printed
        // and then swallowed, so the caller gets no failure signal.
        if (FileUtils.createFile(file)) {
            try {
                OutputStream os = new FileOutputStream(file);
                try {
                    os.write(data, 0, data.length);
                    os.flush();
                } finally {
                    // Closing in finally releases the stream even when the write throws.
                    os.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    Bitmap getCachedBitmap(String key) {
        return cache.get(key);
    }
    /**
     * Downloads and saves the image.
     * 
     * @param filename The saved file name.
     * @param url The uri of the image.
     */
    void downloadAndSave(final String filename, String url) {

        // When there is no response data, nothing is written and no error is reported.
        ApiRequest.get().setUrl(url).executeAsync(new ResponseCallback<NetworkResponse>() {
            @Override
            public void onResult(Result<NetworkResponse> result) {
                if (result.getData() != null) {
                    saveFile(filename, result.getData().getBody());
                }
            }
        });
    }

    /**
     * Downloads and caches the image.
     *
     * @param url The uri of the image.
     */
    void loadBitmap(final String url) {

        ApiRequest.get().setUrl(url).executeAsync(new ResponseCallback<NetworkResponse>() {
            @Override
            public void onResult(Result<NetworkResponse> result) {
                if (result.getData() != null) {
                    byte[] data = result.getData().getBody();
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                    if (bm == null) {
                        return;
                    }
                    // Pixel memory is bytes per row times rows. For a 4000x3000 bitmap with 4
                    // bytes per pixel, that is 16000 × 3000 = 48,000,000.
                    int size = bm.getRowBytes() * bm.getHeight();
                    if (size > MAX_BITMAP_BYTES) {
                        float scale = (float) MAX_BITMAP_BYTES / (float) size;
                        DecimalFormat df = new DecimalFormat("##0.0", new DecimalFormatSymbols(Locale.US));
                        // The scale is rounded to one decimal, and the US symbols guarantee a '.'
                        // that parseFloat accepts. For example, 8,388,608 / 48,000,000 ≈ 0.175 is
                        // formatted as "0.2".
                        scale = Float.parseFloat(df.format(scale));
                        Matrix matrix = new Matrix();
                        matrix.setScale(scale, scale);
                        int w = bm.getWidth();
                        int h = bm.getHeight();
                        // The matrix scales both sides, so the 4000x3000 example becomes 800x600.
                        // Memory falls by the square of the scale.
                        bm = Bitmap.createBitmap(bm, 0, 0, w, h, matrix, true);
                    }
                    cache.putBitmap(url, bm);
                }
            }
        });
    }
}
