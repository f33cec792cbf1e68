package cn.m4399.operate.support.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import cn.m4399.operate.OperateSdk2;

/**
 * Handles requesting an image and making sure to show the correct result.
 */
public class NetworkImageView extends com.android.volley.toolbox.NetworkImageView {

    private ImageRequestBuilder.BitmapTransform[] transforms;
    private boolean forgotten;

    public NetworkImageView(Context context) {
        super(context);
    }

    public NetworkImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    void loadUrlWithLoader(String url, ImageRequestBuilder loader,
                           ImageRequestBuilder.BitmapTransform... transforms) {
        if (forgotten) {
            forgotten = false;
            super.setImageUrl(null, null);
        }
        this.transforms = transforms;
        super.setImageUrl(url, loader);
    }

    public void loadUrl(String url, ImageRequestBuilder.BitmapTransform... transforms) {
        if (forgotten) {
            forgotten = false;
            super.setImageUrl(null, null);
        }
        this.transforms = transforms;
        super.setImageUrl(url, OperateSdk2.getNetworkHelper());
    }

    /**
     * Forgets the URL loaded last, so that the next load of the same URL fetches it again. Safe
     * while Volley delivers the picture: the view keeps it, and nothing is cancelled until then.
     */
    public void reset() {
        forgotten = true;
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        Drawable transformed = null;
        if (null != bitmap && null != transforms) {
            for (ImageRequestBuilder.BitmapTransform transform : transforms) {
                transformed = transform
                        .transform(transformed instanceof BitmapDrawable
                                ? (BitmapDrawable) transformed : new BitmapDrawable(bitmap));
            }
        }
        if (null != transformed) {
            super.setImageDrawable(transformed);
        } else {
            super.setImageBitmap(bitmap);
        }
    }
}
