/*
 * Drives the face-verification and account-check popups. showCustomPopup and showPopupDialog build
 * dialogs whose buttons all go to handleAction, which acts on the button's func string: it can
 * switch account, open real-name entry, start face verification, step back to an earlier dialog,
 * exit, or re-check the user. The caller's ResponseCallback is passed through every step and is
 * the only way an outcome gets back, and many branches also clear the FV show reason. showConfirm
 * uses the narrower handleExitAction instead, and face verification continues asynchronously
 * through FaceVerifyCallback and FaceVerifyResultCallback, which call showCustomPopup again with
 * the next config.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;

import cn.m4399.operate.account.AccountFacade;
import cn.m4399.operate.account.AccountStatusChecks;
import cn.m4399.operate.anti.RealNameDialogs;
import cn.m4399.operate.assist.AssistController;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.component.ServiceLauncher;
import cn.m4399.operate.extension.ics.CustomerServiceInputFragment;
import cn.m4399.operate.faceverify.DialogModel;
import cn.m4399.operate.faceverify.FaceVerify;
import cn.m4399.operate.faceverify.FaceVerifyDialog;
import cn.m4399.operate.faceverify.FaceVerifyDialog2;
import cn.m4399.operate.faceverify.PopupButton;
import cn.m4399.operate.faceverify.PopupConfig;
import cn.m4399.operate.provider.SdkCore;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.result.Result;
import cn.m4399.operate.ui.base.ProgressDialog;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

public class ExitPopupController {
    /**
     * Re-checks the current user through the anti-cheat service while a loading dialog shows. On
     * success all accounts are logged out, and the callback gets SUCCESS when fvResult is true;
     * when it is false, the callback gets a code 3 failure with the preconditions message.
     */
    private void loginWithLoading(Activity activity, final DialogInterface di, final Dialog dialog,
            final boolean fvResult, final ResponseCallback<Void> callback) {
        final ProgressDialog loading = ProgressDialog.show3(activity, ResourceIds.stringId("m4399_ope_loading"));
        SdkCore.getInstance().getAntiCheat().checkUser(SdkCore.getInstance().getUser(), true,
                false,
                new ResponseCallback<PopupConfig2>() {
                    @Override
                    public void onResult(Result<PopupConfig2> result) {
                        loading.dismiss();
                        // An invalid session only shows a toast and returns before the dialogs
                        // close, the timer is released or the FV reason is cleared, so the popup
                        // stays open and usable.
                        if (AccountStatusChecks.isSessionInvalid(result)) {
                            AppNavigator.showToastText(result.getMessage());
                            return;
                        }
                        // Close current dialog after completing request.
                        dismissBoth(di, dialog);

                        if (AccountStatusChecks.isSuccess(result)) {
                            AccountStatusChecks.logoutAll();
                            callback.onResult(
                                    fvResult ? Result.SUCCESS
                                            : new Result<Void>(
                                                    3,
                                                    false,
                                                    ResourceIds.stringId(
                                                            "m4399_ope_fv_preconditions")));
                        } else if (!AccountStatusChecks.hasUserInfo(result)) {
                            // A failed check whose result carries no user info fails the callback
                            // with code 3 and the server message; if user info is present, no
                            // callback is made at all.
                            callback.onResult(new Result<Void>(3, false,
                                    result.getMessage()));
                        }

                        // Runs after both success and failure past the session check, so the timer
                        // is released and the FV reason cleared whatever the callback received.
                        SdkCore.getInstance().getAntiCheat().releaseTimer();
                        SdkCore.getInstance()
                                .getAccountWrapper()
                                .onReasonCleared(AssistController.ShowReason.FV);
                    }
                });
    }

    /**
     * Tears down SDK state for an exit: it marks init finished with an empty UserInfo, clears the
     * cache, closes both dialogs, stops the anti-cheat watch and broadcasts a close to the user
     * center. It never calls the callback; the exit_game branch does that first.
     */
    private void exitGame(Activity activity, Dialog first, Dialog second) {
        OperateSdk3.finishInit(false, new UserInfo());
        OperateSdk4.getInstance().clearCache();
        dismissBoth(first, second);
        SdkCore.getInstance().getAntiCheat().stopWatch();
        UserCenterDialog.sendCloseBroadcast(activity);
    }

    /**
     * Either argument may be null, which is what showCustomPopup's listeners pass as the second
     * dialog when there is no earlier one.
     */
    private void dismissBoth(DialogInterface first, DialogInterface second) {
        if (first != null) first.dismiss();
        if (second != null) second.dismiss();
    }

    /**
     * Handles every popup button. first is the dialog that was clicked and second, when not null,
     * is the dialog it was opened from. An unknown func does nothing and leaves the dialogs open.
     */
    private void handleAction(final Activity activity, final Dialog first, final Dialog second,
            PopupButton button, final DialogModel model, final boolean fvResult,
            final ResponseCallback<Void> callback) {
        switch (button.func) {
            case "switch_account":
                // The dialogs close only after a successful login, inside loginAccount.
                loginAccount(activity, first, second);
                break;
            case "wssfxx":
                RealNameDialogs.showRealNameWindow(activity);
                dismissBoth(first, second);
                break;
            case "face_detect":
                // Only first is passed on; second stays as it is while verification runs.
                downloadResource(activity, first, button, model, callback);
                break;
            // Hides the current dialog and re-shows the one it came from, for example a
            // FaceVerifyDialog2 from new_popups returning to the dialog that new_popups had
            // dismissed.
            case "pop_back":
                if (first != null) first.dismiss();
                // When the re-shown dialog came from showCustomPopup, its OnShowListener runs
                // again and registers its account observer anew.
                if (second != null) second.show();
                break;
            case "exit_game":
                // The callback is failed before teardown, so the caller hears the outcome even
                // though the dialogs then close.
                callback.onResult(new Result<Void>(3, false,
                        ResourceIds.stringId("m4399_ope_user_invalid")));
                exitGame(activity, first, second);
                break;
            case "kill_process":
                // Stops the watch before the app exits; the callback is never called on this path.
                SdkCore.getInstance().getAntiCheat().stopWatch();
                AppUtils.exitApp(SdkCore.getInstance().getActivity());
                break;
            case "exit_popup":
                // fvResult decides whether a successful re-check becomes SUCCESS or a
                // preconditions failure.
                loginWithLoading(activity, first, second, fvResult, callback);
                break;
            case "go_to_gamebox":
                new GameBoxLauncher()
                        .withGameDetail(ResourceIds.stringId("m4399_ope_game_box_from_fv"))
                        .withGameForumTab()
                        .launchOnUiThread(SdkCore.getInstance().getActivity());
                break;
            case "new_popups":
                // The new dialog keeps first as its earlier dialog, so its pop_back can show first
                // again after the next line dismisses it.
                showPopupDialog(activity, first, model, fvResult, callback);
                dismissBoth(first, second);
                break;
            case "fv_exit_popup":
                // Reports success whatever fvResult is, then closes the dialogs and clears the FV
                // reason.
                callback.onResult(Result.SUCCESS);
                dismissBoth(first, second);
                SdkCore.getInstance()
                        .getAccountWrapper()
                        .onReasonCleared(AssistController.ShowReason.FV);
                break;
            default:
                break;
        }
    }

    /**
     * The first callback handles the login itself: success closes both dialogs and clears the FV
     * reason, while failure only shows a toast, so the popup stays. The second callback clears the
     * FV reason on its own success and leaves the dialogs alone. The caller's ResponseCallback is
     * never called on this path.
     */
    private void loginAccount(final Activity activity, final DialogInterface first,
            final DialogInterface second) {
        AccountFacade.loginWithVerify(activity, 25,
                new ResponseCallback<UserModel>() {
                    @Override
                    public void onResult(Result<UserModel> result) {
                        if (result.isSuccess()) {
                            // should close current pop firstly when login success
                            dismissBoth(first, second);
                            SdkCore.getInstance()
                                    .getAccountWrapper()
                                    .onReasonCleared(AssistController.ShowReason.FV);
                        } else {
                            AppNavigator.showToastText(result.getMessage());
                        }
                    }
                },
                new ResponseCallback<Void>() {
                    @Override
                    public void onResult(Result<Void> result) {
                        if (result.isSuccess()) {
                            SdkCore.getInstance()
                                    .getAccountWrapper()
                                    .onReasonCleared(AssistController.ShowReason.FV);
                        }
                    }
                });
    }

    /**
     * Parses the popup config, then uses the close button's popupId as a key into the same JSON to
     * find the model for the follow-up dialog; a missing key makes optJSONObject return null,
     * which goes to DialogModel.parse as it is. fvResult always starts out false.
     */
    public void showFromJson(Activity activity, JSONObject object,
            ResponseCallback<Void> callback) {
        PopupConfig config = new PopupConfig();
        config.parse(object);
        DialogModel model = new DialogModel();
        model.parse(object.optJSONObject(config.closeButton.popupId));
        showCustomPopup(activity, config, model, false, callback);
    }

    /**
     * Builds and shows the main verify dialog. Its two buttons and the change-account and close
     * views each call handleAction with this dialog as first and no earlier dialog. The doubt view
     * instead opens customer service at config.link.url.
     */
    void showCustomPopup(final Activity activity, final PopupConfig config,
            final DialogModel model, final boolean fvResult, final ResponseCallback<Void> callback) {
        final FaceVerifyDialog verifyDialog = new FaceVerifyDialog(activity, config,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handleAction(activity, (FaceVerifyDialog) dialog, null, config.firstButton,
                                model, fvResult, callback);
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handleAction(activity, (FaceVerifyDialog) dialog, null,
                                config.secondButton, model, fvResult, callback);
                    }
                });
        verifyDialog
                .setAccountListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                handleAction(activity, verifyDialog, null,
                                        config.changeAccountButton, model, fvResult, callback);
                            }
                        })
                .setCloseListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                handleAction(activity, verifyDialog, null, config.closeButton,
                                        model, fvResult, callback);
                            }
                        })
                .setDoubtListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ServiceLauncher.builder()
                                        .setFragmentClass(CustomerServiceInputFragment.class)
                                        .setTitleRes(
                                                ResourceIds.stringId(
                                                        "m4399_ope_index_customer_service_web_title"))
                                        .setEntryUrl(config.link.url)
                                        .show(activity, OperateActivity.class);
                            }
                        });
        // Removes itself lazily: the first notification after the dialog stops showing unregisters
        // it, because nothing else here removes it. Notifications with arguments that are not a
        // UserModel leave it registered.
        final Observer accountObserver = new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                if (!verifyDialog.isShowing()) {
                    o.deleteObserver(this);
                    return;
                }
                if (arg instanceof UserModel) {
                    // Unregisters before failing the callback, so a later notification cannot
                    // report the failure twice.
                    o.deleteObserver(this);
                    callback.onResult(
                            new Result<Void>(
                                    3,
                                    false,
                                    ResourceIds.stringId(
                                            "m4399_ope_user_invalid")));
                    verifyDialog.dismiss();
                }
            }
        };
        // Each time the dialog shows, its account observer is registered and the account widget is
        // hidden. A UserModel notification while it shows fails the callback and dismisses this dialog.
        verifyDialog.setOnShowListener(
                new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(final DialogInterface boundedDialog) {
                        // dialog is shown
                        SdkCore.getInstance()
                                .addAccountObserver(accountObserver);
                        // Marks FV as an active show reason; the handleAction branches that clear
                        // it are the counterpart to this.
                        SdkCore.getInstance()
                                .getAccountWrapper()
                                .onShowReason(AssistController.ShowReason.FV);
                    }
                });
        // Showing the dialog fires the listener above, so the observer is registered before any
        // click can happen.
        verifyDialog.show();
    }

    /**
     * Without an order number, it requests a maintain-status face verification at the pay entry
     * point and shows the returned config as a new custom popup with fvResult false. With one, it
     * shows a loading dialog and logs in with the app id, the current uid and the order number,
     * and FaceVerifyCallback takes over from there.
     */
    private void downloadResource(final Activity activity, final DialogInterface di,
            PopupButton button, final DialogModel model, final ResponseCallback<Void> callback) {
        if (TextUtils.isEmpty(button.orderNo)) {
            FaceVerify.requestFaceVerify(
                    di,
                    FaceVerify.Status.maintain.name(),
                    FaceVerify.EntryPoint.pay.value,
                    new ResponseCallback<PopupConfig>() {
                        @Override
                        public void onResult(Result<PopupConfig> result) {
                            showCustomPopup(activity, result.getData(), model, false, callback);
                        }
                    });
        } else {
            final ProgressDialog loading =
                    ProgressDialog.show3(activity, ResourceIds.stringId("m4399_ope_loading"));
            OperateFacade.loginWithCredentials(
                    activity,
                    SdkCore.getInstance().getLaunchInfo().appId,
                    SdkCore.getInstance().getUser().uid,
                    button.orderNo,
                    new FaceVerifyCallback(this, loading, di, activity, model, callback));
        }
    }

    /**
     * Both buttons of the secondary dialog call handleAction with the new dialog as first and the
     * replaced dialog as second, which is what lets pop_back return to it.
     */
    private void showPopupDialog(
            final Activity activity,
            final Dialog first,
            final DialogModel model,
            final boolean fvResult,
            final ResponseCallback<Void> callback) {
        new FaceVerifyDialog2(
                        activity,
                        model,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                handleAction(
                                        activity,
                                        (FaceVerifyDialog2) dialog,
                                        first,
                                        model.firstButton,
                                        model,
                                        fvResult,
                                        callback);
                            }
                        },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                handleAction(
                                        activity,
                                        (FaceVerifyDialog2) dialog,
                                        first,
                                        model.secondButton,
                                        model,
                                        fvResult,
                                        callback);
                            }
                        })
                .show();
    }

    /**
     * exit_popup fails the callback with FAILED and closes the dialog; kill_process stops the
     * watch and exits the app without calling back; any other func does nothing.
     */
    private void handleExitAction(String func, DialogInterface dialog,
            ResponseCallback<Void> callback) {
        switch (func) {
            case "exit_popup":
                callback.onResult(Result.FAILED);
                dialog.dismiss();
                break;
            case "kill_process":
                SdkCore.getInstance().getAntiCheat().stopWatch();
                AppUtils.exitApp(SdkCore.getInstance().getActivity());
                break;
        }
    }

    /**
     * Parses PopupInfo2 from the data; both InterceptDialog buttons go through handleExitAction
     * using their own func.
     */
    public void showConfirm(final Activity activity, JSONObject data,
            final ResponseCallback<Void> callback) {
        final PopupInfo2 info = new PopupInfo2();
        info.parse(data);
        new InterceptDialog(
                        activity,
                        info,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                handleExitAction(info.firstButton.func, dialog, callback);
                            }
                        },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                handleExitAction(info.secondButton.func, dialog, callback);
                            }
                        })
                .show();
    }
}
