/*
 * Two bitmap helpers. One clips a bitmap to rounded corners on an ARGB_8888 canvas of the same
 * size. The other rescales a bitmap to a target height and keeps its aspect ratio.
 */
package cn.m4399.operate.account.verify;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

public class BitmapUtils {

    static Bitmap roundCorners(Bitmap bitmap, int radius) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Paint pic = new Paint();
        pic.setAntiAlias(true);

        Bitmap roundedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas roundedCanvas = new Canvas(roundedBitmap);

        RectF rectF = new RectF(0, 0, width, height);
        // The rounded rectangle is drawn first as a mask. SRC_IN then keeps source pixels only
        // where the mask is opaque, so the corners outside the radius stay transparent.
        roundedCanvas.drawRoundRect(rectF, radius, radius, pic);

        // Using source pixels to draw on the target bitmap.
        pic.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        roundedCanvas.drawBitmap(bitmap, 0, 0, pic);

        return roundedBitmap;
    }

    static Bitmap scaleBitmap(Bitmap bitmap, int height) {
        int originalWidth = bitmap.getWidth();
        int originalHeight = bitmap.getHeight();

        // The width uses integer maths and truncates. For example, 300x200 at height 100 gives
        // 300*100/200 = 150 and scales of 0.5 on both axes; 301x200 gives 150, so the x scale is
        // about 0.498. An original height of 0 throws ArithmeticException here.
        int scaledWidth = originalWidth * height / originalHeight;
        float scaleWidth = (float) scaledWidth / originalWidth;
        float scaleHeight = height / (float) originalHeight;

        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);

        return Bitmap.createBitmap(bitmap, 0, 0, originalWidth, originalHeight, matrix, true);
    }
}
