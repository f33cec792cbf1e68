/*
 * Turns a server-described action (ActionInfo) into an on-device effect: starting an intent,
 * showing a popup or toast, opening an in-app or external link, or downloading a file. The entry
 * points launch, resumeAction, open and requestAction store the action in the shared static
 * pendingAction, and dispatch then runs a switch on the action type on the UI thread. App and box
 * actions go through prepareIntent, which falls back once to the action's fallback type and args
 * when the intent cannot run. Downloads go through download, optionally RedirectResolver, then
 * downloadApp and MyDownloadHandler, which shows a toast or dialog based on the task status. State
 * shared across calls lives in static fields, so each new launch overwrites the previous one.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import cn.m4399.operate.extension.index.LandscapeWebPage;
import cn.m4399.operate.provider.SdkCore;
import cn.m4399.operate.result.Result;
import cn.m4399.operate.support.network.ApiRequest;
import cn.m4399.operate.ui.base.BaseDialog;
import cn.m4399.operate.ui.base.MessageDialog;
import cn.m4399.operate.ui.base.ProgressDialog;

public class ActionLauncher {

    private static final String enterIndexUrl = "https://api.example/openapiv2/enter-index.html";

    /**
     * Set only by setCloudRuntime; when true, both jump methods show a toast and return without
     * doing anything else.
     */
    private static boolean cloudRuntime;
    /**
     * Result code of the last dispatch branch, startIntent call or resumeAction call; this is the
     * value that launch and resumeAction return.
     */
    private static int actionCode;
    /**
     * Trace copied from the intent extras by prepareIntent; reportAction and showDownloadDialog
     * use it whenever their own args carry no trace.
     */
    private static String externalTrace = "";
    /**
     * Set by prepareIntent when the intent cannot run; download reads it so a fallback download is
     * not cut short by the already-installed toast.
     */
    private static boolean intentUnsupported;
    private static final String weiboPackage = "com.sina.weibo";
    /**
     * The action currently being handled; dispatch, prepareIntent and startIntent all read its
     * resultJson and fallback fields.
     */
    private static ActionInfo pendingAction;
    /**
     * True only after open and until the next launch or resumeAction call; it makes download
     * actions use the loaded fallback config.
     */
    private static boolean deferred;

    /**
     * Resets deferred so a download action uses its own args, then dispatches the action type with
     * a fresh intent.
     */
    public static int launch(@NonNull Activity activity, @NonNull ActionInfo actionInfo) {
        pendingAction = actionInfo;
        deferred = false;

        Intent intent = new Intent();
        return dispatch(
                activity,
                intent,
                pendingAction.actionType,
                pendingAction.actionArgs
        );
    }

    /**
     * Returns 37 without dispatching when no action is pending or the key differs from
     * pendingAction.key. On a match, the current SDK activity is used and the caller's intent (or
     * a fresh one if null) becomes the base for app/box intents.
     */
    public static int resumeAction(String key, Intent intent) {
        actionCode = 37;
        deferred = false;
        if (intent == null) {
            intent = new Intent();
        }
        if (pendingAction != null && key.equals(pendingAction.key)) {
            return dispatch(
                    getProvider().getActivity(),
                    intent,
                    pendingAction.actionType,
                    pendingAction.actionArgs
            );
        } else {
            return actionCode;
        }
    }

    /**
     * Compares dotted numeric versions part by part, returning 1, 0 or -1. Example: "1.10" vs
     * "1.9" gives 10-9=1, so 1; "1.2" vs "1.2.0" matches on the shared parts, and the extra "0" is
     * not above zero, so 0. An empty or null b always returns 1.
     */
    public static int compareVersion(String a, String b) {
        if (a.equals(b)) {
            return 0;
        }

        if (TextUtils.isEmpty(b)) {
            return 1;
        }

        String[] v1 = a.split("\\.");
        String[] v2 = b.split("\\.");
        int ret = 0;
        int i = 0;
        // Stops at the first differing part; i then marks where the shorter array ended or where
        // the difference was found.
        for (; i < Math.min(v1.length, v2.length); i++) {
            ret = Integer.parseInt(v1[i]) - Integer.parseInt(v2[i]);
            if (ret != 0) {
                break;
            }
        }

        if (ret != 0) {
            return ret > 0 ? 1 : -1;
        } else {
            // The versions are equal so far, so any extra nonzero part decides the result, with a
            // longer a winning over a longer b.
            for (int j = i; j < v1.length; j++) {
                if (Integer.parseInt(v1[j]) > 0) {
                    return 1;
                }
            }
            for (int t = i; t < v2.length; t++) {
                if (Integer.parseInt(v2[t]) > 0) {
                    return -1;
                }
            }
            return 0;
        }
    }

    /**
     * Only a live activity gets the intent; the custom transition uses the options fields
     * buildCode and cacheSize. Any exception is sent through ErrorReporter together with the
     * intent and the activity's class name.
     */
    private static void startIntent(Activity activity, Intent intent) {
        try {
            if (AppCheck.isActivityAlive(activity)) {
                actionCode = 31;

                activity.startActivity(intent);

                OperateSdk2.Options options = OperateSdk2.getOptions();
                activity.overridePendingTransition(
                        options.buildCode,
                        options.cacheSize
                );

                // Reports with pendingAction's resultJson, so a pending action must already be set
                // before this runs.
                ClickEventReporter.reportEvent(45, pendingAction.resultJson);
            } else {
                if (activity != null) {
                    Logger.error("use Intent Failed, activity '%s' invalid",
                            activity.getClass().getName());
                } else {
                    Logger.debug("use Intent Failed, null activity");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            new ErrorReporter()
                    .withAction("operate.action.launch_app")
                    .withIntent(intent)
                    .withThrowable(e)
                    .withEntry(activity.getClass().getSimpleName())
                    .send();
        }
    }

    /**
     * jump to wechat action
     *
     * @param activity activity
     * @param content  content of the action need to process
     */
    public static void jumpToWechat(final Activity activity, final String content, final OperateErrorCallback callback) {
        // Content is copied to the clipboard and the toast is shown first; after a delay of 1000
        // ms, the pay-result watcher is started and the fixed launcher component is opened in a
        // new task.
        if (cloudRuntime) {
            AppNavigator.showToast(ResourceHelper2.getResId("m4399_ope_action_toast_cloud_not_support"));
            return;
        }

        final JSONObject resultJson = new JSONObject();
        try {

            resultJson.put("jumpPlatform", ResourceHelper2.getString(ResourceHelper2.getResId("m4399_record_publish_wechat")));
            if (AppCheck.isWeChatInstalled()) {
                ClipboardManager cmb = (ClipboardManager) activity
                        .getSystemService(Context.CLIPBOARD_SERVICE);
                cmb.setText(content);
                Toast.makeText(activity, ResourceHelper2.getResId("m4399_ope_action_toast_copy_search"), Toast.LENGTH_LONG).show();
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        PayResultWatcher.watchPayResult(activity, callback, resultJson);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.addCategory(Intent.CATEGORY_LAUNCHER);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        ComponentName cn = new ComponentName("com.tencent.mm",
                                "com.tencent.mm.ui.LauncherUI");
                        intent.setComponent(cn);
                        activity.startActivity(intent);
                    }
                }, 1000);
            } else {
                AppNavigator.showToast(ResourceHelper2.getResId("m4399_ope_action_toast_wechat_install"));
                callback.onError(3, "wechat not installed");
                // Event 203 below is reported on both paths; only this failure path adds a
                // jumpResult key to the JSON.
                resultJson.put("jumpResult", "failed");
            }

            ClickEventReporter.reportEvent(203, resultJson.toString());
        } catch (Exception e) {
            e.printStackTrace();
            callback.onError(3, e.getMessage());
        }
    }

    /**
     * Posts the key with the saved SDK pair to enterIndexUrl while a progress dialog is shown. On
     * success, the parsed ActionInfo replaces pendingAction and the callback receives code 0; on
     * failure it receives code 3, and special result codes also toast the server message. The
     * dialog is dismissed in both cases.
     */
    public static void requestAction(String key,
                                     final OperateErrorCallback callback) {
        final Dialog dialog = ProgressDialog.show3(getProvider().getActivity(), ResourceHelper2.getResId("m4399_ope_loading"));
        Map<String, String> params = SdkCore.getInstance().getSavedPair();
        params.put("key", key);
        ApiRequest.post()
                .setUrl(enterIndexUrl)
                .addBodyParams(params)
                .executeAsyncTyped(ActionInfo.class, new ResponseCallback<ActionInfo>() {
                    @Override
                    public void onResult(Result<ActionInfo> result) {
                        dialog.dismiss();
                        if (result.isSuccess()) {
                            pendingAction = result.getData();
                            callback.onError(0, result.getMessage());
                        } else {
                            if (result.isSpecialCode()) {
                                AppNavigator.showToastText(result.getMessage());
                            }
                            callback.onError(3, result.getMessage());
                        }
                    }
                });
    }

    /***
     * set cloud flag
     */
    public static void setCloudRuntime(JSONObject params) {
        // The flag is true only when the runtime value equals "yun"; a missing key gives an empty
        // string, so the flag is false.
        cloudRuntime = ("yun".equals(params.optString("runtime")));
    }

    private static SdkCore getProvider() {
        return SdkCore.getInstance();
    }

    /**
     * A popup is the confirm dialog without a download task, so its positive button only dismisses
     * it.
     */
    private static void showPopup(Activity activity, JSONObject object) {
        showConfirmDialog(activity, null, object);
    }

    /**
     * Shows the already-installed toast only when the game center is installed and no intent has
     * failed yet. Otherwise, an .apk url is downloaded directly, and any other url is first
     * resolved for a redirect on a background thread while a progress dialog is shown.
     */
    private static void download(Activity activity, JSONObject args, boolean fromAction) {
        boolean installed;
        if (AppCheck.isGameCenterInstalled() && !intentUnsupported) {
            installed = true;
        } else {
            installed = false;
        }
        if (installed && !intentUnsupported) {
            AppNavigator.showToast(ResourceHelper2.getResId("m4399_download_toast_install_already"));
        } else {
            String url = args.optString("url");
            if (url.contains(".apk")) {
                downloadApp(activity, args, fromAction);
            } else {
                final ProgressDialog dialog = new ProgressDialog(
                        activity,
                        ResourceHelper2.getResId("m4399_ope_loading")
                );
                dialog.show();
                // Resolve the redirected download url
                new Thread(new RedirectResolver(
                        url, args, activity, dialog, fromAction
                )).start();
            }
        }
    }

    /**
     * The switch runs inside runOnUiThread, so when called from another thread, the returned
     * actionCode can be the value from before this action's branch ran. Unknown types, including
     * the empty string that optString gives for a missing type, do nothing.
     */
    private static int dispatch(final Activity activity, final Intent intent, final String actionType,
                                final JSONObject actionArgs) {
        final String resultJson = pendingAction.resultJson;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (actionType) {
                    case "app":
                    case "box":
                        // actionCode is set later, by startIntent (31) or by the fallback
                        // dispatch.
                        prepareIntent(activity, intent, actionArgs, actionType);
                        break;
                    case "popup":
                        actionCode = 35;
                        showPopup(activity, actionArgs);
                        ClickEventReporter.reportEvent(49, resultJson);
                        reportAction(actionType, actionArgs);
                        break;
                    case "toast":
                        actionCode = 36;
                        AppNavigator.showToastText(actionArgs.optString("prompt"));
                        ClickEventReporter.reportEvent(50, resultJson);
                        reportAction(actionType, actionArgs);
                        break;
                    case "inner_link":
                        actionCode = 32;
                        openWebPage(activity, actionArgs);
                        ClickEventReporter.reportEvent(46, resultJson);
                        reportAction(actionType, actionArgs);
                        break;
                    case "outer_link":
                        actionCode = 33;
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(actionArgs.optString("url")));
                        activity.startActivity(intent);
                        ClickEventReporter.reportEvent(47, resultJson);
                        reportAction(actionType, actionArgs);
                        break;
                    case "download":
                        actionCode = 34;
                        // A deferred download without args loads the fallback config and downloads
                        // with its data, marked as not coming from the action.
                        if (ActionLauncher.deferred && actionArgs == null) {
                            SdkEnterConfig.loadFallbackArgs(new ResponseCallback<JSONObject>() {
                                @Override
                                public void onResult(Result<JSONObject> result) {
                                    ActionLauncher.download(activity, result.getData(), false);
                                    ClickEventReporter.reportClick(48);
                                }
                            });
                        } else {
                            ActionLauncher.download(activity, actionArgs, true);
                            ClickEventReporter.reportEvent(48, resultJson);
                        }
                        reportAction(actionType, actionArgs);
                        break;
                    default:
                        break;
                }
            }
        });
        return actionCode;
    }

    /**
     * Builds the intent from action, package, uri_data and the extra map. Integer and Boolean
     * extras keep their type, and every other value is put as a string. Box actions are pinned to
     * the game center package and carry uid, token and client id.
     */
    private static void prepareIntent(Activity activity, Intent intent, JSONObject actionArgs,
                                      String actionType) {
        intent.setAction(actionArgs.optString("action"));
        if (!TextUtils.isEmpty(actionArgs.optString("package"))) {
            intent.setPackage(actionArgs.optString("package"));
        }
        String data = actionArgs.optString("uri_data");
        if (!TextUtils.isEmpty(data)) {
            intent.setData(Uri.parse(data));
        }
        JSONObject extra = actionArgs.optJSONObject("extra");
        if (null != extra) {
            for (Iterator it = extra.keys(); it.hasNext(); ) {
                String key = (String) it.next();
                if (extra.opt(key) instanceof Integer) {
                    intent.putExtra(key, extra.optInt(key));
                } else if (extra.opt(key) instanceof Boolean) {
                    intent.putExtra(key, extra.optBoolean(key));
                } else {
                    intent.putExtra(key, extra.optString(key));
                }
            }
            // Change the trace from action.
            externalTrace = extra.optString("intent_external_trace");
        }
        // the box additionally gets uid, access_token and client_id
        String boxVersion = "";
        if ("box".equals(actionType)) {
            intent.setPackage("com.m4399.gamecenter");
            intent.putExtra("uid", getProvider().getUser().uid);
            intent.putExtra("access_token", getProvider().getUser().accessToken);
            intent.putExtra("client_id", getProvider().getLaunchInfo().basic.clientId);
            boxVersion = AppUtils.fetchGameCenterVersionName();
        }

        // A box intent also needs an installed game center whose version is at least
        // min_box_version; an empty version name counts as not installed.
        if (AppCheck.canResolve(intent)) {
            if (!"box".equals(actionType) ||
                    (!TextUtils.isEmpty(boxVersion) &&
                            ActionLauncher.compareVersion(boxVersion, actionArgs.optString("min_box_version")) >= 0)) {
                intentUnsupported = false;
                // Starts with the SDK's current activity, not the activity passed in.
                startIntent(getProvider().getActivity(), intent);
                // Record default platform action.
                reportAction(actionType, extra);
            } else {
                Logger.debug("intent is not supported");
                intentUnsupported = true;
                // The fallback goes through dispatch with a fresh intent. If its type is app or
                // box, prepareIntent runs again, but does not fall back a second time.
                if (actionArgs != pendingAction.fallbackArgs) {
                    dispatch(activity, new Intent(), pendingAction.fallbackType,
                            pendingAction.fallbackArgs);
                }
            }
        } else {
            Logger.debug("intent is not supported");
            intentUnsupported = true;
            if (actionArgs != pendingAction.fallbackArgs) {
                dispatch(activity, new Intent(), pendingAction.fallbackType,
                        pendingAction.fallbackArgs);
            }
        }
    }

    /**
     * handle the given action once the fallback config is loaded
     */
    public static void open(final Activity activity, ActionInfo actionInfo) {
        pendingAction = actionInfo;
        deferred = true;
        if (AppCheck.isActivityAlive(activity)) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SdkEnterConfig.loadFallbackArgs(new ResponseCallback<JSONObject>() {
                        @Override
                        public void onResult(Result<JSONObject> result) {
                            dispatch(activity, new Intent(), pendingAction.actionType,
                                    pendingAction.actionArgs);
                        }
                    });
                }
            });
        }
    }

    /**
     * Shared by popups (task is null) and downloads for packages other than the game center. The
     * positive button starts the task only when one is given, and the prompt is rendered as HTML.
     */
    private static void showConfirmDialog(Activity activity, final DownloadTask2 task, final JSONObject object) {
        new MessageDialog(activity, new BaseDialog.DialogBuilder()
                .setCancelable2(true)
                .setTitle2(object.optString("title"))
                .setNegativeButton(object.optString("negative_text"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }
                ).setPositiveButton(object.optString("positive_text"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                if (null != task) {
                                    task.start();
                                    AppNavigator.showToast(
                                            ResourceHelper2.getResId("m4399_download_toast_running")
                                    );
                                }
                            }
                        }
                ),
                Html.fromHtml(object.optString("prompt"))
        ).show();
    }

    /**
     * Download dialog used for the game center package. Cancel reports 197; confirm starts the
     * task and reports 198 when the download came from the action, or 196 when it came from the
     * fallback path.
     */
    private static void showDownloadDialog(Activity activity, final DownloadTask2 task,
                                           final JSONObject object, final boolean fromAction) {
        final String traces = TextUtils.isEmpty(object.optString("intent_external_trace"))
                ? externalTrace : object.optString("intent_external_trace");
        new DownloadDialog(activity, new BaseDialog.DialogBuilder()
                .setTitle2(object.optString("title"))
                .setNegativeButton(object.optString("negative_text"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                DownloadDialog.report(197, traces);
                            }
                        }
                ).setPositiveButton(object.optString("positive_text"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                if (null != task) {
                                    task.start();
                                    AppNavigator.showToast(
                                            ResourceHelper2.getResId("m4399_download_toast_running")
                                    );
                                }
                                DownloadDialog.report((fromAction ? 198 : 196), traces);
                            }
                        }
                ),
                object.optString("prompt")
        ).show();
    }

    /**
     * jump to weibo detail url
     *
     * @param activity activity
     * @param content  content of the action need to process
     * @param callback callback to response sdks
     */
    public static void jumpToWeibo(Activity activity, String content, OperateErrorCallback callback) {
        if (cloudRuntime) {
            AppNavigator.showToast(ResourceHelper2.getResId("m4399_ope_action_toast_cloud_not_support"));
            return;
        }

        JSONObject resultJson = new JSONObject();
        try {
            resultJson.put("jumpPlatform", ResourceHelper2.getString(ResourceHelper2.getResId("m4399_ope_action_name_weibo")));

            // Registers the pay-result watcher before starting the view intent whose uri puts
            // content after uid=.
            if (AppCheck.isPackageInstalled(weiboPackage)) {
                PayResultWatcher.watchPayResult(activity, callback, resultJson);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("sinaweibo://userinfo?uid=" + content));
                activity.startActivity(intent);
            } else {
                AppNavigator.showToast(ResourceHelper2.getResId("m4399_ope_action_toast_weibo_install"));
                callback.onError(3, "weibo client not installed");
                resultJson.put("jumpResult", "failed");
            }

            ClickEventReporter.reportEvent(203, resultJson.toString());
        } catch (Exception e) {
            e.printStackTrace();
            callback.onError(3, e.getMessage());
        }
    }

    /**
     * Adds nothing when args is null. Otherwise it sends event 199 with the type and the
     * url-encoded trace and location, using externalTrace when args have no trace.
     */
    private static void reportAction(String type, JSONObject args) {
        if (args == null) {
            return;
        }
        try {
            String external = args.optString("intent_external_trace");
            external = TextUtils.isEmpty(external) ? externalTrace : external;
            JSONObject json = new JSONObject()
                    .put("type", type)
                    .put("intent_external_trace", StringEncoder.urlEncode(external))
                    .put("location", StringEncoder.urlEncode(args.optString("location")));
            ClickEventReporter.reportEvent(199, json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static void openWebPage(Activity activity, JSONObject object) {
        LandscapeWebPage.openOriented(activity, object.optString("title"),
                object.optString("url"), object.optString("orientation"));
    }

    /**
     * Parsed server response for an action key. It holds the primary action, the fallback action
     * that prepareIntent uses, and the whole response kept as a string for event reports.
     */
    public static class ActionInfo implements ResponseParser {
        String resultJson;
        String key;
        String actionType;
        JSONObject actionArgs;
        String fallbackType;
        JSONObject fallbackArgs;

        @Override
        public boolean isSuccess(int resultCode, JSONObject raw) {
            // Success needs code 200 and a non-null result field; only then is parse expected to
            // fill the fields.
            return (raw.optInt("code") == 200) && !raw.isNull("result");
        }

        @Override
        public void parse(JSONObject raw) {
            JSONObject result = new JSONObject();
            try {
                // Wraps the raw response under "result" so resultJson has the same shape as the
                // server envelope.
                result.put("result", raw);
            } catch (Exception e) {
                e.printStackTrace();
            }
            resultJson = result.toString();

            key = raw.optString("key");
            actionType = raw.optString("action_type");
            fallbackType = raw.optString("fallback_type");
            // optJSONObject returns null when a key is missing or not an object, which is why
            // dispatch checks actionArgs for null on deferred downloads.
            actionArgs = raw.optJSONObject("action_args");
            fallbackArgs = raw.optJSONObject("fallback_args");
        }
    }

    /**
     * A deferred action uses the fallback config's url when that url is non-empty; otherwise it
     * uses the url in object. The handler starts with the url of the cached task for that url.
     */
    static void downloadApp(Activity activity, JSONObject object, boolean fromAction) {
        // A deferred action prefers the url of the loaded fallback config
        String url = deferred && !TextUtils.isEmpty(SdkEnterConfig.fallbackArgs.optString("url"))
                ? SdkEnterConfig.fallbackArgs.optString("url") : object.optString("url");
        new MyDownloadHandler(activity, object, fromAction).startDownload(DownloadHandler.getTask(url).getUrl());
    }

    static class MyDownloadHandler extends DownloadHandler {
        Activity activity;

        JSONObject object;

        boolean fromAction;

        MyDownloadHandler(Activity activity, JSONObject object, boolean fromAction) {
            this.activity = activity;
            this.object = object;
            this.fromAction = fromAction;
        }

        /**
         * Chooses the feedback from the cached task's status: 0 and 2 show fixed toasts, 8 tries
         * to install the file and toasts the outcome, and any other status opens a dialog.
         */
        @Override
        protected void showStatusToast(final DownloadTask2 task) {
            int resId;
            DownloadTask2 cached = getTask(task.getUrl());
            switch (cached.getStatus()) {
                case 0:
                    resId = ResourceHelper2.getResId("m4399_download_toast_install_already");
                    break;
                case 2:
                    resId = ResourceHelper2.getResId("m4399_download_toast_running");
                    break;
                case 8:
                    resId = AppUtils.installApkFromPath(task.getFilePath()) ?
                            ResourceHelper2.getResId("m4399_download_toast_success") :
                            ResourceHelper2.getResId("m4399_download_toast_open_file");
                    break;
                default:
                    showStatusToastDialog(task);
                    return;
            }
            AppNavigator.showToast(resId);
        }

        private void showStatusToastDialog(final DownloadTask2 task) {
            // When the args have no package, the game center package is used, so the download
            // dialog with trace reporting is the default.
            String pkg = object.optString("package", "com.m4399.gamecenter");
            if (pkg.equals("com.m4399.gamecenter")) {
                showDownloadDialog(activity, task, object, fromAction);
            } else {
                ActionLauncher.showConfirmDialog(activity, task, object);
            }
        }
    }
}
