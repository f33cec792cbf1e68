/*
 * Runs SDK initialization. On the SDK executor, a ConfigTask fetches init settings, then function
 * switches, then the main config, and posts the outcome to the main thread. On success init stores
 * the config and calls the caller's callback. A failure with a special code shows a retry dialog
 * and any other failure shows a quit dialog, so the caller hears about a failure only when a
 * dialog button is pressed. A retry calls init on the same task, so steps that already succeeded
 * are kept and only missing ones run again. start must run before init, because start creates the
 * task.
 */
package cn.m4399.operate.provider;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import cn.m4399.operate.ErrorReporter;
import cn.m4399.operate.JsonChecker;
import cn.m4399.operate.OperateSdk2;
import cn.m4399.operate.OperateSdk4;
import cn.m4399.operate.ResourceIds;
import cn.m4399.operate.ResponseCallback;
import cn.m4399.operate.ResponseParser;
import cn.m4399.operate.result.Params;
import cn.m4399.operate.result.Result;
import cn.m4399.operate.ui.base.BaseDialog.DialogBuilder;
import cn.m4399.operate.ui.base.MessageDialog;
import cn.m4399.operate.component.NetworkErrorDialog;
import cn.m4399.operate.support.network.ApiRequest;

import java.util.Map;

import org.json.JSONObject;

public class SdkInitFlow {
    /**
     * Set only when an init result succeeds; it stays null after failures.
     */
    ConfigModel config;

    ConfigTask task;

    public void start(Activity activity, ResponseCallback<ConfigModel> callback) {
        // A fresh task drops any step results cached by an earlier start; only init reuses them.
        task = new ConfigTask();

        init(activity, callback);
    }

    final void init(Activity activity, ResponseCallback<ConfigModel> callback) {
        task.start(new ResponseCallback<ConfigModel>() {
            @Override
            public void onResult(Result<ConfigModel> result) {
                if (result.isSuccess()) {
                    SdkInitFlow.this.config = result.getData();
                    callback.onResult(result);
                } else {
                    if (result.isSpecialCode()) {
                        showRetryDialog(activity, callback, result);
                    } else {
                        showQuitDialog(activity, callback, result);
                    }
                }
            }
        });
    }

    private void showRetryDialog(Activity activity, ResponseCallback<ConfigModel> callback,
                                 Result<?> result) {
        DialogBuilder builder = new DialogBuilder();
        builder.setPositiveButton(ResourceIds.getString("m4399_ope_retry"),
                new RetryClickListener(this, activity, callback));

        // With isForCloud true, the negative button cancels and reports a plain FAILED result
        // without the server's message. Otherwise the quit button dismisses and forwards a copy of
        // the original failure.
        if (OperateSdk4.getInstance().getAccountCallback().isForCloud()) {
            builder.setNegativeButton(ResourceIds.getString("m4399_action_cancel"),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            callback.onResult(new Result<ConfigModel>(Result.FAILED));
                        }
                    });
        } else {
            builder.setNegativeButton(ResourceIds.getString("m4399_ope_quit_game"),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            callback.onResult(new Result<ConfigModel>(result));
                        }
                    });
        }
        // A new dialog is built for each failure; the retry button leads through
        // RetryClickListener.
        new NetworkErrorDialog(activity, builder).show();
    }

    private void showQuitDialog(Activity activity, ResponseCallback<ConfigModel> callback,
                                Result<?> result) {
        // Has a single quit button, titled with the server message, so this path offers no retry.
        MessageDialog dialog = new MessageDialog(activity,
                new DialogBuilder().setTitle2(result.getMessage())
                        .setPositiveButton(ResourceIds.getString("m4399_ope_quit_game"),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        dialog.dismiss();
                                        callback.onResult(new Result<ConfigModel>(result));
                                    }
                                }));
        dialog.show();
    }

    /**
     * Runs as a Runnable on the SDK executor and keeps each step's parsed result in a field, so a
     * later run skips steps that already succeeded. Each start replaces the callback, so only the
     * latest caller is notified.
     */
    private static class ConfigTask implements Runnable {
        private static final String CONF_URL = "https://m.gameapi.example/openapiv2/conf.html";

        // 用于获取 SDK 的功能开关配置。
        private static final String FUNC_SWITCH_URL =
                "https://m.gameapi.example/openapiv2/func-switch.html";

        //用于获取 SDK 初始化 的一些相关数据，
        // 比如：sdk配置是否需要加密，一些检查 SDK 基础信息的规则
        private static final String CONF_INIT_URL =
                "https://m.gameapi.example/openapiv2/conf-init.html";

        /**
         * Posting through the main looper lets callbacks show dialogs on the UI thread.
         */
        private final Handler handler = new Handler(Looper.getMainLooper());

        private ResponseCallback<ConfigModel> callback;

        /**
         * The request body is built once, when the task is constructed, from the settings at that
         * moment.
         */
        private final ApiRequest confInitRequest = ApiRequest.post()
                .setUrl(CONF_INIT_URL)
                .addBodyParam("data",
                        SdkCore.getInstance().settings.buildSdkInfoJson());

        private final ApiRequest funcSwitchRequest = ApiRequest.post().setUrl(FUNC_SWITCH_URL);

        private final ApiRequest confRequest = ApiRequest.post().setUrl(CONF_URL);

        ConfigModel sdkConfig;
        FuncSwitchParser funcSwitch;
        ConfInitParser confInit;

        private void notifySuccess() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Runs on the main thread for every success, so the switch modules are parsed
                    // again each time.
                    sdkConfig.parseModules(funcSwitch.json);
                    callback.onResult(new Result<>(Result.SUCCESS, sdkConfig));
                }
            });
        }

        private void notifyFailure(final Result<?> result) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onResult(new Result<>(result));
                }
            });
        }

        private void reportInitConfig(Map<String, String> params, Result<?> result) {
            // Null results and special-code failures are not reported. Other failures send an
            // "init.config" error report with the request params, code and message.
            if (result == null || result.isSpecialCode()) {
                return;
            }

            new ErrorReporter().withAction("init.config")
                    .withParams(params)
                    .withStatusCode(result.getCode())
                    .withErrorResponse(result.getMessage())
                    .send();
        }

        void start(ResponseCallback<ConfigModel> callback) {
            this.callback = callback;
            // Only queues the task; run executes later on a worker thread.
            OperateSdk2.getExecutor().submit(this);
        }

        @Override
        public void run() {
            DeviceProvider device = SdkCore.getInstance().settings;
            if (confInit == null) {
                // A failure here notifies the caller without an error report, and confInit stays
                // null, so the next run repeats this step.
                Result<?> result = confInitRequest.execute(ConfInitParser.class);
                if (!result.isSuccess()) {
                    notifyFailure(result);
                    return;
                }
                confInit = (ConfInitParser) result.getData();
                // The params below are read only after this flag is updated, so anything in
                // getParams that depends on it sees the server value.
                device.useEnv = confInit.envEncrypt;
            }

            Params<String, String> params = device.getParams();
            if (funcSwitch == null) {
                funcSwitchRequest.addBodyParams(params);
                Result<?> result = funcSwitchRequest.execute(FuncSwitchParser.class);
                if (!result.isSuccess()) {
                    reportInitConfig(params, result);
                    notifyFailure(result);
                    return;
                }
                funcSwitch = (FuncSwitchParser) result.getData();
            }

            // For requesting once time.
            if (sdkConfig != null) {
                notifySuccess();
                return;
            }

            confRequest.addBodyParams(params);
            final Result<?> result = confRequest.execute(ConfigModel.class);
            if (result.isSuccess()) {
                sdkConfig = (ConfigModel) result.getData();
                // Receives the sdk_check object, or an empty object when the response had none.
                sdkConfig.parsePrompt(confInit.getSdkCheck());

                notifySuccess();
                return;
            }

            reportInitConfig(params, result);
            notifyFailure(result);
        }
    }

    /**
     * Succeeds only with code 200 and a non-empty "result". parse keeps the whole response, or an
     * empty object for null, which parseModules later reads.
     */
    static class FuncSwitchParser implements ResponseParser {
        JSONObject json;

        @Override
        public boolean isSuccess(int code, JSONObject data) {
            // result 一定不空，根据服务器协议确定
            return new JsonChecker().requireEqual(200, "code")
                    .requireNonEmpty("result")
                    .check(data);
        }

        @Override
        public void parse(JSONObject data) {
            json = null == data ? new JSONObject() : data;
        }
    }

    private static class ConfInitParser implements ResponseParser {

        boolean envEncrypt;
        JSONObject sdkCheck;

        JSONObject getSdkCheck() {
            return sdkCheck == null ? new JSONObject() : sdkCheck;
        }

        @Override
        public boolean isSuccess(int code, JSONObject data) {
            return new JsonChecker().requireEqual(200, "code")
                    .check(data);
        }

        @Override
        public void parse(JSONObject data) {
            if (data != null) {
                // Missing fields fall back: a missing env_encrypt counts as 0, so the flag is
                // false, and a missing sdk_check stays null until getSdkCheck turns it into an
                // empty object.
                envEncrypt = 1 == data.optInt("env_encrypt", 0);
                sdkCheck = data.optJSONObject("sdk_check");
            }
        }
    }
}
