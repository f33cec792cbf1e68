/*
 * Caches the screen density from a Context's display metrics in static fields; toString reports 0
 * until init has run.
 */
package app.net.tls;

import android.content.Context;
import android.util.DisplayMetrics;

public final class DisplayDensity {
    private static float densityDpi;
    private static DisplayMetrics metrics;
    private static float density;

    public static void init(final Context con){
        metrics = new DisplayMetrics();
        metrics = con.getResources().getDisplayMetrics();
        densityDpi = metrics.densityDpi;
        // Scales against the 160 dpi baseline, so 480 dpi gives 3.0.
        density = densityDpi / 160f;
    }

    @Override
    public final String toString(){
        return " dmDensityDpi:" + densityDpi;
    }
}
