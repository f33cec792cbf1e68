/*
 * Base dialog for the authentication flow. The constructor builds the frame from AuthConfig and
 * subscribes to account changes and the user-center close broadcast. initData fills the content,
 * tip, main, close and skip controls, and subclasses attach step logic through runFirstStep and
 * runSecondStep. Every outcome goes through finish, which reports one code to the listener and
 * then dismisses, and dismiss removes the subscriptions. show broadcasts a per-game action so that
 * an earlier dialog of this kind closes itself, then listens for that action in turn.
 */
package cn.m4399.operate.main.authenticate;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cn.m4399.operate.Logger;
import cn.m4399.operate.OperateErrorCallback;
import cn.m4399.operate.OperateSdk4;
import cn.m4399.operate.ResourceHelper2;
import cn.m4399.operate.ResponseCallback;
import cn.m4399.operate.UserCenterDialog;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.UrlActionHandler;
import cn.m4399.operate.provider.SdkCore;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.result.Result;
import cn.m4399.operate.ui.base.ActionDialog;
import cn.m4399.operate.ui.base.BaseDialog;

import java.util.Observable;
import java.util.Observer;

class LogicDialog extends ActionDialog {
    /**
     * The action name includes the game key, so repeat broadcasts only reach dialogs created for
     * the same game.
     */
    private static final String TAG = "cm.m4399.operate.LogicDialog" + "." + OperateSdk4.getInstance().getAccountCallback().getGameKey();
    OperateErrorCallback listener;
    AuthConfig config;
    // step handler
    private AuthStep.StepHandler firstStep;
    private AuthStep.StepHandler secondStep;
    // Listening for account changes.
    private final Observer observer = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            // Any UserModel update counts as an account change. canceled is set first, so later
            // step runs do nothing even though the listener has already received 56.
            if (arg instanceof UserModel) {
                canceled = true;
                finishWithResId(
                        56,
                        ResourceHelper2.getStringId("m4399_ope_auth_logic_cancel_for_state"));
            }
        }
    };
    // Cancels the authentication when the user center broadcast arrives.
    private final BroadcastReceiver cancelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Reports 55 to the caller's listener and closes; the try block keeps an exception
                // from escaping onReceive.
                finishWithResId(55, ResourceHelper2.getStringId("m4399_ope_auth_logic_cancel_for_state"));
            } catch (Throwable e) {
                // ignore
            }
        }
    };
    // Another authentication dialog was shown, so this one is dismissed.
    private final BroadcastReceiver repeatReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                Logger.error("Authentication dialog REPEAT, just dismiss this");
                // Only dismisses, so this dialog's listener receives no result code.
                dismiss();
            } catch (Throwable e) {
                // ignore
            }
        }
    };
    // Set when the account changed; further steps are ignored.
    private boolean canceled;

    public LogicDialog(@NonNull Activity activity, AuthConfig config, OperateErrorCallback listener) {
        // Cancelability follows whether a skip button was configured, while the next line keeps
        // outside touches from closing the dialog.
        super(activity, new BaseDialog.DialogBuilder()
                .setTitle2(config.title)
                .setWidth(ResourceHelper2.getDimension("m4399_dialog_width_304"))
                .setCancelable2(config.hasSkipButton())
                .setContentLayout(ResourceHelper2.getLayoutId("m4399_ope_auth_logic_dialog")));
        setCanceledOnTouchOutside(false);

        this.config = config;
        this.listener = listener;
        setOwnerActivity(activity);

        Logger.verbose("///=== user LogicDialog: %s", getClass().getName());
        // Remember to remove in dismiss
        SdkCore.getInstance().addAccountObserver(observer);
        // The receiver is registered on the activity passed in. dismiss unregisters it through
        // getOwnerActivity, which setOwnerActivity above made the same activity.
        activity.registerReceiver(cancelReceiver, UserCenterDialog.closeFilter());
    }

    @Override
    protected void initData() {
        // Content
        AlignTextView contentView = findViewById(ResourceHelper2.getId("m4399_ope_auth_logic_msg_tv"));
        contentView.setContent(config.content, ResourceHelper2.getColor("m4399_ope_color_de000000"), 3, 14);
        // Link clicks inside the content text are handed to UrlActionHandler together with the
        // owner activity and the clicked value.
        contentView.setOnALabelClick(new ResponseCallback<String>() {
            @Override
            public void onResult(Result<String> result) {
                UrlActionHandler.handleUrl(getOwnerActivity(), this, result.getData());
            }
        });
        // Main button
        setText3(ResourceHelper2.getId("m4399_ope_auth_logic_main_btn"), config.mainButton.name);
        // Tip
        setupTip();
        // Close button
        setupCloseButton();
        // Skip button
        setupSkipButton();
    }

    private void setupCloseButton() {
        final boolean hasButton = config.closeButton != null;
        ImageView closeView = findViewById(ResourceHelper2.getId("m4399_ope_auth_logic_close_btn"));
        if (hasButton) {
            closeView.setVisibility(View.VISIBLE);
            closeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onDeny();
                }
            });
        } else {
            closeView.setVisibility(View.GONE);
        }
    }

    /**
     * Default for the close button, which reports 52 with the deny message; AuditingDialog
     * overrides this.
     */
    protected void onDeny() {
        finishWithResId(52, ResourceHelper2.getStringId("m4399_ope_auth_logic_deny"));
    }

    /**
     * Creates the step handler from the first link it sees and caches it in firstStep. Later calls
     * reuse that handler and only pass the new link's value. A null link, or a link that AuthStep
     * yields no handler for, ends the dialog with 57.
     */
    void runFirstStep(AuthConfig.Link link, OperateErrorCallback listener) {
        if (canceled) {
            // The account has changed, nothing more is done.
            return;
        }
        if (link != null) {
            if (firstStep == null) {
                firstStep = AuthStep.createStep(link);
            }
            Logger.verbose("///=== Authenticate use firstStep: %s", String.valueOf(firstStep));
            if (firstStep != null) {
                firstStep.execute(getOwnerActivity(), link.value, listener);
                return;
            }
        }
        finishWithError();
    }

    /**
     * Works like runFirstStep but with its own cached handler, so one dialog can keep two
     * different step handlers.
     */
    void runSecondStep(AuthConfig.Link link, OperateErrorCallback listener) {
        if (canceled) {
            // The account has changed, nothing more is done.
            return;
        }
        if (link != null) {
            if (secondStep == null) {
                secondStep = AuthStep.createStep(link);
            }
            Logger.verbose("///=== Authenticate use secondStep: %s", String.valueOf(secondStep));
            if (secondStep != null) {
                secondStep.execute(getOwnerActivity(), link.value, listener);
                return;
            }
        }
        finishWithError();
    }

    /**
     * A missing view is left alone; a null button hides the view instead of showing an empty
     * label.
     */
    void bindButton(int id, AuthConfig.Button2 button2) {
        TextView tv = findViewById(id);
        if (tv != null) {
            if (button2 != null) {
                tv.setVisibility(View.VISIBLE);
                tv.setText(button2.name);
            } else {
                tv.setVisibility(View.GONE);
            }
        }
    }

    private void setupTip() {
        TextView tip = findViewById(ResourceHelper2.getId("m4399_ope_auth_logic_tip_tv"));
        if (tip == null) {
            return;
        }
        if (!TextUtils.isEmpty(config.tips)) {
            tip.setVisibility(View.VISIBLE);
            // tips is rendered as HTML, so markup in the config text shows as formatting.
            tip.setText(Html.fromHtml(config.tips));
        } else {
            tip.setVisibility(View.GONE);
        }
    }

    private void setupSkipButton() {
        bindButton(ResourceHelper2.getId("m4399_ope_auth_logic_skip_btn"), config.skipButton);
        setOnClick(ResourceHelper2.getId("m4399_ope_auth_logic_skip_btn"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current user's state is added to AuthFlow.skippedStates before the dialog
                // finishes with 53.
                AuthFlow.skippedStates.add(SdkCore.getInstance().getUser().state);
                finish(53, ResourceHelper2.getString(ResourceHelper2.getStringId("m4399_ope_auth_logic_skip")));
            }
        });
    }

    private static IntentFilter buildFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(TAG);
        return filter;
    }

    @Override
    public void show() {
        super.show();

        // after showing
        try {
            // The broadcast is sent before this dialog registers repeatReceiver, so it is aimed at
            // dialogs already showing with the same action. Failures here are swallowed so that
            // showing the dialog does not fail because of them.
            getOwnerActivity().sendBroadcast(new Intent(TAG));
            getOwnerActivity().registerReceiver(repeatReceiver, buildFilter());
        } catch (Throwable e) {
            // ignore
        }
    }

    @Override
    public void dismiss() {
        SdkCore.getInstance().removeAccountObserver(observer);
        // unregisterReceiver throws for a receiver that is not registered, for example
        // repeatReceiver when show never ran, so the exception is swallowed.
        try {
            getOwnerActivity().unregisterReceiver(cancelReceiver);
            getOwnerActivity().unregisterReceiver(repeatReceiver);
        } catch (Throwable e) {
            // ignore
        }
        super.dismiss();
    }

    protected final void finishWithError() {
        finishWithResId(57, ResourceHelper2.getStringId("m4399_ope_auth_logic_error_step"));
    }

    protected void finishWithResId(int code, int msgId) {
        finish(code, ResourceHelper2.getString(msgId));
    }

    protected void finish(int code, String message) {
        Logger.verbose("===== Authenticate finished with result: %d, %s", code, message);
        // The listener is called once and then cleared, together with the cached step handlers.
        // Any later finish, such as one from a broadcast after completion, only dismisses.
        if (listener != null) {
            listener.onError(code, message);
            firstStep = null;
            secondStep = null;
            listener = null;
        }
        dismiss();
    }
}
