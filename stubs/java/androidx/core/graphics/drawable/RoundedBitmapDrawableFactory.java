// Stands in for androidx.core.graphics.drawable.RoundedBitmapDrawableFactory: makes RoundedBitmapDrawables.
package androidx.core.graphics.drawable;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class RoundedBitmapDrawableFactory {

    /**
     * Both create methods return a plain RoundedBitmapDrawable, where androidx picks an API-level
     * subclass.
     */
    public static RoundedBitmapDrawable create(Resources res, Bitmap bitmap) {
        return new RoundedBitmapDrawable(res, bitmap);
    }

    public static RoundedBitmapDrawable create(Resources res, String filepath) {
        return new RoundedBitmapDrawable(res, BitmapFactory.decodeFile(filepath));
    }
}
