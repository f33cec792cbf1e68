/*
 * Caches access codes in shared preferences under a key built from the device id, the first
 * non-loopback IPv4 address, the scope and the authcode. Both readAccessCode and verifyAccessCode
 * build their key with buildCacheKey, so an entry written by verifyAccessCode is found only while
 * the device keeps the same local address. With no such address, both calls give up and return
 * null or false. clearAccessCodes removes every entry whose key starts with the shared
 * "accessCode" prefix.
 */
package app.net.tls;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Set;

/**
 * accessCode缓存
 */
public class AccessCodeCache {

    private static final String versionKey = "v";

    private static Boolean enabled = true;

    /**
     * Walks interfaces and their addresses in enumeration order and returns the first IPv4 address
     * that is not loopback, as dotted text; IPv6 addresses are skipped, and a SocketException or
     * no match gives null.
     */
    private static String getLocalIp() {
        try {
            Enumeration<NetworkInterface> e = NetworkInterface
                    .getNetworkInterfaces();
            while (e.hasMoreElements()) {
                NetworkInterface item = e.nextElement();
                Enumeration<InetAddress> addresses = item
                        .getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress ip = addresses.nextElement();
                    if (!ip.isLoopbackAddress()
                            && ip instanceof Inet4Address) {
                        return ip.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
        }

        return null;
    }

    public static String readAccessCode(Context context, String scope, String authcode) {
        try {
            String key = buildCacheKey(context, scope, authcode);
            if (!AuthConfig.isNotBlank(key)) {
                return null;
            }

            return AuthPrefs.getAuthString(context, key);
        } catch (Exception e) {
        }
        return null;
    }

    public static void clearAccessCodes(Context context) {
        // The loop iterates the map from getAll while removals go through a separate editor, and
        // commit writes them synchronously.
        SharedPreferences preference = context.getSharedPreferences("cuAuthCacheName", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        Set<String> keys = preference.getAll().keySet();
        for (String key : keys) {
            if (key.startsWith("accessCode")) {
                editor.remove(key);
            }
        }
        editor.commit();
    }

    public static boolean verifyAccessCode(Context context, String scope,
                                           String authcode, String code) {
        if (!AuthConfig.isNotBlank(code)) {
            return false;
        }

        String key = buildCacheKey(context, scope, authcode);
        if (!AuthConfig.isNotBlank(key)) {
            return false;
        }

        // Stores code under the key and returns what saveString reports; no existing value is
        // compared.
        return AuthPrefs.saveString(context, key, code);
    }

    private static String buildCacheKey(Context context, String scope,
                                        String authcode) {
        String deviceId = DeviceInfo.getDeviceId(context);
        String ip = getLocalIp();
        String key = null;
        // Without an IP the key stays null, which both callers treat as a miss.
        if (AuthConfig.isNotBlank(ip)) {
            key = "accessCode" + deviceId + ip + scope + authcode;
        } else {
            key = null;
        }
        return key;
    }
}
