// Stand-in for the Shumei device-id SDK: derives a device id from the options it is given and the device.
package com.ishumei.mirror.smantifraud;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.security.MessageDigest;
import java.util.Set;

public final class SmAntiFraud {
    private static String deviceId = "";

    private SmAntiFraud() {
    }

    public static class SmOption {
        String organization;
        String appId;
        String publicKey;
        String channel;
        Set<String> notCollect;

        public void setOrganization(String organization) {
            this.organization = organization;
        }

        public void setAppId(String appId) {
            this.appId = appId;
        }

        public void setPublicKey(String publicKey) {
            this.publicKey = publicKey;
        }

        public void setChannel(String channel) {
            this.channel = channel;
        }

        public void setNotCollect(Set<String> notCollect) {
            this.notCollect = notCollect;
        }
    }

    /**
     * The id is a SHA-256 of the organization, the app id and the device's Android id and
     * hardware names; it stays empty until this is called.
     */
    public static synchronized void create(Context context, SmOption option) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String seed = option.organization + '|' + option.appId + '|' + androidId + '|'
                + Build.MANUFACTURER + '|' + Build.MODEL + '|' + Build.FINGERPRINT;
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(seed.getBytes("UTF-8"))) {
                hex.append(String.format("%02x", b));
            }
            deviceId = hex.toString();
        } catch (Exception e) {
            deviceId = "";
        }
    }

    public static String getSDKVersion() {
        return "stand-in";
    }

    public static synchronized String getDeviceId() {
        return deviceId;
    }
}
