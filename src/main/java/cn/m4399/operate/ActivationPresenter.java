/*
 * Gates game entry on a server activation check: onFinish posts the saved user pair and state to a
 * check endpoint, and handleCheckResult picks one of three outcomes. A denied check opens a
 * blocking intercept dialog. Its close button fails the flow, and its optional countdown reruns
 * the whole check. An allowed check that needs the game box, when no box app is installed, opens a
 * non-cancelable activation dialog that waits for the activity to resume with a box available. Any
 * other allowed check reports activation and signals success. The cancelled flag set by cancel
 * blocks later dialogs and result delivery, and deliver can swap the callback before a result
 * arrives.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.method.ScrollingMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import cn.m4399.operate.account.AccountFacade;
import cn.m4399.operate.provider.ConfigModel;
import cn.m4399.operate.provider.SdkCore;
import cn.m4399.operate.support.network.ApiRequest;
import cn.m4399.operate.result.Result;
import cn.m4399.operate.ui.base.BaseDialog;
import cn.m4399.operate.ui.base.MessageDialog;

/**
 * Implements the AuthListener hooks: onFinish starts or restarts the flow, deliver replaces the
 * receiver, and cancel stops it.
 */
public class ActivationPresenter implements AuthListener {

    /**
     * Package name probed by canOpenGameBox as a second way to open the game box, checked only
     * when the launch config's activateKbSwitch is on.
     */
    private static final String HYKB_PACKAGE = "com.xmcy.hykb";
    /**
     * Receives SUCCESS or FAILED from notifyCallback; because deliver can replace it, a result
     * goes to whichever callback was set last.
     */
    private ResponseCallback<Void> callback;
    private BaseDialog interceptDialog;
    /**
     * Set only by cancel and never reset; once true, the IfActive methods open no dialog and
     * notifyCallback delivers nothing.
     */
    private boolean cancelled;
    private BaseDialog activationDialog;
    private final Activity activity;

    public ActivationPresenter(@NonNull Activity activity, @NonNull ResponseCallback<Void> callback) {
        this.activity = activity;
        this.callback = callback;
    }

    /**
     * The activation report is fire-and-forget, so success is signalled without waiting for the
     * server's answer.
     */
    private void proceed() {
        reportActivation();
        notifyCallback(true);
    }

    /**
     * allow=false leads to the intercept dialog. allow=true with need_check=true and no box app
     * leads to the activation dialog. Any other allow=true leads to proceed. E.g. allow=true and
     * need_check=true with the game center installed goes straight to proceed.
     */
    private void handleCheckResult(@NonNull CheckResponse response) {
        if (response.isAllowed()) {
            if (response.isNeedCheck() && !canOpenGameBox()) {
                showActivationDialogIfActive();
            } else {
                proceed();
            }
        } else {
            showInterceptDialogIfActive(response);
        }
    }

    /**
     * Dialogs are dismissed only on success, so a failure leaves a showing dialog open; the
     * intercept close button dismisses its own dialog before calling this.
     */
    private void notifyCallback(boolean success) {
        if (cancelled) {
            return;
        }
        callback.onResult(success ? Result.SUCCESS : Result.FAILED);
        if (activationDialog != null && activationDialog.isShowing() && success) {
            activationDialog.dismiss();
        }

        if (interceptDialog != null && interceptDialog.isShowing() && success) {
            interceptDialog.dismiss();
        }
    }

    /**
     * Sends the same saved pair plus user state as the check request; the response callback is
     * empty, so the outcome of the report has no effect on the flow.
     */
    private void reportActivation() {
        ApiRequester.request(
                activity, new ApiAction<JsonResult>() {
                    @Override public void run(@NonNull ResponseCallback<JsonResult> callback) {
                        Map request = SdkCore.getInstance().getSavedPair();
                        request.put("state", SdkCore.getInstance().getUser().state);
                        ApiRequest.post().setUrl("https://sdk-api.example/openapiv2/dujia-activated.html")
                                .addBodyParams(request)
                                .executeAsyncTyped(JsonResult.class, callback);
                    }
                }, new ResponseCallback<JsonResult>() {
                    @Override public void onResult(Result<JsonResult> result) {}
                }
        ).execute();
    }

    private void showInterceptDialogIfActive(@NonNull CheckResponse check) {
        if (cancelled) {
            return;
        }
        showInterceptDialog(check);
    }

    /**
     * Reached only through showActivationDialogIfActive, after the check allowed entry but found
     * no way to open the game box.
     */
    private void showActivationDialog() {
        ConfigModel.DuJiaConfig dujiaConfig = SdkCore.getInstance().getLaunchInfo().dujia;
        // One-button dialog titled from the launch config's dujia settings; the button opens the
        // game box on the game detail page, passing the activation coupon text.
        BaseDialog.DialogBuilder builder = new BaseDialog.DialogBuilder()
                .setTitle2(dujiaConfig.activatePopupTitle)
                .setWidth(
                        ResourceIds.dimen("m4399_ope_dialog_width_304"))
                .setTheme(ResourceIds.style("m4399.Theme.Dialog.Base"))
                .setCancelable2(false)
                .setPositiveButton(
                        dujiaConfig.activatePopupBtnText, new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                new GameBoxLauncher()
                                        .withCoupon(
                                                ResourceIds.textOf(
                                                        "m4399_ope_game_box_from_activation"))
                                        .withGameDetail()
                                        .withHtmlDialog(true)
                                        .launchOnUiThread(ActivationPresenter.this.activity);
                            }
                        });
        // A dialog already showing is kept and the builder above is discarded, so repeated checks
        // do not stack activation dialogs.
        if (activationDialog != null && activationDialog.isShowing()) {
            return;
        }
        activationDialog = new MessageDialog(activity, builder) {
            // The listener is registered on the Application, so it outlives this dialog; it
            // unregisters itself when the presenter's activity is destroyed or once it has
            // proceeded.
            @Override protected void initData() {
                // Once the game box is available after returning to the activity, continue without the dialog
                ActivationPresenter.this.activity.getApplication().registerActivityLifecycleCallbacks(
                        new EmptyActivityLifecycleCallbacks() {
                            @Override
                            public void onActivityDestroyed(@NonNull Activity activity) {
                                if (ActivationPresenter.this.activity == activity) {
                                    ActivationPresenter.this
                                            .activity
                                            .getApplication()
                                            .unregisterActivityLifecycleCallbacks(this);
                                }
                            }

                            @Override
                            public void onActivityResumed(@NonNull Activity activity) {
                                // Only resumes of the presenter's own activity count. E.g.
                                // returning after installing the box app makes canOpenGameBox
                                // true, so the flow reports activation, signals success and closes
                                // the dialog.
                                if (ActivationPresenter.this.activity == activity
                                        && ActivationPresenter.this.canOpenGameBox()) {
                                    ActivationPresenter.this.proceed();
                                    dismiss();
                                    ActivationPresenter.this
                                            .activity
                                            .getApplication()
                                            .unregisterActivityLifecycleCallbacks(this);
                                }
                            }
                        });
            }
        };
        activationDialog.show();
    }

    /**
     * The layout's message, OK and close views are bound in initData from the check response that
     * opened this dialog.
     */
    private void showInterceptDialog(@NonNull CheckResponse check) {
        BaseDialog.DialogBuilder builder = new BaseDialog.DialogBuilder()
                .setContentLayout(ResourceIds.layout("m4399_ea_activation_intercept_dialog"))
                .setWidth(
                        ResourceIds.dimen("m4399_dialog_width_304"))
                .setCancelable2(false);
        // A showing intercept dialog is left as is, so a countdown recheck that is denied again
        // keeps the old text and schedules no new countdown.
        if (interceptDialog != null && interceptDialog.isShowing()) {
            return;
        }
        interceptDialog = new BaseDialog(activity, builder) {
            // Reruns the whole check; if it now allows entry, proceed reaches notifyCallback,
            // which dismisses this dialog.
            private final Runnable autoDismissTask = new Runnable() {
                @Override public void run() {
                    ActivationPresenter.this.onFinish();
                }
            };

            @Override protected void onInitView() {}

            // Removing the pending task here keeps a dialog closed by the user, by success or by
            // cancel from starting another check.
            @Override public void dismiss() {
                super.dismiss();
                MainThread.removeCallbacks(autoDismissTask);
            }

            // Touches on the dialog are passed to the account wrapper before the normal dialog
            // handling.
            @Override public boolean onTouchEvent(@NonNull MotionEvent event) {
                SdkCore.getInstance().getAccountWrapper().dispatchTouch(event);
                return super.onTouchEvent(event);
            }

            @Override
            protected void initData() {
                TextView tvMessage =
                        ((TextView) findViewById(ResourceIds.id("m4399_ope_id_tv_message")));
                // Scrolling movement lets long server content scroll inside the message view
                // instead of being cut off.
                tvMessage.setMovementMethod(ScrollingMovementMethod.getInstance());
                tvMessage.setText(check.getContent());
                setText3(ResourceIds.id("m4399_ope_id_btn_ok"), check.getButtonName());

                setOnClick(
                        ResourceIds.id("m4399_ope_id_ib_close"), new View.OnClickListener() {
                            @Override public void onClick(View v) {
                                // Closing reports login error 606 to the account facade, dismisses
                                // the dialog, then fails the flow.
                                AccountFacade.handleLoginError(ActivationPresenter.this.activity, 606, "");
                                dismiss();
                                ActivationPresenter.this.notifyCallback(false);
                            }
                        });
                setOnClick(
                        ResourceIds.id("m4399_ope_id_btn_ok"), new View.OnClickListener() {
                            @Override public void onClick(View v) {
                                // OK only launches the action parsed from the first button's enter
                                // object; without that object the click does nothing, and the
                                // dialog stays open either way.
                                JSONObject object = check.getEnterConfig();
                                if (object != null) {
                                    ActionLauncher.ActionInfo info = new ActionLauncher.ActionInfo();
                                    info.parse(object);
                                    ActionLauncher.launch(ActivationPresenter.this.activity, info);
                                }
                            }
                        });
                // Check again once the server-given countdown has elapsed
                Long countdown = check.getCountdown();
                if (countdown != null) {
                    // Without a countdown from the server the dialog never rechecks by itself and
                    // ends only through close, success or cancel.
                    MainThread.postDelayed(autoDismissTask, countdown);
                }
            }
        };
        interceptDialog.show();
    }

    /**
     * Typed body of the check response: isSuccess accepts only a code of 200, and parse fills the
     * fields, leaving null or false where keys are missing.
     */
    private static class CheckResponse implements ResponseParser {
        private boolean allowed;
        private boolean needCheck;
        private String buttonName;
        private JSONObject enterConfig;
        private String buttonFunc;
        private String content;
        private Long countdown;

        @Nullable public JSONObject getEnterConfig() {
            return enterConfig;
        }

        public boolean isAllowed() {
            return allowed;
        }

        @Override
        public boolean isSuccess(int code, JSONObject object) {
            return new JsonChecker()
                    .requireEqual(Integer.valueOf(200), "code")
                    .check(object);
        }

        @Override
        public void parse(JSONObject object) {
            // Missing allow or need_check read as false, so a body without allow ends in the
            // intercept dialog.
            allowed = object.optBoolean("allow", false);
            needCheck = object.optBoolean("need_check", false);
            Object o = object.opt("config");
            if (o instanceof JSONObject) {
                JSONObject jsonObject = ((JSONObject) o);
                JSONArray buttons = jsonObject.optJSONArray("buttons");
                if (buttons != null) {
                    // Only the first entry of buttons is read; any further buttons are ignored.
                    JSONObject opt = buttons.optJSONObject(0);
                    if (opt != null) {
                        buttonName = opt.optString("name");
                        buttonFunc = opt.optString("func");
                        enterConfig = opt.optJSONObject("enter");
                    }
                }
                // Content is read only when config is a JSON object; otherwise it stays null and
                // the message view gets null text.
                content = jsonObject.optString("content");
            }
            // Countdown stays null unless the key exists; a present but non-numeric value yields 0
            // through optLong.
            if (object.has("countdown")) {
                countdown = object.optLong("countdown");
            }
        }

        public boolean isNeedCheck() {
            return needCheck;
        }

        @Nullable public String getButtonName() {
            return buttonName;
        }

        @Nullable public String getButtonFunc() {
            return buttonFunc;
        }

        @Nullable public String getContent() {
            return content;
        }

        @Nullable public Long getCountdown() {
            return countdown;
        }
    }

    /**
     * Uses requestOnce, unlike the report's plain request, and hands the typed CheckResponse to
     * the caller's callback.
     */
    private void requestCheck(@NonNull ResponseCallback<CheckResponse> callback) {
        ApiRequester.requestOnce(
                activity, new ApiAction<CheckResponse>() {
                    @Override public void run(@NonNull ResponseCallback<CheckResponse> callback) {
                        Map request = SdkCore.getInstance().getSavedPair();
                        request.put("state", SdkCore.getInstance().getUser().state);
                        ApiRequest.post().setUrl("https://sdk-api.example/openapiv2/dujia-check.html")
                                .addBodyParams(request)
                                .executeAsyncTyped(CheckResponse.class, callback);
                    }
                }, callback
        ).execute();
    }

    private void showActivationDialogIfActive() {
        if (cancelled) {
            return;
        }
        showActivationDialog();
    }

    /**
     * Evaluated at each decision and again on each resume of the activity while the activation
     * dialog is up.
     */
    private boolean canOpenGameBox() {
        return AppCheck.isGameCenterInstalled()
                || (SdkCore.getInstance().getLaunchInfo().dujia.activateKbSwitch
                        && AppCheck.isPackageInstalled(HYKB_PACKAGE));
    }

    /**
     * Only the receiver changes; dialogs and the cancelled flag are left untouched.
     */
    @Override public void deliver(ResponseCallback<Void> callback) {
        this.callback = callback;
    }

    /**
     * Entry point of the flow and target of the intercept countdown; each call sends a new check
     * request.
     */
    @Override public void onFinish() {
        requestCheck(
                new ResponseCallback<CheckResponse>() {
                    @Override public void onResult(Result<CheckResponse> result) {
                        handleCheckResult(result.getData());
                    }
                });
    }

    /**
     * Both dialogs are dismissed and dropped, then the flag is set so no later check can reopen
     * them or deliver a result.
     */
    @Override public void cancel() {
        if (interceptDialog != null) {
            interceptDialog.dismiss();
            interceptDialog = null;
        }
        if (activationDialog != null) {
            activationDialog.dismiss();
            activationDialog = null;
        }
        cancelled = true;
    }
}
