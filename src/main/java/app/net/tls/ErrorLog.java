/*
 * Logs the message at error level under a fixed tag, and String.valueOf turns null into "null".
 */
package app.net.tls;

import android.util.Log;

/**
 * 错误日志
 */
public final class ErrorLog {
    public static void log(String message) {
        Log.e("cuAuth", String.valueOf(message));
    }
}
