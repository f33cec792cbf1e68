/*
 * Builds the request parameters an SDK client sends and computes request signatures.
 * buildRequestParams packs SDK, app and device details into up to three JSON strings under the
 * keys "sdk", "app" and "device" of one Params map. signRequest joins the URL, timestamp, key and
 * sorted params into one string, hashes it, and keeps a slice of the hex digest. main signs one
 * sample request and prints the result beside a fixed string so the two can be compared by eye.
 */
package cn.m4399.operate;

import android.content.pm.PackageInfo;

import cn.m4399.operate.result.Params;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONStringer;

public class ApiRequestBuilder {

    public static final int STATUS_OK = 200;
    public static final String FACE_DETECTOR_URL = "https://service.api.example/facedetector";

    public static Params<String, String> buildRequestParams(String appId, String groupId, String pkgName) {
        Params<String, String> ret = new Params<>();

        // Each section has its own try, so a failure while writing one JSON object leaves out only
        // that key and the others are still put.
        JSONStringer jsonInfo = new JSONStringer();
        try {
            jsonInfo.object().key("versionName").value("1.0.1-SNAPSHOT").key("versionCode").value(8L).endObject();
            ret.put("sdk", jsonInfo.toString());
        } catch (Exception e) {
        }

        try {
            jsonInfo = new JSONStringer();
            // When no package info is found for pkgName, the "app" key is left out of the result.
            PackageInfo packageInfo = AppUtils.getPackageInfo4(pkgName);
            if (packageInfo != null) {
                jsonInfo.object().key("appid").value(appId).key("group").value(groupId)
                        .key("pkgName").value(packageInfo.packageName)
                        .key("versionName").value(packageInfo.versionName)
                        .key("versionCode").value(packageInfo.versionCode).endObject();
                ret.put("app", jsonInfo.toString());
            }
        } catch (Exception e) {
        }

        try {
            jsonInfo = new JSONStringer();
            jsonInfo.object().key("platform").value("Android")
                    .key("model").value(DeviceInfo.model)
                    .key("version").value(DeviceInfo.version)
                    .key("apiLevel").value(DeviceInfo.apiLevel).endObject();
            ret.put("device", jsonInfo.toString());
        } catch (Exception e) {
        }

        return ret;
    }

    public static String signRequest(String url, Map<String, String> params, final String ak, final String timestamp) {
        // The URL is lowercased first, so "/API-check.html" and "/api-check.html" give the same
        // signature.
        StringBuilder builder = new StringBuilder(url.toLowerCase());
        builder.append("&").append(timestamp).append("&").append(ak);

        // Sorting the keys makes the signature independent of map iteration order; for example
        // appid, group, platform and uid are always appended in that order as
        // "&appid=...&group=...".
        List<String> keys = new ArrayList<>(params.keySet());
        Collections.sort(keys);
        for (String k : keys) {
            builder.append("&").append(k).append("=").append(params.get(k));
        }

        // Only hex characters 10 through 19 of the digest are kept, so every signature is 10
        // characters long.
        return Md5Util2.md5Hex(builder.toString()).substring(10, 20);
    }

    public static void main(String[] args) {
        Map<String, String> params = new HashMap<>();
        params.put("platform", "1");
        params.put("group", "1");
        params.put("appid", "YOUR_APP_ID");
        params.put("uid", "79999007");

        String sign = signRequest("/api-check.html", params, "testsecret", "1668063598");

        System.out.printf("%s\n%s\n", sign, "d9f8cbde05");
    }
}
