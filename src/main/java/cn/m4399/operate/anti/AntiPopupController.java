/*
 * Shows the anti-addiction and face-verification dialogs and bubbles, and carries out what their
 * buttons ask for. Popup configs arrive in a settings map keyed by popup id. dispatchPopup and
 * dispatchPopupFromMap choose a show method, or an owner callback, by the config's runtime type.
 * Button clicks that carry a function string pass through dispatchModel into dispatchAction, which
 * switches on that string. One full dialog is tracked in currentDialog and one bubble in popup,
 * and prepareDialog closes both before a new dialog is assigned. A dialog's main argument is the
 * dialog it was opened from, so pop_back can show that dialog again.
 */
package cn.m4399.operate.anti;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;

import cn.m4399.operate.AppCheck;
import cn.m4399.operate.AppNavigator;
import cn.m4399.operate.AppUtils;
import cn.m4399.operate.AuthPageConfig2;
import cn.m4399.operate.BannerWindow;
import cn.m4399.operate.ButtonConfig;
import cn.m4399.operate.ForumLink;
import cn.m4399.operate.GameBoxLauncher;
import cn.m4399.operate.ImagePopup;
import cn.m4399.operate.Logger;
import cn.m4399.operate.NoticeInfo;
import cn.m4399.operate.OperateFacade;
import cn.m4399.operate.OperateSdk3;
import cn.m4399.operate.OperateSdk4;
import cn.m4399.operate.PopupConfig;
import cn.m4399.operate.PopupConfig2;
import cn.m4399.operate.PopupConfig3;
import cn.m4399.operate.PopupInfo;
import cn.m4399.operate.ResourceIds;
import cn.m4399.operate.ResponseCallback;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.UserCenterDialog;
import cn.m4399.operate.UserInfo;
import cn.m4399.operate.FaceVerifyBubbleHelper;
import cn.m4399.operate.account.AccountFacade;
import cn.m4399.operate.account.AccountStatusChecks;
import cn.m4399.operate.assist.AssistController;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.component.ServiceLauncher;
import cn.m4399.operate.component.UrlActionHandler;
import cn.m4399.operate.extension.ics.CustomerServiceInputFragment;
import cn.m4399.operate.faceverify.DialogModel;
import cn.m4399.operate.faceverify.FaceVerify;
import cn.m4399.operate.faceverify.FaceVerifyDialog;
import cn.m4399.operate.faceverify.FaceVerifyDialog2;
import cn.m4399.operate.faceverify.PopupButton;
import cn.m4399.operate.faceverify.SimplePopupConfig;
import cn.m4399.operate.provider.SdkCore;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.result.Result;
import cn.m4399.operate.ui.base.BaseDialog;
import cn.m4399.operate.ui.base.ProgressDialog;

import java.util.Map;

class AntiPopupController {
    /**
     * Bubble window now in use. showBubble and showHtmlTips replace it, prepareDialog dismisses
     * it, and dismissAll only hides it through hideAll.
     */
    BannerWindow popup;

    /**
     * Created lazily with the first activity passed to showLoadingAndRun and reused after that; it
     * is shown while the exit_popup user check runs.
     */
    private ProgressDialog loadingDialog;
    /**
     * Holds at most one countdown dialog: showTipDialog returns early while this is non-null, and
     * only dismissTipDialog sets it back to null.
     */
    private AntiCountdownDialog tipDialog;
    /**
     * Created lazily with the SDK's activity at first use; it is shown while runAccountAction
     * checks an order number.
     */
    private ProgressDialog pendingDialog;
    /**
     * Picks the face-verify entry point in runAccountAction: login when true, play otherwise.
     */
    private boolean loginMode;
    private final AntiDisplayCallback owner;
    /**
     * The single tracked full dialog. Each show method dismisses the old one through prepareDialog
     * before assigning a new one, but the field is never reset to null.
     */
    private Dialog currentDialog;
    /**
     * Pixel width for 100dp; stays 0 until the first prepareDialog call fills it.
     */
    private int maxWidth;

    /**
     * The owner receives settings updates from exit actions and the show requests that
     * dispatchPopupFromMap hands on.
     */
    AntiPopupController(AntiDisplayCallback owner) {
        this.owner = owner;
    }

    /**
     * showDialog sends this broadcast after prepareDialog and before it builds the new
     * anti-addiction dialog.
     */
    private void sendExitBroadcast(Activity activity) {
        activity.sendBroadcast(new Intent(SecondaryDialog.CLOSE_ACTION));
    }

    /**
     * Handles exit_game. It reports a failed init with an empty UserInfo, clears the cache, closes
     * both dialogs, stops the anti-cheat watch and broadcasts the user-center close.
     */
    private void exitGame(final Activity activity, final Dialog popup, final Dialog main) {
        OperateSdk3.finishInit(false, new UserInfo());
        OperateSdk4.getInstance().clearCache();
        dismissBoth(popup, main);
        SdkCore.getInstance().getAntiCheat().stopWatch();
        UserCenterDialog.sendCloseBroadcast(activity);
    }

    /**
     * Handles switch_account through loginWithVerify. The type is 25 for PopupButton buttons and
     * 23 for PopupConfig3 buttons, as set by the two dispatchModel overloads.
     */
    private void switchAccount(final Activity activity, final Dialog popup, final Dialog main, int type) {
        AccountFacade.loginWithVerify(activity, type, new ResponseCallback<UserModel>() {
            @Override
            public void onResult(Result<UserModel> result) {
                // Only a successful login closes the dialogs and clears the FV show reason; on
                // failure both dialogs stay up and the message is shown as a toast.
                if (result.isSuccess()) {
                    dismissBoth(popup, main);
                    SdkCore.getInstance().getAccountWrapper().onReasonCleared(AssistController.ShowReason.FV);
                } else {
                    AppNavigator.showToastText(result.getMessage());
                }
            }
        }, new ResponseCallback<Void>() {
            // The second callback clears the FV reason on success but leaves the dialogs as they
            // are.
            @Override
            public void onResult(Result<Void> voidResult) {
                if (voidResult.isSuccess()) {
                    SdkCore.getInstance().getAccountWrapper().onReasonCleared(AssistController.ShowReason.FV);
                }
            }
        });

    }

    /**
     * PopupButton carries an order number, which face_detect uses to choose its branch in
     * runAccountAction.
     */
    private void dispatchModel(final Activity activity, final Dialog popup, final Dialog main, PopupButton button, Map<String, Object> settings) {
        dispatchAction(activity, popup, main, button.func, button.popupId, button.orderNo, settings, 25);
    }

    /**
     * PopupConfig3 has no order number, so face_detect from a bubble button always takes the
     * empty-order branch of runAccountAction.
     */
    private void dispatchModel(final Activity activity, final Dialog popup, final Dialog main, PopupConfig3 popupConfig, Map<String, Object> settings) {
        dispatchAction(activity, popup, main, popupConfig.popupFunc, popupConfig.popupId, null, settings, 23);
    }

    /**
     * Runs the action named by function. popup is the dialog that was clicked and main the dialog
     * it was opened from; either may be null. An unmatched string does nothing, and function must
     * not be null, because a switch on a null String throws NullPointerException.
     */
    private void dispatchAction(final Activity activity, final Dialog popup, final Dialog main, String function, String popupId, String orderNo, Map<String, Object> settings, int type) {
        switch (function) {
            // Closes the clicked dialog and shows its parent again. For example, dialog B opened
            // by new_popups from dialog A gets A as main, so pop_back in B brings A back.
            case "pop_back":
                if (null != popup) {
                    popup.dismiss();
                }
                if (null != main) {
                    main.show();
                }
                break;
            case "new_popups":
                // The new popup is shown first, with the clicked dialog passed as its main. Only
                // then are the clicked dialog and its parent dismissed, so a later pop_back can
                // show the clicked dialog again.
                dispatchPopup(activity, popup, settings, popupId);
                dismissBoth(popup, main);
                break;
            case "exit_game":
                exitGame(activity, popup, main);
                break;
            case "switch_account":
                switchAccount(activity, popup, main, type);
                break;
            case "wssfxx":
                // Opens the real-name window without closing any dialog.
                RealNameDialogs.showRealNameWindow(activity);
                break;
            case "go_to_gamebox":
                new GameBoxLauncher()
                        .withGameDetail(ResourceIds.stringId("m4399_ope_game_box_from_aga"))
                        .withGameForumTab()
                        .launchOnUiThread(SdkCore.getInstance().getActivity());
                break;
            case "fv_exit_popup":
                // Hands the settings to the owner, closes the dialogs, logs out all accounts and
                // clears the FV reason right away. Unlike exit_popup, it makes no server check
                // first.
                owner.updateSettings(settings);
                dismissBoth(popup, main);
                AccountStatusChecks.logoutAll();
                SdkCore.getInstance().getAccountWrapper().onReasonCleared(AssistController.ShowReason.FV);
                break;
            case "exit_popup":
                // Closes nothing until a server user check answers.
                showLoadingAndRun(activity, popup, main, settings);
                break;
            case "kill_process":
                // Stops the anti-cheat watch, then exits the app from the SDK's current activity.
                SdkCore.getInstance().getAntiCheat().stopWatch();
                AppUtils.exitApp(SdkCore.getInstance().getActivity());
                break;
            case "face_detect":
                // The clicked dialog goes along as the DialogInterface handed to
                // requestFaceVerify.
                runAccountAction(popup, orderNo, settings);
                break;
        }
    }

    /**
     * Shows a loading dialog and checks the current user again through the anti-cheat service. The
     * dialogs close only once that check answers.
     */
    private void showLoadingAndRun(
            final Activity activity, Dialog popup, Dialog main, Map<String, Object> settings
    ) {
        if (null == loadingDialog) {
            loadingDialog = new ProgressDialog(activity, ResourceIds.stringId("m4399_ope_loading"));
        }
        loadingDialog.show();

        SdkCore.getInstance().getAntiCheat().checkUser(
                SdkCore.getInstance().getUser(), true, false,
                new ResponseCallback<PopupConfig2>() {
                    @Override
                    public void onResult(Result<PopupConfig2> result) {
                        loadingDialog.dismiss();

                        // For an invalid session the loading dialog is closed and a toast shown,
                        // but popup and main stay open and the settings are not passed on.
                        if (AccountStatusChecks.isSessionInvalid(result)) {
                            AppNavigator.showToastText(result.getMessage());
                            return;
                        }

                        // The settings reach the owner before the dialogs close.
                        owner.updateSettings(settings);
                        dismissBoth(popup, main);

                        // Only a completed check logs everyone out; the timer release and the FV
                        // reason clear run in both cases.
                        if (AccountStatusChecks.isCompleted(result)) {
                            AccountStatusChecks.logoutAll();
                        }
                        SdkCore.getInstance().getAntiCheat().releaseTimer();
                        SdkCore.getInstance().getAccountWrapper().onReasonCleared(AssistController.ShowReason.FV);
                    }
                }
        );
    }

    /**
     * The AntiNoticeDialog is not stored in currentDialog, so prepareDialog and dismissAll do not
     * close it; it closes through its own button actions. Each click passes this dialog as popup
     * and the caller's popup as main.
     */
    private void showVisitorDialog(final Activity activity, final Dialog popup, final Map<String, Object> settings, final ButtonConfig buttonConfig) {
        new AntiNoticeDialog(activity, buttonConfig,
                new BaseDialog.DialogBuilder()
                        .setContentLayout(ResourceIds.layoutId("m4399_ope_aga_visitor_dialog"))
                        .setWidth(ResourceIds.dimenId("m4399_ope_dialog_width_big"))
                        .setPositiveButton(buttonConfig.getFirstButtonText(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The DialogInterface is cast back so the action gets this exact
                                // dialog to dismiss.
                                dispatchModel(activity, (AntiNoticeDialog) dialog, popup, buttonConfig.getFirstButton(), settings);
                            }
                        })
                        .setNegativeButton(buttonConfig.getSecondButtonText(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dispatchModel(activity, (AntiNoticeDialog) dialog, popup, buttonConfig.getSecondButton(), settings);
                            }
                        })).show();
    }

    /**
     * Looks up key in settings and shows that config by type; the first matching instanceof wins.
     * A null map, a missing key or an unmatched type does nothing. popup becomes the main of the
     * new dialog for the show methods that take one.
     */
    private void dispatchPopup(final Activity activity, Dialog popup, Map<String, Object> settings, String key) {
        if (null == settings || !settings.containsKey(key)) {
            return;
        }
        Object popupConfig = settings.get(key);
        if (popupConfig instanceof AuthPageConfig2) {
            showFullPopup((AuthPageConfig2) popupConfig, settings, popup);
        } else if (popupConfig instanceof ImagePopup) {
            showBubble((ImagePopup) popupConfig, settings);
        } else if (popupConfig instanceof ButtonConfig) {
            showVisitorDialog(activity, popup, settings, (ButtonConfig) popupConfig);
        } else if (popupConfig instanceof NoticeInfo) {
            showDialog((NoticeInfo) popupConfig, settings);
        } else if (popupConfig instanceof PopupConfig) {
            showPopup((PopupConfig) popupConfig, settings, popup);
        } else if (popupConfig instanceof cn.m4399.operate.faceverify.PopupConfig) {
            showServicePopup((cn.m4399.operate.faceverify.PopupConfig) popupConfig, settings);
        } else if (popupConfig instanceof DialogModel) {
            showPopupDialog((DialogModel) popupConfig, settings, popup);
        }
    }

    /**
     * 打开论坛帖子详情
     */
    private void openGameBoxOrActivity(Activity activity, ForumLink forumLink) {
        // An empty msg means a link was opened; only the two failure branches set a warning, which
        // is logged at the end.
        String msg = "";

        if (!AppCheck.isActivityAlive(activity)) {
            msg = "WARNING:  error for activity is null";
        } else if (null == forumLink) {
            msg = "WARNING:  error for entity is null";
        } else if (AppCheck.canResolveForPackage(
                "com.m4399.gamecenter.action.ROUTER", "com.m4399.gamecenter") && 0 != forumLink.topicId) {
            new GameBoxLauncher()
                    .withGameDetail(ResourceIds.stringId("m4399_ope_game_box_from_aga"))
                    .withPostDetail(forumLink.topicId, forumLink.forumsId, "extra_main_anti")
                    .launchOnUiThread(activity);
        } else {
            ServiceLauncher.builder()
                    .setFragmentClass(BBSFragment.class)
                    .setTitle(forumLink.name)
                    .setNavigation(1)
                    .setEntryUrl(forumLink.url)
                    .show(activity, OperateActivity.class);
        }

        if (!"".equals(msg)) {
            Logger.debug(msg);
        }
    }

    /**
     * Either argument may be null; used by the actions that end a dialog flow.
     */
    private void dismissBoth(Dialog popup, Dialog main) {
        if (null != popup) {
            popup.dismiss();
        }
        if (null != main) {
            main.dismiss();
        }
    }

    /**
     * With an empty orderNo, face verification is requested directly with the maintain status.
     * Otherwise the order is checked through loginWithCredentials and the reply code is mapped to
     * a status, whose resulting popup config is shown through showServicePopup.
     */
    private void runAccountAction(final DialogInterface popup, String orderNo, final Map<String, Object> settings) {
        if (TextUtils.isEmpty(orderNo)) {
            FaceVerify.requestFaceVerify(popup, FaceVerify.Status.maintain.name(),
                    (loginMode ? FaceVerify.EntryPoint.login : FaceVerify.EntryPoint.play).value,
                    new ResponseCallback<cn.m4399.operate.faceverify.PopupConfig>() {
                        @Override
                        public void onResult(Result<cn.m4399.operate.faceverify.PopupConfig> result) {
                            showServicePopup(result.getData(), settings);
                        }
                    });
            return;
        }
        // The pending dialog is bound to the activity current at its first use and reused
        // afterwards.
        final Activity activity = SdkCore.getInstance().getActivity();
        if (null == pendingDialog) {
            pendingDialog = new ProgressDialog(activity, ResourceIds.stringId("m4399_ope_loading"));
        }
        pendingDialog.show();
        OperateFacade.loginWithCredentials(activity, SdkCore.getInstance().getLaunchInfo().appId,
                SdkCore.getInstance().getUser().uid,
                orderNo,
                new ResultCallback<String>() {
                    @Override
                    public void onResult(int code, String message, String orderNo) {
                        pendingDialog.dismiss();
                        // 返回184时仅提示错误信息
                        if (code == 184) {
                            AppNavigator.showToastText(message);
                            return;
                        }
                        String status;
                        // Maps the reply code to a status: 200 gives success, 201 gives limit, and
                        // any other code except 184 gives fail. For example, code 500 leads to a
                        // fail request.
                        if (code == 200) {
                            status = FaceVerify.Status.success.name();
                        } else if (code == 201) {
                            status = FaceVerify.Status.limit.name();
                        } else {
                            status = FaceVerify.Status.fail.name();
                        }
                        FaceVerify.requestFaceVerify(popup, status,
                                (loginMode ? FaceVerify.EntryPoint.login : FaceVerify.EntryPoint.play).value,
                                new ResponseCallback<cn.m4399.operate.faceverify.PopupConfig>() {
                                    @Override
                                    public void onResult(Result<cn.m4399.operate.faceverify.PopupConfig> result) {
                                        showServicePopup(result.getData(), settings);
                                    }
                                });

                    }
                });
    }

    /**
     * Shows a face-verification dialog with two buttons. main is passed on so pop_back can show
     * the dialog this one was opened from.
     */
    private void showPopupDialog(DialogModel config, Map<String, Object> settings, Dialog main) {
        final Activity activity = SdkCore.getInstance().getActivity();
        if (!AppCheck.isActivityAlive(activity)) {
            return;
        }
        prepareDialog();
        currentDialog = new FaceVerifyDialog2(activity, config, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dispatchModel(activity, (FaceVerifyDialog2) dialog, main, config.firstButton, settings);
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                FaceVerifyDialog2 popup = (FaceVerifyDialog2) dialog;
                dispatchModel(activity, popup, main, config.secondButton, settings);
            }
        });

        currentDialog.show();
    }

    /**
     * Used when a countdown tip ends. Most types go to owner callbacks instead of being shown
     * here, and ignoreFocus is set to true first for every handled type except ImagePopup.
     * faceverify PopupConfig and DialogModel entries are not matched here, so they do nothing.
     * ButtonConfig gets a null popup, so pop_back from it only closes it.
     */
    private void dispatchPopupFromMap(Map<String, Object> settings, String key) {
        Activity activity = SdkCore.getInstance().getActivity();
        if (null == settings || !settings.containsKey(key)) {
            return;
        }
        Object popupConfig = settings.get(key);
        if (popupConfig instanceof AuthPageConfig2) {
            SdkCore.getInstance().getAntiCheat().setIgnoreFocus(true);
            owner.onAntiAuthDialogShow((AuthPageConfig2) popupConfig, settings);
        } else if (popupConfig instanceof ImagePopup) {
            owner.onBubbleInfoShow((ImagePopup) popupConfig, settings);
        } else if (popupConfig instanceof ButtonConfig) {
            SdkCore.getInstance().getAntiCheat().setIgnoreFocus(true);
            showVisitorDialog(activity, null, settings, (ButtonConfig) popupConfig);
        } else if (popupConfig instanceof NoticeInfo) {
            SdkCore.getInstance().getAntiCheat().setIgnoreFocus(true);
            owner.onDialogShow((NoticeInfo) popupConfig, settings);
        } else if (popupConfig instanceof PopupConfig) {
            SdkCore.getInstance().getAntiCheat().setIgnoreFocus(true);
            owner.onManualCheckDialogShow((PopupConfig) popupConfig, settings);
        }
    }

    /**
     * Called before each full dialog is built. It dismisses the tracked dialog and the bubble so
     * only the new one is visible; both fields keep their old references.
     */
    private void prepareDialog() {
        // Computed once: applyDimension turns 100dp into pixels by display density. For example,
        // density 3.0 gives 300.0, cast to 300.
        if (maxWidth <= 0) {
            maxWidth = (int)
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100,
                            ResourceIds.displayMetrics());
        }
        if (null != currentDialog) {
            currentDialog.dismiss();
        }
        if (null != popup) {
            popup.dismiss();
        }
    }

    /**
     * Setting the field to null after dismiss lets showTipDialog create a new tip. Exceptions from
     * dismiss are caught and printed.
     */
    private void dismissTipDialog() {
        try {

            if (null != tipDialog) {
                tipDialog.dismiss();
                tipDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Closes the tracked dialog, hides the bubble through hideAll and closes the tip. It uses one
     * try block, so an exception in an earlier step skips the later ones, including the tip.
     */
    public void dismissAll() {
        try {

            if (currentDialog != null) {
                currentDialog.dismiss();
            }
            if (null != popup) {
                popup.hideAll();
            }
            dismissTipDialog();
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Shows the anti-addiction notice. Its link opens the forum post, and its buttons dispatch
     * with a null main, so pop_back only closes it.
     */
    public void showDialog(final NoticeInfo info, final Map<String, Object> settings) {
        Logger.debug("showDialogInUI->%s", info);
        final Activity activity = SdkCore.getInstance().getActivity();
        if (!AppCheck.isActivityAlive(activity)) {
            Logger.printLong("activity is null or isFinishing");
            return;
        }
        prepareDialog();
        sendExitBroadcast(activity);
        currentDialog = new AntiAddictionDialog(activity, info,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openGameBoxOrActivity(activity, info.link);
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dispatchModel(activity, (AntiAddictionDialog) dialog, null, info.getFirstButton(), settings);
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dispatchModel(activity, (AntiAddictionDialog) dialog, null, info.getSecondButton(), settings);
                    }
                });
        currentDialog.show();
    }

    /**
     * Shows a ManualCheckDialog whose close and switch-account controls each dispatch their own
     * button config.
     */
    public void showPopup(final PopupConfig config, final Map<String, Object> settings, Dialog main) {
        final Activity activity = SdkCore.getInstance().getActivity();
        if (!AppCheck.isActivityAlive(activity)) {
            return;
        }
        prepareDialog();

        currentDialog = new ManualCheckDialog(activity, config)
                .setCloseListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // These listeners read currentDialog at click time, so they pass whichever
                        // dialog the field holds then.
                        dispatchModel(activity, currentDialog, main, config.closeButton, settings);
                    }
                })
                .setAccountListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dispatchModel(activity, currentDialog, main, config.switchAccountButton, settings);
                    }
                });

        currentDialog.show();
    }


    /**
     * Same flow as showPopup, built on AntiAuthDialog; its listeners also read currentDialog at
     * click time.
     */
    public void showFullPopup(final AuthPageConfig2 config, final Map<String, Object> settings, Dialog main) {
        final Activity activity = SdkCore.getInstance().getActivity();
        if (!AppCheck.isActivityAlive(activity)) {
            return;
        }
        prepareDialog();

        currentDialog = new AntiAuthDialog(activity, config)
                .setCloseListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dispatchModel(activity, currentDialog, main, config.closeButton, settings);
                    }
                })
                .setAccountListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dispatchModel(activity, currentDialog, main, config.switchAccountButton, settings);
                    }
                });

        currentDialog.show();
    }


    /**
     * Shows at most one countdown tip; the call is ignored while one exists. When the tip's
     * callback fires, the popup stored under info.popupId is dispatched through
     * dispatchPopupFromMap.
     */
    public void showTipDialog(final PopupInfo info, final Map<String, Object> settings) {
        if (null != tipDialog) {
            return;
        }
        tipDialog = new AntiCountdownDialog(SdkCore.getInstance().getActivity(), info, new ResponseCallback<Void>() {
            @Override
            public void onResult(Result<Void> result) {
                // Closing the tip first sets tipDialog to null, so the tip no longer blocks
                // showTipDialog before the next popup is dispatched.
                dismissTipDialog();
                dispatchPopupFromMap(settings, info.popupId);
            }
        });
        tipDialog.show();
    }

    /**
     * Shows the face-verification service dialog with four dispatching controls and a doubt link
     * that opens customer service at config.link.url. ignoreFocus is set to true before the dialog
     * is built.
     */
    public void showServicePopup(final cn.m4399.operate.faceverify.PopupConfig config, final Map<String, Object> settings) {
        final Activity activity = SdkCore.getInstance().getActivity();
        if (!AppCheck.isActivityAlive(activity)) {
            return;
        }
        prepareDialog();
        SdkCore.getInstance().getAntiCheat().setIgnoreFocus(true);
        currentDialog = new FaceVerifyDialog(activity, config, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dispatchModel(activity, (FaceVerifyDialog) dialog, null, config.firstButton, settings);
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dispatchModel(activity, (FaceVerifyDialog) dialog, null, config.secondButton, settings);
            }
        })
                .setAccountListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The account and close listeners read currentDialog when clicked, not the
                        // dialog built here.
                        dispatchModel(activity, currentDialog, null, config.changeAccountButton, settings);
                    }
                })
                .setCloseListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dispatchModel(activity, currentDialog, null, config.closeButton, settings);
                    }
                })
                .setDoubtListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ServiceLauncher.builder()
                                .setFragmentClass(CustomerServiceInputFragment.class)
                                .setTitleRes(Integer.valueOf(ResourceIds.stringId("m4399_ope_index_customer_service_web_title")))
                                .setEntryUrl(config.link.url)
                                .show(activity, OperateActivity.class);
                    }
                });
        // On show, FV is reported as a show reason. The success paths of switch_account,
        // fv_exit_popup and exit_popup clear it.
        currentDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                SdkCore.getInstance().getAccountWrapper().onShowReason(AssistController.ShowReason.FV);
            }
        });
        currentDialog.show();
    }

    /**
     * Replaces the bubble with one built by FaceVerifyBubbleHelper. A positive button is added
     * only when the first button's function is non-empty, and its name is rendered as HTML.
     */
    public void showHtmlTips(SimplePopupConfig config, final Map<String, Object> settings) {
        final Activity activity = SdkCore.getInstance().getActivity();
        if (!AppCheck.isActivityAlive(activity)) {
            return;
        }
        if (null != popup) {
            popup.dismiss();
        }
        popup = new FaceVerifyBubbleHelper().buildBubble(activity, config);

        final PopupButton button = config.firstButton;
        if (!TextUtils.isEmpty(button.func)) {
            popup.setPositiveButton(Html.fromHtml(button.name), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Keeps the clicked bubble in a local variable because the action, for example
                    // new_popups leading to showBubble, can reassign popup before the dismiss
                    // runs. Null popup and main are passed, so dismissBoth and pop_back change
                    // nothing here.
                    BannerWindow shown = popup;
                    dispatchModel(activity, null, null, button, settings);
                    shown.dismiss();
                }
            });
        }
    }

    /**
     * Builds a bubble from an ImagePopup. A click on its content passes the result URL to
     * UrlActionHandler, whose callback opens imagePopup.link. A button is added only when
     * popupFunc is non-empty.
     */
    public void showBubble(final ImagePopup imagePopup, Map<String, Object> settings) {
        final Activity activity = SdkCore.getInstance().getActivity();
        if (!AppCheck.isActivityAlive(activity)) {
            return;
        }

        Logger.debug("showBubbleInUI->%s", imagePopup);
        if (null != popup) {
            popup.dismiss();
        }
        popup = AntiBubbleFactory.showBubble(activity, imagePopup,
                new ResponseCallback<String>() {
                    @Override
                    public void onResult(Result<String> result) {
                        // popup is read when the content is clicked, so this is whichever bubble
                        // the field holds at that time.
                        UrlActionHandler.handleWithCallback(activity, popup, result.getData(), new ResponseCallback<Void>() {
                            @Override
                            public void onResult(Result<Void> result) {
                                openGameBoxOrActivity(activity, imagePopup.link);
                            }
                        });
                    }
                });
        final PopupConfig3 popupConfig = imagePopup.button;
        if (!TextUtils.isEmpty(popupConfig.popupFunc)) {
            popup.setPositiveButton(Html.fromHtml(popupConfig.popupName),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // As in showHtmlTips, the local variable keeps the clicked bubble when
                            // the action replaces popup.
                            BannerWindow shown = popup;
                            dispatchModel(activity, null, null, popupConfig, settings);
                            shown.dismiss();
                        }
                    });
        }
    }

    /**
     * Affects only face-verify requests made after this call.
     */
    void setLoginMode(boolean loginMode) {
        this.loginMode = loginMode;
    }

    /**
     * Only the tip dialog is closed here; the tracked dialog and the bubble are left to
     * dismissAll.
     */
    public void release() {
        dismissTipDialog();
    }
}
