/*
 * Runs heartbeat requests for a user: each posts the held token, user ids and a duration value
 * from the presenter, and the reply is checked against an MD5 signature before it becomes a
 * PopupConfig2. The caller's callback receives that result first, then its code decides which
 * popups the presenter shows and whether the token and interval change. Network failures for users
 * the adult check does not pass are retried on a timer, and repeated failures lead to a health
 * dialog whose configured buttons retry, close it or exit the app. The token, last uid, deferred
 * image popup and several flags persist between calls until reset() or hasUidChanged() clears
 * them, and a lifecycle listener re-runs the check when the host activity returns to the
 * foreground.
 */
package cn.m4399.operate.anti;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import cn.m4399.operate.Logger;
import cn.m4399.operate.NoticeInfo;
import cn.m4399.operate.PopupConfig;
import cn.m4399.operate.EmptyActivityLifecycleCallbacks;
import cn.m4399.operate.PopupConfig2;
import cn.m4399.operate.AuthPageConfig2;
import cn.m4399.operate.ErrorReporter;
import cn.m4399.operate.PopupInfo;
import cn.m4399.operate.ResourceHelper2;
import cn.m4399.operate.ImagePopup;
import cn.m4399.operate.DeviceInfo;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.OperateSdk4;
import cn.m4399.operate.account.AccountStatusChecks;
import cn.m4399.operate.result.Result;
import cn.m4399.operate.ui.base.BaseDialog;
import cn.m4399.operate.ui.base.MessageDialog;
import cn.m4399.operate.faceverify.SimplePopupConfig;
import cn.m4399.operate.provider.ConfigModel.HealthConfig;
import cn.m4399.operate.provider.SdkCore;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.ResponseCallback;
import cn.m4399.operate.AdultChecker;
import cn.m4399.operate.AppUtils;
import cn.m4399.operate.OpenApiChecker;
import cn.m4399.operate.Md5Util2;
import cn.m4399.operate.support.network.ApiRequest;
import cn.m4399.operate.support.network.NetworkResponse;

import java.util.Map;

import org.json.JSONObject;

public class HeartbeatChecker {
    /**
     * Both the main request and the stored-duration report post to this endpoint.
     */
    private static final String HEARTBEAT_URL = "https://apps.sdk.example/online/heartbeat";
    private EmptyActivityLifecycleCallbacks lifecycleCallback;
    private final AntiDisplayCallback presenter;
    /**
     * Starts at the launch config's default and is replaced by any positive, different interval in
     * a reply; a change also resets the presenter's counter.
     */
    int heartbeatInterval = provider().getLaunchInfo().fcm.defaultInterval;
    /**
     * Set by the health dialog's show listener and cleared in onResultCode; while true the
     * foreground recheck is skipped.
     */
    boolean dialogShowing;
    /**
     * Set when a text, float, web or notice popup is shown; stays true until complete() or
     * reset(), deferring image popups and blocking foreground rechecks.
     */
    boolean actionHandled;
    /**
     * Image popup held back while another popup is being handled; complete() shows it.
     */
    private ImagePopup pendingAction;
    /**
     * Failed attempts in the underage retry loop; zeroed by any successful network result.
     */
    private int retryCount;
    /**
     * Failures counted against the health config's failTimes; capped at failTimes and zeroed by
     * codes 100, 200, 201, 202 and 203.
     */
    private int attempts;
    /**
     * Class name of the last paused activity, so a start counts as a return only when the host
     * activity itself was the last one paused.
     */
    private String lastActivityName = "";
    /**
     * Sets the report action in showDialog; errorMessage adds detail only for signature failures.
     */
    private String errorCode;
    private String errorMessage;
    private DelayedDismissDialog dialog;
    /**
     * Server-issued token; empty means none is held. Cleared by code 402, reset() and a uid
     * change.
     */
    private String token = "";
    /**
     * -1 until hasUidChanged() records a numeric uid; getUid() turns it into the AntiStore key for
     * the stored count.
     */
    private long lastUid = -1L;
    /**
     * This field, withToken and callback keep the last requestHeartbeat arguments, reused by the
     * delayed retry and the dialog's retry button.
     */
    private UserModel userModel;
    private boolean withToken;
    private ResponseCallback<PopupConfig2> callback;
    /**
     * Lets the non-mandatory code-202 warning run only once until reset().
     */
    private boolean warned;

    HeartbeatChecker(AntiDisplayCallback presenter) {
        this.presenter = presenter;
    }

    /**
     * Reports a count stored while no token was held, using the token just set. The reply is not
     * parsed; whatever it is, the stored count for the uid is zeroed.
     */
    private void sendHeartbeat(int counter) {
        OperateConfig config = OperateSdk4.getInstance().getAccountCallback();
        if (config == null) return;

        ApiRequest.get().setUrl(HEARTBEAT_URL).addParam("token", token)
                .addParam("gid", config.getGameKey()).addParam("uid", userModel.uid)
                .addParam("duration", counter + "").addParam("version", "2")
                .addParam("sdk_version", SdkCore.getVersion())
                .addParam("ptid", provider().getLaunchInfo().fcm.ptId)
                .addParam("access_token", userModel.accessToken)
                .executeAsyncTyped(PopupConfig2.class, new ResponseCallback<PopupConfig2>() {

                    @Override
                    public void onResult(Result<PopupConfig2> result2) {
                        AntiStore.setCount(getUid(), 0);
                    }
                });
    }

    /**
     * Shows the reply's popups through the presenter, either all together or, in the else branch,
     * only the highest-priority one with the image popup deferred.
     */
    private void dispatchResult(PopupConfig2 model) {
        // True when no blocking popup exists, no image popup exists, or a token is held; false
        // only when a blocking popup and an image popup arrive while the token is empty.
        if ((model.textPopup == null && model.floatPopup == null && model.webPopup == null &&
                model.actionPopup == null && model.noticePopup == null) || model.imagePopup == null || !token.isEmpty()) {
            // Each present popup is shown in turn; the first four mark actionHandled so the image
            // popup below is deferred.
            NoticeInfo popup = model.textPopup;
            if (popup != null) {
                actionHandled = true;
                presenter.onDialogShow(popup, model.otherPopups);
            }
            AuthPageConfig2 floatPopup = model.floatPopup;
            if (floatPopup != null) {
                actionHandled = true;
                presenter.onAntiAuthDialogShow(floatPopup, model.otherPopups);
            }

            PopupConfig webPopup = model.webPopup;
            if (webPopup != null) {
                actionHandled = true;
                presenter.onManualCheckDialogShow(webPopup, model.otherPopups);
            }
            cn.m4399.operate.faceverify.PopupConfig fvPopup = model.noticePopup;
            if (fvPopup != null) {
                actionHandled = true;
                presenter.onFvStatusDialogShow(fvPopup, model.otherPopups);
            }

            SimplePopupConfig bannerPopup = model.bannerPopup;
            if (bannerPopup != null) {
                presenter.onBubbleShow(bannerPopup, model.otherPopups);
            }

            PopupInfo actionPopup = model.actionPopup;
            // Without an action popup the presenter is told to dismiss all.
            if (actionPopup == null) {
                stopPresenter();
            } else {
                presenter.onAntiDialogShow(actionPopup, model.otherPopups);
            }
            // actionHandled may remain from an earlier reply, so the image popup is held whenever
            // any earlier blocking popup is still unfinished.
            if (actionHandled) {
                pendingAction = model.imagePopup;
            } else {
                ImagePopup imagePopup = model.imagePopup;
                if (imagePopup != null) {
                    presenter.onBubbleInfoShow(imagePopup, model.otherPopups);
                }
            }
        } else {
            // Here an image popup and at least one blocking popup are present, so when the first
            // four are null the action popup passed in the last branch is non-null. Example: text
            // plus image with an empty token shows only the text dialog.
            pendingAction = model.imagePopup;
            NoticeInfo textPopup = model.textPopup;
            if (textPopup != null) {
                actionHandled = true;
                presenter.onDialogShow(textPopup, model.otherPopups);
            } else {
                AuthPageConfig2 floatPopup = model.floatPopup;
                if (floatPopup != null) {
                    actionHandled = true;
                    presenter.onAntiAuthDialogShow(floatPopup, model.otherPopups);
                } else {
                    PopupConfig webPopup = model.webPopup;
                    if (webPopup != null) {
                        actionHandled = true;
                        presenter.onManualCheckDialogShow(webPopup, model.otherPopups);
                    } else {
                        cn.m4399.operate.faceverify.PopupConfig fvPopup = model.noticePopup;
                        if (fvPopup != null) {
                            actionHandled = true;
                            presenter.onFvStatusDialogShow(fvPopup, model.otherPopups);
                        } else {
                            presenter.onAntiDialogShow(model.actionPopup, model.otherPopups);
                        }
                    }
                }
            }
            // Dismissal follows whenever the reply had no action popup, even after a
            // higher-priority popup was shown.
            if (model.actionPopup == null) {
                stopPresenter();
            }
        }
    }

    /**
     * Applies a parsed reply: refreshes token and interval, then acts on the code; codes not
     * listed only zero the stored count.
     */
    private void handleResponse(Result<PopupConfig2> result) {
        PopupConfig2 data = result.getData();
        if (data != null && !TextUtils.isEmpty(data.token)) {
            int counter = AntiStore.getCount(getUid());
            // Report the duration that was stored while no token was held.
            if (TextUtils.isEmpty(token) && counter > 0) {
                // The field is set before sendHeartbeat because that method sends the current
                // token.
                token = data.token;
                sendHeartbeat(counter);
            }
            token = data.token;
        }
        // Zero, negative or unchanged intervals keep the current one.
        if (data != null && data.interval > 0 && data.interval != heartbeatInterval) {
            Logger.debug("interval update =%s", heartbeatInterval);
            presenter.resetCounter();
            heartbeatInterval = data.interval;
        }

        int code = result.getCode();
        switch (code) {
            // 100 dismisses popups and also stops the anti-cheat watch; 200 only dismisses.
            case 100:
                stopPresenter();
                provider().getAntiCheat().stopWatch();
                break;
            case 200:
                stopPresenter();
                break;
            case 201:
                // A 201 or 203 reply without data returns before the stored count is zeroed.
                if (data == null) {
                    stopPresenter();
                    return;
                }
                dispatchResult(data);
                break;
            case 202:
                if (data == null) {
                    stopPresenter();
                    break;
                }
                NoticeInfo info = data.textPopup;
                // A mandatory text popup resets the presenter, shows the dialog, marks it handled
                // and then calls dismissAll.
                if (info != null && info.must) {
                    presenter.reset();
                    presenter.onDialogShow(data.textPopup, data.otherPopups);
                    actionHandled = true;
                    stopPresenter();
                } else {
                    // Non-mandatory 202, first time only: the offline popup is shown with a
                    // countdown when both exist, then the reply is dispatched as usual.
                    if (!warned) {
                        NoticeInfo textPopup = data.offlinePopup;
                        if (textPopup != null) {
                            PopupConfig2.CountdownConfig config = data.countdownConfig;
                            if (config != null) {
                                presenter.showWithCountdown(
                                        textPopup, data.otherPopups,
                                        config, data.timeRemaining
                                );
                            }
                        }
                        dispatchResult(data);
                        warned = true;
                    }
                }
                break;
            case 203:
                if (data == null) {
                    stopPresenter();
                    return;
                }
                dispatchResult(data);
                // 203 dispatches the popups and cancels the presenter's countdown.
                presenter.cancelCountdown();
                break;
            case 401:
                // 401 shows a warning whose only button exits the app, and stops the anti-cheat
                // watch immediately.
                new MessageDialog(provider().getActivity(), new BaseDialog.DialogBuilder()
                        .setTitleRes(ResourceHelper2.getStringId("m4399_ope_warning"))
                        .setPositiveButton(ResourceHelper2.getStringId("m4399_ope_quit_game"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                AppUtils.exitApp(provider().getActivity());
                            }
                        }), ResourceHelper2.getStringId("m4399_ope_anti_params_error")).show();
                provider().getAntiCheat().stopWatch();
                break;
            case 402:
                // 402 drops the token, so the next request sends an empty one.
                token = "";
                break;
        }
        // count reset
        AntiStore.setCount(getUid(), 0);
    }

    /**
     * Common path for every request. withToken chooses whether the held token is sent, execute
     * goes to the presenter's setDialogVisible and into retries, and showDialog makes failures
     * open the health dialog at once rather than at failTimes.
     */
    private void requestHeartbeat(final UserModel user, final boolean withToken, final boolean execute, final boolean showDialog, final ResponseCallback<PopupConfig2> callback) {
        final OperateConfig config = OperateSdk4.getInstance().getAccountCallback();
        if (config == null) {
            // No request is made; the code is kept for the health dialog's report.
            errorCode = "fcm.error.config";
            showErrorDialog(showDialog, execute, ResourceHelper2.getStringId("m4399_ope_request_error"));
            return;
        }

        // Registered once; later calls return early until the host activity class is destroyed.
        registerLifecycle(callback);

        presenter.setDialogVisible(execute);
        userModel = user;
        this.withToken = withToken;
        this.callback = callback;

        ApiRequest.get().setUrl(HEARTBEAT_URL).addParam("token", withToken ? token : "")
                .addParam("gid", config.getGameKey()).addParam("uid", user.uid)
                .addParam("duration", presenter.getStatus() + "").addParam("version", "2")
                .addParam("sdk_version", SdkCore.getVersion())
                .addParam("ptid", provider().getLaunchInfo().fcm.ptId)
                .addParam("rich_text_tip", "1")
                .addParam("device_model", SdkCore.getInstance().getSerial())
                .addParam("access_token", user.accessToken)
                .executeAsync(new ResponseCallback<NetworkResponse>() {

                    @Override
                    public void onResult(Result<NetworkResponse> result) {
                        // A failure that schedules a retry or reaches the exhausted-retry path
                        // stops here.
                        if (result.isSuccess()) {
                            retryCount = 0;
                        } else if (scheduleRetryIfNeeded(execute)) {
                            return;
                        }

                        NetworkResponse response = result.getData();
                        // A failure that was not retried, or a result without JSON, ends in the
                        // error path.
                        JSONObject jsonObject = response == null ? null : response.getJson();
                        if (jsonObject == null) {
                            // Report the failure code.
                            errorCode = "fcm.error.retry.times";
                            showErrorDialog(showDialog, execute, ResourceHelper2.getStringId("m4399_ope_anti_result_failure"));
                            return;
                        }

                        String sign = jsonObject.optString("sign");
                        // Unsigned replies are accepted only when the launch config has no secret.
                        if (TextUtils.isEmpty(sign)) {
                            handleUnsignedResponse(jsonObject, showDialog, execute, result);
                        } else {
                            verifySign(response, jsonObject, showDialog, execute, sign, result);
                        }
                    }
                });
    }

    /**
     * Recomputes the signature over the raw text with the sign pair removed. Example: raw
     * {"code":200,"sign":"ab"} gives signJson ,"sign":"ab", leaving {"code":200}; its MD5 hex with
     * the secret appended must equal ab.
     */
    private void verifySign(NetworkResponse response, JSONObject jsonObject, boolean showDialog, boolean execute, String sign, Result<NetworkResponse> result) {
        // CR, LF and tab characters are removed before slicing and hashing, so only the text
        // without them is signed.
        String responseText = response.getText().replace("\r", "")
                .replaceAll("\n", "").replaceAll("\t", "");
        String signJson;
        // 过滤掉 sign 字段
        if (responseText.startsWith("{\"sign")) {
            // When sign is the first key, the slice runs from after the brace through the first
            // comma, taking the pair and its trailing comma.
            signJson = responseText.substring(1, responseText.indexOf(",") + 1);
        } else {
            // Otherwise the slice runs from the comma before sign through the closing quote of its
            // value.
            signJson = responseText.substring(responseText.indexOf(",\"sign"),
                    responseText.indexOf(sign + "\"") + (sign + "\"").length());
        }

        String valieSign = Md5Util2.md5Hex(responseText.replace(signJson, "")
                + provider().getLaunchInfo().fcm.secret);
        if (sign.equals(valieSign)) {
            parseResponse(result.isSuccess(), execute, jsonObject);
        } else {
            errorCode = "fcm.error.sign";
            // The received sign and the hashed text go into the error report.
            errorMessage = "sign is:" + sign + ";signJson is:" + responseText.replace(signJson, "");
            showErrorDialog(showDialog, execute, ResourceHelper2.getStringId("m4399_ope_anti_result_failure"));
        }
    }

    private void handleUnsignedResponse(JSONObject jsonObject, boolean showDialog, boolean execute, Result<NetworkResponse> result) {
        if (provider().getLaunchInfo().fcm.hasSecret) {
            errorCode = "fcm.error.sign";
            errorMessage = "sign is empty";
            showErrorDialog(showDialog, execute, ResourceHelper2.getStringId("m4399_ope_anti_result_failure"));
        } else {
            parseResponse(result.isSuccess(), execute, jsonObject);
        }
    }

    /**
     * The listener captures the callback of the call that registered it, so foreground rechecks
     * report to that callback even if later requests pass another.
     */
    private void registerLifecycle(final ResponseCallback<PopupConfig2> callback) {
        if (lifecycleCallback != null) {
            return;
        }
        // Check again when the game activity comes back to the foreground.
        provider().getActivity().getApplication().registerActivityLifecycleCallbacks(lifecycleCallback = new EmptyActivityLifecycleCallbacks() {
            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {
                super.onActivityDestroyed(activity);
                // Compared by class name, so destroying any instance of the host activity's class
                // unregisters the listener and lets the next request register a new one.
                if (activity.getClass().getName().equals(provider().getActivity().getClass().getName())) {
                    activity.getApplication().unregisterActivityLifecycleCallbacks(lifecycleCallback);
                    lifecycleCallback = null;
                }
            }

            @Override
            public void onActivityPaused(@NonNull Activity activity) {
                super.onActivityPaused(activity);
                lastActivityName = activity.getClass().getName();
            }

            @Override
            public void onActivityStarted(@NonNull Activity activity) {
                super.onActivityStarted(activity);
                String activityName = activity.getClass().getName();
                // Rechecks only when the host activity starts right after it was itself paused,
                // the user is valid, no blocking popup is pending and the health dialog is closed;
                // users the adult check passes are skipped.
                if (activityName.equals(provider().getActivity().getClass().getName()) &&
                        activityName.equals(lastActivityName)
                        && provider().getUser().isValid() && !actionHandled && !dialogShowing) {
                    AdultChecker.checkAdult((result -> {
                        if (!result.getData()) {
                            // The recheck sends the held token and opens the health dialog on its
                            // first failure.
                            startWithFlags(provider().getUser(), true, true, callback);
                        }
                    }));
                }
            }
        });
    }

    /**
     * Opens no dialog itself: users the adult check passes get a 200 success with an empty config;
     * others get a code-3 failure passed to the callback and to onResultCode, which counts it
     * toward the health dialog.
     */
    private void showErrorDialog(boolean showDialog, boolean execute, int message) {
        AdultChecker.checkAdult(data -> {
            if (data.getData()) {
                if (callback != null) {
                    callback.onResult(new Result<>(200, true, "success", new PopupConfig2()));
                }
            } else {
                Result<PopupConfig2> failure = new Result<>(3, false, message);
                if (callback != null) {
                    callback.onResult(failure);
                }
                onResultCode(showDialog, execute, failure.getCode());
            }
        });
    }

    /**
     * Builds the health dialog from the launch config's title and content; the ok text and action
     * go on the negative button, the cancel pair on the positive one.
     */
    private void showDialog(boolean showDialog, boolean execute, String okText, String cancelText, String okEvent, String cancelEvent) {
        HealthConfig config = provider().getLaunchInfo().health;
        OpenApiChecker.reset();
        dialog = new DelayedDismissDialog(provider().getActivity(), new BaseDialog.DialogBuilder()
                .setTitle2(config.title).setNegativeButton(okText, (dialog, which) ->
                        onDialogAction(showDialog, execute, okEvent, dialog))
                .setPositiveButton(cancelText, (dialog, which) ->
                        onDialogAction(showDialog, execute, cancelEvent, dialog)), config.content);
        // dialogShowing becomes true only once the dialog is actually shown.
        dialog.setOnShowListener(dialog -> {
            dialogShowing = true;
        });
        dialog.show();

        // A report is sent only when errorCode is set; with showDialog true it is sent as
        // fcm.error.login instead of the stored code.
        ErrorReporter errorReporter = new ErrorReporter();
        if (errorCode != null) {
            errorReporter.withAction(showDialog ? "fcm.error.login" : errorCode);
            if (errorCode.equals("fcm.error.sign")) {
                errorReporter.withKeyValue("signDescription", errorMessage);
            }
            errorReporter.send();
        }
    }

    /**
     * retry repeats the stored request only if OpenApiChecker's check succeeds; exit_popup just
     * closes the dialog; kill_process stops the watch and exits. Other strings do nothing.
     */
    private void onDialogAction(boolean show, boolean execute, String action, DialogInterface dialog) {
        switch (action) {
            case "retry":
                OpenApiChecker.requestCheck(new ResponseCallback<Void>() {
                    @Override
                    public void onResult(Result<Void> result) {
                        if (result.isSuccess()) {
                            requestHeartbeat(userModel, withToken, execute, show, callback);
                        }
                    }
                });
                break;
            case "exit_popup":
                dialog.dismiss();
                break;
            case "kill_process":
                provider().getAntiCheat().stopWatch();
                AppUtils.exitApp(provider().getActivity());
                break;
        }
    }

    /**
     * With the health switch off, every failure logs all accounts out. Otherwise, example:
     * failTimes 3 and showDialog false skip the first two failures and show the dialog on the
     * third and each later one, until a success code zeroes attempts.
     */
    private void retryOrFinish(boolean showDialog, boolean execute) {
        HealthConfig config = provider().getLaunchInfo().health;
        if (!config.switched) {
            AccountStatusChecks.logoutAll();
            return;
        }
        if (attempts < config.failTimes) {
            ++attempts;
        }
        if (!showDialog && attempts != config.failTimes) {
            return;
        }

        HealthConfig.ButtonConfig[] buttons = config.buttons;

        // A missing button config still shows the dialog, with null texts and actions.
        if (buttons == null) {
            showDialog(showDialog, execute, null, null, null, null);
            return;
        }

        String cancelEvent = null;
        String okEvent = null;
        String okText = null;
        String cancelText = null;
        // Two or more entries map to ok then cancel, extras ignored; one entry fills only ok; an
        // empty array shows nothing.
        if (buttons.length > 1) {
            HealthConfig.ButtonConfig ok = buttons[0];
            HealthConfig.ButtonConfig cancel = buttons[1];
            if (ok != null) {
                okText = ok.name;
                okEvent = ok.action;
            }
            if (cancel != null) {
                cancelText = cancel.name;
                cancelEvent = cancel.action;
            }
        } else if (buttons.length > 0) {
            HealthConfig.ButtonConfig button = buttons[0];
            if (button != null) {
                okText = button.name;
                okEvent = button.action;
            }
        } else {
            return;
        }
        showDialog(showDialog, execute, okText, cancelText, okEvent, cancelEvent);
    }

    /**
     * Code defaults to 3 and message to success. Without a result object, users the adult check
     * passes get a 200 success with an empty model, others the JSON code as a failure; that path
     * changes no state and counts no failure.
     */
    private void parseResponse(boolean status, boolean execute, JSONObject jsonObject) {
        final PopupConfig2 model = new PopupConfig2();
        JSONObject json = jsonObject.optJSONObject("result");
        final String message = jsonObject.optString("message", "success");
        final int code = jsonObject.optInt("code", 3);
        if (json == null) {
            AdultChecker.checkAdult(data -> {
                Result<PopupConfig2> result2 = data.getData() ?
                        new Result<>(200, true, message, model) :
                        new Result<>(code, false, message);
                if (callback != null) {
                    callback.onResult(result2);
                }
            });
            return;
        }
        model.parse(json);
        // status is the network success flag, not derived from code.
        Result<PopupConfig2> result = new Result<>(
                new Result(code, status, message), model);

        // The callback sees the reply before handleResponse applies its popups and token.
        if (callback != null) {
            callback.onResult(result);
        }
        handleResponse(result);
        // showDialog is false here, so failure codes from the server open the health dialog only
        // at failTimes.
        onResultCode(false, execute, code);
    }

    /**
     * Example: underageRetryTimes 2 retries twice, each after underageRetryInterval seconds; the
     * third failure exceeds it and takes the error path with showDialog true and no report code.
     * Returns true whenever it took over, so the caller stops.
     */
    private boolean scheduleRetryIfNeeded(boolean execute) {
        if (DeviceInfo.isNetworkAvailable() && provider().getLaunchInfo().fcm.underageRetryTimes > 0 && !AdultChecker.isAdult()) {
            ++retryCount;
            if (retryCount > provider().getLaunchInfo().fcm.underageRetryTimes) {
                errorCode = null;
                showErrorDialog(true, execute, ResourceHelper2.getStringId("m4399_ope_request_error"));
            } else {
                // Handler() binds to the calling thread's looper; retries run with showDialog
                // false.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        requestHeartbeat(userModel, withToken, execute, false, callback);
                    }
                }, provider().getLaunchInfo().fcm.underageRetryInterval * 1000L);
            }
            return true;
        }
        // Offline, adult or retries disabled: the counter is cleared and the caller's error
        // handling runs.
        retryCount = 0;
        return false;
    }

    private SdkCore provider() {
        return SdkCore.getInstance();
    }

    /**
     * Closes any health dialog first, then treats codes 100, 200, 201, 202 and 203 as success and
     * everything else as a failure for retryOrFinish.
     */
    private void onResultCode(boolean showDialog, boolean execute, int code) {
        if (dialog != null) {
            dialog.dismiss();
            dialogShowing = false;
        }
        if (code == 100 || code == 200 || code == 201 || code == 202 || code == 203) {
            attempts = 0;
        } else {
            retryOrFinish(showDialog, execute);
        }
    }

    private void stopPresenter() {
        presenter.dismissAll();
    }

    void start() {
        // Sends the held token, keeps presenter dialogs off and opens the health dialog only at
        // failTimes; the null callback replaces any stored one.
        requestHeartbeat(provider().getUser(), true, false, false, null);
    }

    void startForUser(UserModel uid, ResponseCallback<PopupConfig2> callback) {
        // Sends no token, turns presenter dialogs on and shows the health dialog on the first
        // failure.
        requestHeartbeat(uid, false, true, true, callback);
    }

    void startWithFlags(UserModel uid, boolean token, boolean dialog, ResponseCallback<PopupConfig2> callback) {
        requestHeartbeat(uid, token, false, dialog, callback);
    }

    /**
     * Ends the handled-popup state and shows any deferred image popup with the given data, then
     * clears it.
     */
    void complete(Map<String, Object> data) {
        actionHandled = false;
        // Show the bubble that was held back while a popup was handled.
        if(pendingAction != null) {
            presenter.onBubbleInfoShow(pendingAction, data);
        }
        pendingAction = null;
    }

    String getUid() {
        // Returns "-1" until hasUidChanged() has recorded a uid.
        return String.valueOf(lastUid);
    }

    void reset() {
        // Interval, attempt counters and the lifecycle listener are kept.
        token = "";
        lastUid = -1;
        actionHandled = false;
        pendingAction = null;
        warned = false;
    }

    /**
     * Checks whether the current user differs from the last one; if so, the token is cleared.
     */
    boolean hasUidChanged() {
        String newUid = provider().getUser().uid;
        Logger.debug("olduid=%s,newUID=%s", lastUid, newUid);
        // An empty uid reports no change and keeps the token.
        if (TextUtils.isEmpty(newUid)) return false;

        // A non-numeric uid makes Long.parseLong throw NumberFormatException.
        long uid = Long.parseLong(newUid);
        // If the uid is different, the token needs to be cleared.
        if (lastUid != uid) {
            lastUid = uid;
            token = "";
            return true;
        }

        return false;
    }

    /**
     * Dialog whose dismissal is delayed by 800 ms.
     */
    private static class DelayedDismissDialog extends MessageDialog {

        public DelayedDismissDialog(Activity activity, BaseDialog.DialogBuilder builder, CharSequence content) {
            super(activity, builder, content);
        }

        @Override
        public void dismiss() {
            // Each dismiss posts the real one 800 ms later on the calling thread's looper, while
            // onResultCode clears dialogShowing immediately.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    DelayedDismissDialog.super.dismiss();
                }
            }, 800L);
        }
    }
}
