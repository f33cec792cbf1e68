/*
 * Returns the ANDROID_ID secure setting, read through the given context's content resolver.
 */
package app.net.tls;

import android.content.Context;
import android.provider.Settings;

/**
 * 设备标识
 */
public final class DeviceInfo {
    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
