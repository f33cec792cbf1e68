// Stands in for androidx.core.graphics.drawable.RoundedBitmapDrawable: a bitmap drawn to its bounds with rounded corners.
package androidx.core.graphics.drawable;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public class RoundedBitmapDrawable extends Drawable {
    private final Bitmap bitmap;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    private final int width;
    private final int height;
    private float cornerRadius;
    private boolean circular;

    RoundedBitmapDrawable(Resources res, Bitmap bitmap) {
        this.bitmap = bitmap;
        if (bitmap != null) {
            // With no Resources the size stays the bitmap's own; androidx scales it to the 160 dpi
            // default instead.
            int density = res != null ? res.getDisplayMetrics().densityDpi : bitmap.getDensity();
            width = bitmap.getScaledWidth(density);
            height = bitmap.getScaledHeight(density);
            paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        } else {
            width = height = -1;
        }
    }

    public void setCornerRadius(float cornerRadius) {
        this.cornerRadius = cornerRadius;
        invalidateSelf();
    }

    /** A circle: the radius becomes half the shorter side of the bounds. */
    public void setCircular(boolean circular) {
        // Unlike androidx, turning the circle on does not turn on anti-aliasing here, and turning
        // it off keeps the corner radius instead of resetting it to 0.
        this.circular = circular;
        invalidateSelf();
    }

    public void setAntiAlias(boolean aa) {
        paint.setAntiAlias(aa);
        invalidateSelf();
    }

    @Override
    public void setDither(boolean dither) {
        paint.setDither(dither);
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        if (bitmap == null) return;
        RectF dst = new RectF(getBounds());
        Matrix matrix = new Matrix();
        matrix.setScale(dst.width() / bitmap.getWidth(), dst.height() / bitmap.getHeight());
        matrix.postTranslate(dst.left, dst.top);
        paint.getShader().setLocalMatrix(matrix);
        float radius = circular ? Math.min(dst.width(), dst.height()) / 2 : cornerRadius;
        canvas.drawRoundRect(dst, radius, radius, paint);
    }

    @Override
    public int getIntrinsicWidth() {
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
