/*
 * Looks resources up by name in the application context's package through Resources.getIdentifier,
 * which gives 0 for an unknown name, and reads values by id from the same Resources. Most public
 * methods are aliases. A name argument goes to find for one type or to findAny, and an id argument
 * goes to one of a few Resources reads. Float arguments go through the density conversions.
 * Overloads share names across both groups, so getString, color, getColor, getDrawable, getDimen
 * and getDimension return an id when passed a String and a value when passed an int.
 */
package cn.m4399.operate;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

/**
 * Finds the SDK's resources by name at run time, in the package of the application context
 * (resources merged into the game), and reads their values. A method taking a name returns the
 * resource id of the type it names; one taking an id returns the value. Also formats strings and
 * converts between dp and px.
 */
public class ResourceIds {

    /**
     * Order tried by the lookups whose name gives no type (view ids first, then strings).
     */
    private static final String[] TYPES = {"id", "string", "layout", "drawable", "color", "dimen",
            "style", "anim", "array", "mipmap", "raw", "xml"};

    /**
     * Fetched anew on every call rather than cached, so every lookup depends on OperateSdk2 having
     * an application context.
     */
    public static Resources getResources() {
        return OperateSdk2.getAppContext().getResources();
    }

    public static Resources resources() {
        return getResources();
    }

    public static DisplayMetrics displayMetrics() {
        return getResources().getDisplayMetrics();
    }

    /**
     * The id of the named resource of this type, 0 if there is none.
     */
    public static int find(String type, String name) {
        Context context = OperateSdk2.getAppContext();
        // The package name is the application's, so resources are found where the build merged
        // them into the game. A name missing from that package gives 0.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    /**
     * The id of the named resource of the first type in {@link #TYPES} that has it, 0 if none.
     */
    public static int findAny(String name) {
        // Types are tried in TYPES order and the first hit wins: if a view id and a string share a
        // name, say title, the view id is returned.
        for (String type : TYPES) {
            int id = find(type, name);
            if (id != 0) {
                return id;
            }
        }
        // Gives 0 after all twelve types miss; passing that 0 on to a value reader throws
        // Resources.NotFoundException.
        return 0;
    }

    // ---- name -> id, any type

    public static int getId(String name) {
        // Every method in this group is findAny under another name.
        return findAny(name);
    }

    public static int getResId(String name) {
        return findAny(name);
    }

    public static int findId(String name) {
        return findAny(name);
    }

    public static int resId(String name) {
        return findAny(name);
    }

    public static int res2Id(String name) {
        return findAny(name);
    }

    public static int idOf(String name) {
        return findAny(name);
    }

    public static int getIdByName(String name) {
        return findAny(name);
    }

    public static int getResourceId(String name) {
        return findAny(name);
    }

    public static int resourceId(String name) {
        return findAny(name);
    }

    public static int getIdRes(String name) {
        return findAny(name);
    }

    // ---- name -> id of a view

    public static int id(String name) {
        // This and the next alias groups each call find with one fixed type, so a name of another
        // type gives 0 there.
        return find("id", name);
    }

    public static int viewId(String name) {
        return find("id", name);
    }

    public static int getViewId(String name) {
        return find("id", name);
    }

    // ---- name -> id of a string

    public static int string(String name) {
        return find("string", name);
    }

    public static int stringId(String name) {
        return find("string", name);
    }

    public static int getStringId(String name) {
        return find("string", name);
    }

    /**
     * Despite its name this returns an id; getString(int) further down returns the text.
     */
    public static int getString(String name) {
        return find("string", name);
    }

    public static int findString(String name) {
        return find("string", name);
    }

    public static int findStringId(String name) {
        return find("string", name);
    }

    public static int getStringRes(String name) {
        return find("string", name);
    }

    public static int getTextId(String name) {
        return find("string", name);
    }

    // ---- name -> id of a layout

    public static int layout(String name) {
        return find("layout", name);
    }

    public static int layoutId(String name) {
        return find("layout", name);
    }

    public static int getLayout(String name) {
        return find("layout", name);
    }

    public static int getLayoutId(String name) {
        return find("layout", name);
    }

    public static int getLayoutRes(String name) {
        return find("layout", name);
    }

    public static int findLayout(String name) {
        return find("layout", name);
    }

    public static int findLayoutId(String name) {
        return find("layout", name);
    }

    // ---- name -> id of a drawable

    public static int drawable(String name) {
        return find("drawable", name);
    }

    public static int drawableId(String name) {
        return find("drawable", name);
    }

    public static int drawableRes(String name) {
        return find("drawable", name);
    }

    public static int getDrawable(String name) {
        return find("drawable", name);
    }

    public static int getDrawableId(String name) {
        return find("drawable", name);
    }

    public static int getDrawableRes(String name) {
        return find("drawable", name);
    }

    public static int findDrawable(String name) {
        return find("drawable", name);
    }

    // ---- name -> id of a color

    public static int color(String name) {
        return find("color", name);
    }

    public static int colorId(String name) {
        return find("color", name);
    }

    public static int colorOf(String name) {
        return find("color", name);
    }

    public static int getColor(String name) {
        return find("color", name);
    }

    public static int getColorId(String name) {
        return find("color", name);
    }

    public static int getColorRes(String name) {
        return find("color", name);
    }

    public static int findColor(String name) {
        return find("color", name);
    }

    // ---- name -> id of a dimension

    public static int dimen(String name) {
        return find("dimen", name);
    }

    public static int dimenId(String name) {
        return find("dimen", name);
    }

    public static int dimension(String name) {
        return find("dimen", name);
    }

    public static int getDimen(String name) {
        return find("dimen", name);
    }

    public static int getDimenId(String name) {
        return find("dimen", name);
    }

    public static int getDimenRes(String name) {
        return find("dimen", name);
    }

    public static int getDimension(String name) {
        return find("dimen", name);
    }

    public static int getDimensionPx(String name) {
        // Returns the dimen resource id, not a pixel size; getDimensionPixelSize(int) reads the
        // size.
        return find("dimen", name);
    }

    public static int findDimen(String name) {
        return find("dimen", name);
    }

    // ---- name -> id of a style, an animation, an array

    public static int style(String name) {
        return find("style", name);
    }

    public static int styles(String name) {
        return find("style", name);
    }

    public static int styleId(String name) {
        return find("style", name);
    }

    public static int getStyle(String name) {
        return find("style", name);
    }

    public static int getStyleId(String name) {
        return find("style", name);
    }

    public static int findStyle(String name) {
        return find("style", name);
    }

    public static int anim(String name) {
        return find("anim", name);
    }

    public static int getAnim(String name) {
        return find("anim", name);
    }

    public static int getAnimId(String name) {
        return find("anim", name);
    }

    public static int getAnimRes(String name) {
        return find("anim", name);
    }

    public static int array(String name) {
        return find("array", name);
    }

    // ---- id -> value

    public static String getString(int id) {
        // Throws Resources.NotFoundException for id 0 or for any id with no string, so a failed
        // name lookup surfaces here.
        return getResources().getString(id);
    }

    public static String getString(int id, Object... args) {
        // Formats with the String.format rules; for example, a text "%1$d coins" with the argument
        // 5 gives "5 coins".
        return getResources().getString(id, args);
    }

    public static String string(int id) {
        // Unlike string(String) above, which returns an id, this returns the text.
        return getString(id);
    }

    public static String stringOf(int id) {
        return getString(id);
    }

    public static String text(int id) {
        return getString(id);
    }

    public static String textOf(int id) {
        return getString(id);
    }

    /**
     * The text of the named string.
     */
    public static String textOf(String name) {
        // Two steps, name to id and then id to text, so a missing name fails in the second step.
        return getString(getStringId(name));
    }

    public static String getText(int id) {
        return getString(id);
    }

    public static String getValue(int id) {
        return getString(id);
    }

    public static String getResString(int id) {
        return getString(id);
    }

    public static String getStringFromId(int id) {
        return getString(id);
    }

    public static String formatString(int id, Object... args) {
        // This and the next aliases all format through getString(int, Object...).
        return getString(id, args);
    }

    public static String formatResource(int id, Object... args) {
        return getString(id, args);
    }

    public static String getFormattedString(int id, Object... args) {
        return getString(id, args);
    }

    public static String getFormatted(int id, Object... args) {
        return getString(id, args);
    }

    public static String format(int id, Object... args) {
        return getString(id, args);
    }

    /**
     * The text of a string resource that names something, such as the source part of an event key.
     */
    public static String nameOf(int id) {
        return getString(id);
    }

    public static int getColor(int id) {
        // Reads the colour without a theme, as a packed ARGB int. A result of 0 can only mean a
        // transparent colour, because a missing id throws.
        return getResources().getColor(id);
    }

    public static int color(int id) {
        // color(int) returns the colour value, while color(String) returns the id.
        return getColor(id);
    }

    public static int colorValue(int id) {
        return getColor(id);
    }

    public static int resolveColor(int id) {
        return getColor(id);
    }

    public static Drawable getDrawable(int id) {
        // Also read without a theme; a missing id throws rather than returning null.
        return getResources().getDrawable(id);
    }

    public static float getDimension(int id) {
        // The raw dimension in pixels, already scaled for density (and for font scale with sp
        // units); it is a float and not rounded.
        return getResources().getDimension(id);
    }

    /**
     * In dp, like the sizes the attribute parsers resolve.
     */
    public static int getDimen(int id) {
        // Converts the pixel value back to dp with rounding: at density 2.0 a 25 px dimension
        // gives 12.5 + 0.5, which truncates to 13.
        return px2dip(getDimension(id));
    }

    public static int dimensionPixelOffset(int id) {
        // getDimensionPixelOffset truncates the pixel value toward zero. getDimensionPixelSize
        // rounds it and keeps any non-zero size at least 1 px.
        return getResources().getDimensionPixelOffset(id);
    }

    public static int getDimensionPixelSize(int id) {
        return getResources().getDimensionPixelSize(id);
    }

    // ---- dp and px, screen size in px

    public static int dp(float dp) {
        // Scales by density and adds 0.5 before the int cast, so positive values round to the
        // nearest pixel: 10 dp at density 2.75 gives 27.5 + 0.5 = 28 px.
        return (int) (dp * displayMetrics().density + 0.5f);
    }

    public static int dpToPx(float dp) {
        return dp(dp);
    }

    public static int dp2px(float dp) {
        return dp(dp);
    }

    public static int dip2px(float dp) {
        return dp(dp);
    }

    public static int dipToPx(float dp) {
        return dp(dp);
    }

    public static int pxToDp(float px) {
        // The inverse rounding: 100 px at density 3.0 gives 33.33 + 0.5, which truncates to 33 dp.
        return (int) (px / displayMetrics().density + 0.5f);
    }

    public static int px2dip(float px) {
        return pxToDp(px);
    }

    public static int getScreenWidth() {
        // Pixels of the display in its current orientation, so width and height swap when the
        // screen rotates.
        return displayMetrics().widthPixels;
    }

    public static int screenWidth() {
        return getScreenWidth();
    }

    public static int getScreenHeight() {
        return displayMetrics().heightPixels;
    }

    public static int screenHeight() {
        return getScreenHeight();
    }

    public static int getScreenShortSide() {
        // Independent of orientation: on a 1080 by 2340 screen this is 1080 in portrait and
        // landscape alike.
        return Math.min(getScreenWidth(), getScreenHeight());
    }

    public static int getScreenLongSide() {
        // The other side of the same pair, 2340 in that example.
        return Math.max(getScreenWidth(), getScreenHeight());
    }
}
