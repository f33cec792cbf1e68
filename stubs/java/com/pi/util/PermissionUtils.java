// Stand-in of the pi plug-in host: answers from the permissions the app holds now (LOCATION is fine and coarse location).
package com.pi.util;

import android.Manifest;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PermissionUtils {
    private final List<String> permissions = new ArrayList<>();
    private FullCallback callback;

    public static PermissionUtils permission(String... groups) {
        PermissionUtils utils = new PermissionUtils();
        for (String group : groups) {
            if ("LOCATION".equals(group)) {
                Collections.addAll(utils.permissions, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
            } else {
                utils.permissions.add(group);
            }
        }
        return utils;
    }

    public PermissionUtils callback(FullCallback callback) {
        this.callback = callback;
        return this;
    }

    public void request() {
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            boolean ok = AppUtil.getApp().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
            (ok ? granted : denied).add(permission);
        }
        if (callback == null) {
            return;
        }
        if (denied.isEmpty()) {
            callback.onGranted(granted);
        } else {
            callback.onDenied(new ArrayList<String>(), denied);
        }
    }

    public interface FullCallback {
        void onGranted(List<String> permissionsGranted);

        void onDenied(List<String> permissionsDeniedForever, List<String> permissionsDenied);
    }
}
