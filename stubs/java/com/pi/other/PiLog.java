// Stand-in of the pi plug-in host: the host's error log.
package com.pi.other;

import android.util.Log;

public final class PiLog {
    public static void piError(String msg) {
        Log.e("PiLog", String.valueOf(msg));
    }
}
