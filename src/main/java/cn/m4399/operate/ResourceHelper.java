/*
 * Turns attribute strings into colors, text, dip and sp sizes, and resource names. A string
 * beginning with "@" is read as a numeric resource id and looked up in ResourceHelper2's
 * resources. Any parse or lookup error is printed and replaced by the caller's default. Subclasses
 * get each XML attribute through setAttribute during applyAttributes. screenHeight is computed
 * when the class is initialised, so ResourceHelper2 resources must already be usable then.
 */
package cn.m4399.operate;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.util.DisplayMetrics;

public abstract class ResourceHelper extends ResourceIds {
    /**
     * Screen height in dp.
     */
    protected static int screenHeight = getScreenHeight();

    /**
     * Truncates pixels divided by density, for example 1920 px at density 3.0 gives 640.
     */
    public static int getScreenHeight() {
        DisplayMetrics dm = ResourceHelper2.getResources().getDisplayMetrics();
        return (int) (dm.heightPixels / dm.density);
    }

    static int resolveColor(String color, int defColor) {
        try {
            // "@<id>" refers to a color resource
            if (color.startsWith("@")) {
                // Every "@" is removed before parsing, so "@2131034112" becomes id 2131034112; a
                // null color throws and falls back to defColor.
                int realColor = Integer.parseInt(color.replace("@", ""));
                Resources r = ResourceHelper2.getResources();
                return r.getColor(realColor);
            }
            // Strings in any format Color.parseColor does not accept throw and return defColor.
            return Color.parseColor(color);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return defColor;
    }

    /**
     * Ids with no resource entry throw and yield defName.
     */
    static String getResourceName(int id, String defName) {
        try {
            Resources r = ResourceHelper2.getResources();
            return r.getResourceEntryName(id);
        } catch (Throwable e) {
            e.printStackTrace();
            return defName;
        }
    }

    static String resolveText(String text, int defRes) {
        try {
            if (text.startsWith("@")) {
                int realRes = Integer.parseInt(text.replace("@", ""));
                return ResourceHelper2.getString(realRes);
            }
            return text;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // This fallback lookup is outside the try, so a bad defRes throws to the caller.
        return ResourceHelper2.getString(defRes);
    }

    static int resolveDip(String size, int defVal) {
        try {
            // "12.5dip" truncates to 12; forms such as "12dp" match neither branch and return
            // defVal.
            if (size.endsWith("dip")) {
                return (int) Float.parseFloat(size.replace("dip", ""));
            } else if (size.startsWith("@")) {
                int realRes = Integer.parseInt(size.replace("@", ""));
                // The dimension is stored in pixels, so it is converted back to dip.
                return DisplayUtils.px2dip(ResourceHelper2.getDimension(realRes));
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return defVal;
    }

    static int resolveSp(String size, int defVal) {
        try {
            if (size.endsWith("sp")) {
                return (int) Float.parseFloat(size.replace("sp", ""));
            } else if (size.startsWith("@")) {
                int realRes = Integer.parseInt(size.replace("@", ""));
                float scaledDensity = ResourceHelper2.getResources().getDisplayMetrics().scaledDensity;
                // Rounds to the nearest sp, for example 44 px at scaledDensity 3.0 gives 14.67 +
                // 0.5, which becomes 15.
                return (int) (ResourceHelper2.getDimension(realRes) / scaledDensity + 0.5f);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return defVal;
    }

    void applyAttributes(XmlResourceParser parser) {
        int count = parser.getAttributeCount();
        for (int i = 0; i < count; i++) {
            String name = parser.getAttributeName(i);
            String value = parser.getAttributeValue(i);
            // Gets 0 when the attribute is not a resource reference.
            int res = parser.getAttributeResourceValue(i, 0);
            setAttribute(name, value, res);
        }
    }

    abstract void setAttribute(String name, String value, int resValue);

    abstract boolean hasAttribute(int id);
}
