/*
 * Inspects the host app's manifest, package and assets for SDK requirements and gathers each
 * failure as a LintIssue in one shared collector. The constructor captures package manager,
 * package name, target SDK, the debuggable flag and a force mask; runChecks then runs seven checks
 * in fixed order, each reading that state and either returning true or recording an issue. The
 * issues are shown in a dialog when the prompt config enables it, and are reported and logged
 * whenever at least one exists. Bits of the mask make individual checks report even when the app
 * passes.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import cn.m4399.operate.provider.ConfigModel;

/**
 * Static lint rules for the SDK and configurations.
 */
public class SdkLint {
    final String packageName;
    final int targetSdkVersion;
    final boolean debuggable;
    final int mask;
    final IssueCollector output;
    final ConfigModel.PromptConfig options;
    final PackageManager packageManager;

    /**
     * Target SDK comes from the application info, so checks that use it compare against what the
     * app declares, not the device's API level.
     */
    public SdkLint(Context context, boolean debuggable, ConfigModel.PromptConfig options) {
        this.packageManager = context.getPackageManager();
        this.packageName = context.getPackageName();
        this.targetSdkVersion = context.getApplicationInfo().targetSdkVersion;
        this.debuggable = debuggable;
        this.mask = readLintMask();
        this.options = options;
        this.output = new IssueCollector();
    }

    // An optional flag file holds a binary mask that forces the matching checks to report their issues.
    private int readLintMask() {
        // The file sits in the SDK main directory; its content is trimmed and parsed in base 2, so
        // "101" gives 5, forcing the checks with flags 1 and 4 (debuggable and activity size
        // mode).
        String mockFlag =
                FileUtils.readFile(
                        OperateSdk2.getOptions().getMainDir() + "/sdk_lint_flag"
                );
        try {
            if (!TextUtils.isEmpty(mockFlag)) {
                Logger.verbose("sdk lint mock flag red: %s", mockFlag);
                return Integer.parseInt(mockFlag.trim(), 2);
            }
        } catch (Throwable ignored) {
        }

        // A missing, empty or non-binary file, or any error while parsing, leaves the mask at 0 so
        // no check is forced.
        return 0;
    }

    private boolean hasFlag(int flag) {
        // True only when every bit of flag is set in the mask; each check passes a single bit, so
        // with mask 5 hasFlag(4) is true and hasFlag(2) false.
        return (mask & flag) == flag;
    }

    void runChecks(Activity activity) {
        final long start = System.currentTimeMillis();
        Logger.verbose("Start of SdkLint: %s", this);

        // The list order fixes the order of issues in the collector and therefore in the dialog,
        // report and log.
        List<LintCheck> checks = new ArrayList<>();
        checks.add(new DebuggableCheck());
        checks.add(new FileProviderCheck());
        checks.add(new ActivitySizeModeCheck());
        checks.add(new ActivityCheck());
        checks.add(new ServiceCheck());
        checks.add(new PermissionCheck());
        checks.add(new AssetsCheck());
        // Return values are not consulted, so every check runs even after an earlier one records
        // an issue.
        for (LintCheck check : checks) {
            check.check();
        }

        showResults(activity);

        final long end = System.currentTimeMillis();
        Logger.verbose("End of SdkLint, consumed(ms): %s", end - start);
    }

    @NonNull
    @Override
    public String toString() {
        return "SdkLint{" +
                "pkgName='" + packageName + '\'' +
                ", targetSdkVersion=" + targetSdkVersion +
                ", debuggable=" + debuggable +
                ", mask=" + mask +
                ", output=" + output +
                '}';
    }

    void showResults(Activity activity) {
        // Nothing is shown, reported or logged when no check recorded an issue.
        if (output.issues.size() > 0) {
            if (options.enabled) {
                // The dialog depends on the prompt config's enabled flag, but the error report and
                // the log entry are produced regardless of it.
                new InitIssuesDialog(activity, output.issues, options).show();
            }
            new ErrorReporter()
                    .withAction("init.check")
                    .withKeyValue("issues", output.toJson())
                    .send();
            Logger.error("SDK Lint Result: %s", output.describe(options));
        }
    }

    private interface LintCheck {
        /**
         * Returns true when nothing was found and false once an issue was recorded, because
         * IssueCollector.add always returns false.
         */
        boolean check();
    }

    /**
     * The `debuggable` flag of the application is enabled.
     */
    private class DebuggableCheck implements LintCheck {
        @Override
        public boolean check() {
            // Passes only when the app is not debuggable and flag 1 is clear.
            if (!debuggable && !hasFlag(1)) {
                return true;
            }

            LintIssue issue = new LintIssue(
                    "debuggable_flag",
                    ResourceIds.stringId("m4399_ope_init_issue_debug_state_subject"),
                    ResourceIds.stringId("m4399_ope_init_issue_debug_state_desc")
            );
            return output.add(issue);
        }
    }

    /**
     * The file provider of the SDK is not configured correctly.
     */
    private class FileProviderCheck implements LintCheck {
        private static final String PROVIDER_CLASS = "cn.m4399.operate.OpeFileProvider";

        @Override
        public boolean check() {
            // For package "com.example.game" the expected authority is
            // "com.example.game.operate.FileProvider"; it and the provider class are handed on as
            // description arguments.
            String authorities = packageName + ".operate.FileProvider";
            LintIssue issue = new LintIssue(
                    "file_provider",
                    ResourceIds.stringId("m4399_ope_init_issue_file_provider_subject"),
                    ResourceIds.stringId("m4399_ope_init_issue_file_provider_desc"),
                    PROVIDER_CLASS,
                    authorities
            );

            // Flag 2 forces the issue; otherwise it is raised only for apps targeting API 24 or
            // later whose provider PackageInspector does not accept.
            if (hasFlag(2)
                    || (targetSdkVersion >= Build.VERSION_CODES.N
                    && !PackageInspector.isFileProviderSafe(packageManager, packageName))) {
                return output.add(issue);
            }

            return true;
        }
    }

    /**
     * The activity size mode of the application is incorrect.
     */
    private class ActivitySizeModeCheck implements LintCheck {
        @Override
        public boolean check() {
            LintIssue issue = new LintIssue(
                    "activity_size_mode",
                    ResourceIds.stringId("m4399_ope_init_issue_activity_size_mode_subject"),
                    ResourceIds.stringId("m4399_ope_init_issue_activity_size_mode_desc")
            );

            // Unlike the file provider check, this compares the device's API level, not the target
            // SDK, against 24; flag 4 forces the issue.
            if (hasFlag(4)
                    || (DeviceInfo.apiLevel >= Build.VERSION_CODES.N
                    && !PackageInspector.isAppResizeable(packageManager, packageName))) {
                return output.add(issue);
            }

            return true;
        }
    }

    /**
     * Some activities used in SDK are absents.
     */
    private class ActivityCheck implements LintCheck {
        private final String[] activities = {
                "cn.m4399.operate.component.OperateActivity",
                "cn.m4399.operate.recharge.RechargeActivity",
                "com.alipay.sdk.app.H5PayActivity",
                "cn.com.chinatelecom.account.sdk.ui.AuthActivity",
                "cn.com.chinatelecom.account.sdk.ui.PrivacyWebviewActivity",
                "cn.m4399.operate.account.onekey.cu.CuLoginActivity",
                "cn.m4399.operate.account.onekey.cu.CuPrivacyContentActivity",
                "com.cmic.gen.sdk.view.GenLoginAuthActivity",
                "com.tencent.cloud.huiyansdkface.facelight.ui.FaceVerifyActivity",
                "com.tencent.cloud.huiyansdkface.facelight.ui.FaceGuideActivity",
                "com.tencent.cloud.huiyansdkface.facelight.ui.FaceProtocalActivity",
        };

        @Override
        public boolean check() {
            LintIssue issue = new LintIssue(
                    "activities_required",
                    ResourceIds.stringId("m4399_ope_init_issue_activity_required_subject"),
                    ResourceIds.stringId("m4399_ope_init_issue_activity_required_desc")
            );

            // Flag 8 lists every required activity; otherwise only those PackageInspector reports
            // missing are appended, and an empty result passes.
            if (hasFlag(8)) {
                return output.add(issue.appendAll(activities));
            }

            List<String> missingActivities =
                    PackageInspector.getMissingActivities(packageManager, packageName, activities);
            if (missingActivities.size() != 0) {
                return output.add(issue.appendAll(missingActivities));
            }

            return true;
        }
    }

    /**
     * Some services used in SDK are absents.
     */
    private class ServiceCheck implements LintCheck {
        private final String[] services = {
                "cn.m4399.operate.video.record.container.RecordService"
        };

        @Override
        public boolean check() {
            LintIssue issue = new LintIssue(
                    "services_required",
                    ResourceIds.stringId("m4399_ope_init_issue_service_required_subject"),
                    ResourceIds.stringId("m4399_ope_init_issue_service_required_desc")
            );

            // Same pattern with flag 16 for the single required service.
            if (hasFlag(16)) {
                return output.add(issue.appendAll(services));
            }

            List<String> missingServices =
                    PackageInspector.getMissingServices(packageManager, packageName, services);
            if (missingServices.size() != 0) {
                return output.add(issue.appendAll(missingServices));
            }

            return true;
        }
    }

    /**
     * Some required permissions are absents.
     */
    private class PermissionCheck implements LintCheck {
        private static final String INSTALL_PERMISSION = "android.permission.REQUEST_INSTALL_PACKAGES";
        private static final String STORAGE_PERMISSION = "android.permission.READ_EXTERNAL_STORAGE";
        private final String[] permissions = {
                "android.permission.INTERNET",
                "android.permission.ACCESS_WIFI_STATE",
                "android.permission.ACCESS_NETWORK_STATE",
                "android.permission.CHANGE_NETWORK_STATE",
                "android.permission.CHANGE_WIFI_STATE",
                "android.permission.GET_TASKS",
        };

        @Override
        public boolean check() {
            LintIssue issue = new LintIssue(
                    "permissions_required",
                    ResourceIds.stringId("m4399_ope_init_issue_permission_required_subject"),
                    ResourceIds.stringId("m4399_ope_init_issue_permission_required_desc")
            );
            if (hasFlag(32)) {
                return output.add(issue.appendAll(permissions));
            }

            // Permissions are compared against the list PackageInspector returns for the package,
            // so an entry counts as present when that list contains it; flag 32 instead lists only
            // the six base permissions, without the two conditional ones.
            List<String> missing = new ArrayList<>();
            List<String> granted = PackageInspector.getRequestedPermissions(packageManager, packageName);
            for (String permission : permissions) {
                if (!granted.contains(permission)) {
                    missing.add(permission);
                }
            }
            // Checks required permissions additionally.
            if (targetSdkVersion >= Build.VERSION_CODES.O && !granted.contains(INSTALL_PERMISSION)) {
                missing.add(INSTALL_PERMISSION);
            }
            if (targetSdkVersion < Build.VERSION_CODES.TIRAMISU && !granted.contains(STORAGE_PERMISSION)) {
                missing.add(STORAGE_PERMISSION);
            }
            if (missing.size() > 0) {
                return output.add(issue.appendAll(missing));
            }
            return true;
        }
    }

    /**
     * Some required file assets are absents.
     */
    private class AssetsCheck implements LintCheck {
        private final String[] assets = {
                "m4399_ope_fab_hide_animation.gif",
                "models/face-tracker-v001/yt_model_config.ini",
        };

        @Override
        public boolean check() {
            LintIssue issue = new LintIssue(
                    "assets_required",
                    ResourceIds.stringId("m4399_ope_init_issue_assets_required_subject"),
                    ResourceIds.stringId("m4399_ope_init_issue_assets_required_desc")
            );
            // Flag 64 lists both asset paths; otherwise only those reported missing are appended.
            if (hasFlag(64)) {
                return output.add(issue.appendAll(assets));
            }

            List<String> missingAssets = PackageInspector.getMissingAssets(assets);
            if (missingAssets.size() > 0) {
                return output.add(issue.appendAll(missingAssets));
            }

            return true;
        }
    }

    static class IssueCollector {
        /**
         * Filled in run order by add; showResults treats a non-empty list as failure.
         */
        List<LintIssue> issues = new ArrayList<>();

        /**
         * Serialises anchor, name and desc of each issue into a JSON array, leaving out the
         * appended body lines; on any exception it returns "{}", an object rather than an array.
         */
        String toJson() {
            try {
                JSONArray jsonArray = new JSONArray();

                for (int i = 0; i < issues.size(); i++) {
                    LintIssue issue = issues.get(i);
                    JSONObject obj = new JSONObject();
                    obj.put("anchor", issue.anchor);
                    obj.put("name", issue.name);
                    obj.put("desc", issue.desc);

                    jsonArray.put(i, obj);
                }

                return jsonArray.toString();
            } catch (Exception e) {
                // Falls back to an empty JSON object below.
            }

            return "{}";
        }

        String describe(ConfigModel.PromptConfig options) {
            // Starts with the prompt title, then per issue a line "name: url#anchor", a
            // tab-indented description and any appended item lines.
            StringBuilder msg = new StringBuilder(options.promptTitle);
            for (int i = 0; i < issues.size(); i++) {
                LintIssue issue = issues.get(i);
                msg.append("\n"
                        ).append(issue.name
                        ).append(": "
                        ).append(issue.anchored(options.issuesUrl)
                        // No end delimiter for issue description.
                        ).append("\n\t"
                        ).append(issue.desc);

                if (issue.body.length() != 0) {
                    msg.append(issue.body);
                }
            }

            return msg.toString();
        }

        /**
         * Always records the issue and returns false, which each check returns directly to signal
         * failure.
         */
        boolean add(LintIssue issue) {
            issues.add(issue);
            return false;
        }
    }

    /**
     * Represents a issue for sdk.
     */
    static class LintIssue {
        /**
         * anchor is reported in the JSON and also used as the URL fragment by anchored.
         */
        String anchor;
        String name;
        String desc;

        /**
         * Holds extra item lines, each prefixed with a newline and tab so describe prints them
         * indented under the description.
         */
        private final StringBuilder body = new StringBuilder();

        /**
         * Name and description are resolved to strings once, at construction; descArgs are handed
         * to ResourceIds.getString with the description id, and only the file provider check
         * passes any.
         */
        LintIssue(String anchor,
                  int nameId,
                  int descId,
                  Object... descArgs) {
            this.anchor = anchor;
            this.name = resolve(nameId);
            this.desc = resolve(descId, descArgs);
        }

        private String resolve(int resId, Object... args) {
            return ResourceIds.getString(resId, args);
        }

        /**
         * Both overloads append every element in the given order and return this, so a check can
         * add the issue and its items in one expression.
         */
        LintIssue appendAll(Iterable<? extends CharSequence> msgs) {
            for (CharSequence msg : msgs) {
                // The order of the issues of missing item will influenced by the sequence of the
                // elements being pushed in.
                body.append("\n\t").append(msg);
            }
            return this;
        }

        LintIssue appendAll(final String[] msgs) {
            for (String msg : msgs) {
                body.append("\n\t").append(msg);
            }
            return this;
        }

        String anchored(String url) {
            // With issuesUrl "U" and anchor "file_provider" the result is "U#file_provider"; a
            // null url gives "null#file_provider".
            return url + "#" + anchor;
        }
    }
}
