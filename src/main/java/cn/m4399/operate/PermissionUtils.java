/*
 * Reports whether the app's own package currently holds a named permission, using the package
 * manager's check.
 */
package cn.m4399.operate;

import android.content.Context;
import android.content.pm.PackageManager;

public class PermissionUtils {
    /**
     * @param permission 权限名称
     * @return 是否已经获取某项权限
     */
    public static boolean hasPermission(Context context, String permission) {
        PackageManager pm = context.getPackageManager();

        return PackageManager.PERMISSION_GRANTED == pm.checkPermission(permission, context.getPackageName());
    }
}
