// Stand-in of the pi plug-in host: reads an asset of the app as UTF-8 text, null when missing.
package com.pi.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public final class AssetsUtils {
    public static String getStringContent(String fileName) {
        try (InputStream in = AppUtil.getApp().getAssets().open(fileName)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } catch (Exception e) {
            return null;
        }
    }
}
