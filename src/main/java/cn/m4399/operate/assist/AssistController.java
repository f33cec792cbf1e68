/*
 * Keeps one floating assist ball and one user-center web dialog attached to the current activity,
 * and shows or hides the ball as login state, activity changes and hide reasons change. A
 * UserModel update from the observed event source marks login, logout or account switch: login
 * re-arms the once-per-login prompts, starts a hidden preload of the entry page and registers a
 * connectivity receiver. onActivityChanged drops the old ball and dialog and builds new ones,
 * which starts a chain of network checks: red dot, delay coupon, recommendation prompt, then
 * message prompt. Hide reasons are boolean flags set by onShowReason; onReasonCleared clears one
 * and restores the ball only when the other flags it checks are all clear. The ball, the dialog,
 * the weak activity reference and the static saved orientation are shared by every path, so the
 * order in which they are replaced matters.
 */
package cn.m4399.operate.assist;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;

import cn.m4399.operate.AppCheck;
import cn.m4399.operate.AppNavigator;
import cn.m4399.operate.ClickEventReporter;
import cn.m4399.operate.ComplaintApi;
import cn.m4399.operate.DeviceInfo;
import cn.m4399.operate.EmptyActivityLifecycleCallbacks;
import cn.m4399.operate.ErrorReporter;
import cn.m4399.operate.JsonResult;
import cn.m4399.operate.OperateSdk4;
import cn.m4399.operate.ResourceHelper2;
import cn.m4399.operate.ResponseCallback;
import cn.m4399.operate.extension.index.UserCenterDialog2;
import cn.m4399.operate.extension.index.WebPageDialog;
import cn.m4399.operate.provider.SdkCore;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.recharge.RechargeActivity;
import cn.m4399.operate.result.Result;
import cn.m4399.operate.support.network.NetworkResponse;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

/**
 * Acts as the ball presenter's callback (its onComplete opens the user center) and as an Observer
 * of the event source passed to the constructor, whose UserModel updates drive login handling.
 */
public class AssistController implements ActivityWatcherFactory.Callback, Observer {

    /**
     * Requested orientation last recorded by createFloatBall or checkOrientationChanged; static,
     * so every instance shares it. An activity whose requested orientation is also -1
     * (unspecified) is not reported as changed on the first check.
     */
    private static int savedOrientation = -1;
    /**
     * The single user-center dialog. showDialog reuses it while it is on its entry page, and
     * showFloatBall replaces it with a hidden preloading instance.
     */
    private UserCenterDialog2 dialog;
    /**
     * Null until the first onActivityChanged; until then getActivity falls back to the SdkCore
     * activity.
     */
    private WeakReference<Activity> activityRef;
    private NetworkReceiver networkReceiver;
    private EmptyActivityLifecycleCallbacks lifecycleCallbacks;
    /**
     * Set when the login session first reports code 200, so the delay-coupon prompt appears at
     * most once per login; update resets it when a uid arrives.
     */
    private boolean couponChecked = false;
    /**
     * Limits the message-center prompt to once per login; reset together with couponChecked.
     */
    private boolean promptShown = false;
    /**
     * This and the next four flags are hide reasons set by onShowReason and cleared one at a time
     * by onReasonCleared, which restores the ball only when the other flags it checks are all
     * clear.
     */
    private boolean fvPending;
    private boolean userCenterShown;
    private boolean hiddenByDialog;
    private boolean recording;
    private boolean accountSwitching;
    private AssistPresenter floatBall;
    /**
     * True between requestShow and onComplete or setActive(false); while set, onFloatVisibility
     * does nothing.
     */
    private boolean pendingShow = false;
    /**
     * Epoch milliseconds of the last user-center cancel, 0 before any cancel.
     */
    private long cancelTime;
    /**
     * Uid of the logged-in user as seen by update; null means logged out or not yet seen, which
     * sends the next uid through the first-login branch.
     */
    private String userId;

    /**
     * Registering here is what routes UserModel changes into update.
     */
    public AssistController(Observable event) {
        event.addObserver(this);
    }

    /**
     * ANTI has no case in onShowReason, so only onReasonCleared acts on it.
     */
    public enum ShowReason {
        ANTI, FV, USER_CENTER, ASSIST_HIDE_DIALOG, RECORD, CENTER_SET_HIDE, ACCOUNT_SWITCH
    }

    /**
     * Fetches the feedback page URL and opens it in a web dialog titled with the
     * information-center string; on failure only a network toast is shown.
     */
    private void showComplaintList(final String id) { // 展示快捷入口消息问题回复通知
        new ComplaintApi().fetchGameUrl("complaintList", new ResponseCallback<JsonResult>() { // 获取意见反馈的url
            @Override
            public void onResult(Result<JsonResult> result) {
                if (result.isSuccess()) {
                    WebPageDialog ucDialog = new WebPageDialog(getActivity(), ResourceHelper2.getString(ResourceHelper2.getStringId("m4399_ope_uc_information_center")),
                            result.getData().getData().optString("url"));
                    ucDialog.show();
                    // Saving the id makes isNewMsgClicked(id) true, so checkFabPrompt will not
                    // prompt again for the same message.
                    new BallPrefs().markShown();
                    new BallPrefs().saveNewMsg(id);
                    if (floatBall != null) {
                        floatBall.setFloatVisible(false);
                    }
                } else {
                    AppNavigator.showToast(ResourceHelper2.getStringId("m4399_ope_coupon_network_abnormal"));
                }
            }
        });
    }

    /**
     * Detaching the callback before dropping the reference keeps a destroyed presenter from
     * calling back into this controller. Clearing userId means the next UserModel with a uid is
     * handled as a fresh login.
     */
    private void releaseFloatBall() {
        if (floatBall == null) {
            return;
        }
        floatBall.destroy();
        floatBall.setCallback((ActivityWatcherFactory.Callback) null);
        floatBall = null;
        userId = null;
    }

    /**
     * Loads the recommendation and, when allowed, shows it as a prompt on the ball whose action
     * opens either the user center or an external view of the URL.
     */
    private void checkCouponPrompt() { // 检查是否有优惠提示
        new RecommendLoader().loadRecommend(new ResponseCallback<JsonResult>() {
            @Override
            public void onResult(Result<JsonResult> result) {
                // Runs before the success check, so the message-center check happens even when the
                // recommendation request fails.
                checkFabPrompt();
                if (!result.isSuccess()) {
                    return;
                }
                final JsonResult jsonResult = result.getData();
                String duration = jsonResult.getData().optString("time"); //防止同一个消息内容多次显示
                boolean isShow = new BallPrefs().checkPromptOnce(duration); //间隔一段时间可再次显示
                // Stops when the ball was released while the request was in flight, or when
                // checkPromptOnce returns true for this duration value.
                if (floatBall == null || isShow) {
                    return;
                }
                final String url = jsonResult.getData().optString("url");
                // Gift links report event 153 when the prompt is shown and event 152 when it is
                // tapped.
                if (!TextUtils.isEmpty(url) && url.contains("#/gift")) {
                    ClickEventReporter.reportClick(153);
                }
                // The prompt can only be cancelled when it carries a non-empty URL.
                floatBall.showDialog(new ActivityWatcherFactory.OptionsBuilder()
                        .setMessage(jsonResult.getData().optString("title"))
                        .setTitle(jsonResult.getData().optString("content"))
                        .setCancelable(!TextUtils.isEmpty(url))
                        .setShowClose(true)
                        .build(), new ActivityWatcherFactory.Action() {
                    @Override
                    public void perform() {
                        ClickEventReporter.reportClick(4);
                        // With enterUc the URL opens in the in-app user center; otherwise it goes
                        // to an ACTION_VIEW intent, which is dropped when there is no activity.
                        if (jsonResult.getData().optBoolean("enterUc")) { // 点击文案后显示不同类型的弹窗
                            if (dialog != null) {
                                // Back navigation is turned off on the existing dialog before
                                // showDialog, which may reuse that same instance.
                                dialog.setBackAllowed(false);
                            }
                            showDialog(url);
                            if (url.contains("#/gift")) {
                                ClickEventReporter.reportClick(152);
                            }
                        } else {
                            Intent intent = new Intent();
                            intent.setAction("android.intent.action.VIEW");
                            intent.setData(Uri.parse(jsonResult.getData().optString("url")));
                            Activity activity = getActivity();
                            if (activity != null) {
                                activity.startActivity(intent);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * 检查悬浮球优先级
     */
    private void checkFabState() {
        /*
         * 信息中心>优惠提醒>加速优惠提醒>免费礼包提醒
         * 信息中心红点优先显示
         */
        new RedDotChecker().check(new ResponseCallback<Void>() {
            // The red dot and the coupon check run in parallel; the coupon callback then calls
            // checkCouponPrompt, whose callback calls checkFabPrompt, so those three requests run
            // one after another.
            @Override
            public void onResult(Result<Void> result) {
                // The ball may have been released before the response arrived, so it is checked
                // again here.
                if (floatBall != null && result.isSuccess()) {
                    floatBall.setFloatVisible(true);
                }
            }
        });
        checkCoupon();
    }

    private SdkCore getProvider() {
        return SdkCore.getInstance();
    }

    /**
     * Loading a blank page after dismiss stops the web content. It also clears the FV and
     * USER_CENTER flags without calling resumeFloatBall, so the ball is not restored from here.
     */
    private void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog.loadBlankPage();
            dialog = null;
        }
        fvPending = false;
        userCenterShown = false;
    }

    /**
     * Fetches the latest complaint reply and either prompts about it once or, when already
     * prompted or read, only shows the ball.
     */
    private void checkFabPrompt() { // 查看是否有信息中心红点
        new ComplaintApi().fetchComplaintList(new ResponseCallback<JsonResult>() {
            @Override
            public void onResult(Result<JsonResult> result) {
                if (floatBall == null || !result.isSuccess()) {
                    return;
                }

                final String id = result.getData().getData().optString("id");
                if (promptShown || new BallPrefs().isNewMsgClicked(id)) {
                    // The ball is made visible here only when prefs report that it has been
                    // clicked before.
                    if (!new BallPrefs().isBallNotClicked()) { // 判断悬浮球已经展示过，显示悬浮球
                        floatBall.setFloatVisible(true);
                    }
                    return;
                }
                // Tapping the prompt reports event 3 and opens the complaint list for this id,
                // which then marks the id as read.
                floatBall.showDialog(new ActivityWatcherFactory.OptionsBuilder()
                        .setTitle(ResourceHelper2.getString(ResourceHelper2.getStringId("m4399_ope_fab_msg_prompt")))
                        .setCancelable(true)
                        .setShowClose(true)
                        .build(), new ActivityWatcherFactory.Action() {
                            @Override
                            public void perform() {
                                ClickEventReporter.reportClick(3);
                                showComplaintList(id);
                            }
                        });
                floatBall.setFloatVisible(true);
                promptShown = true;
            }
        });
    }

    /**
     * Asks the login session whether a delay coupon was granted and, on code 200, prompts about it
     * once per login; the recommendation check follows whatever the response was.
     */
    private void checkCoupon() { // 查看是否有加速赠送的优惠
        getProvider().getLoginSession().request(new ResponseCallback<NetworkResponse>() {
            @Override
            public void onResult(Result<NetworkResponse> result) {
                if (result.getData() != null
                        && result.getData().getJson() != null
                        && result.getData().getJson().optInt("code", 0) == 200
                        && !couponChecked) {
                    // The flag is set before the ball check below, so a missing ball still uses up
                    // this login's single coupon prompt.
                    couponChecked = true; // 获取到了一次优惠
                    final int delay = getProvider().getLoginSession().getDelaySeconds();
                    if (floatBall == null) {
                        return;
                    }

                    // Whole minutes, at least 1: a delay of 30 s gives 0, raised to 1; 150 s gives
                    // 2. A delay of exactly 0 uses the plain "received" text instead.
                    int i = delay / 60;
                    i = i == 0 ? 1 : i;
                    String message = delay == 0 ? ResourceHelper2.getString(ResourceHelper2.getStringId("m4399_ope_fab_delay_coupon_receive"))
                            : ResourceHelper2.getFormatted(ResourceHelper2.getStringId("m4399_ope_fab_delay_prompt"), i);
                    floatBall.showDialog(new ActivityWatcherFactory.OptionsBuilder().setTitle(message).setCancelable(true).build(), new ActivityWatcherFactory.Action() {
                        @Override
                        public void perform() {
                            // Opens a separate dialog on the coupon URL rather than the shared
                            // dialog field; checkOrientationChanged may start a preload as a side
                            // effect.
                            new UserCenterDialog2(getActivity(), getProvider().getLaunchInfo().coupon.myEnterUrl, "", false, checkOrientationChanged()).show();
                        }
                    });
                }
                checkCouponPrompt();
            }
        });
    }

    /**
     * Builds a new presenter for the current activity when the assist switch is on and the
     * activity is alive, then starts the prompt checks.
     */
    private void createFloatBall() {
        try {
            if (!getProvider().getLaunchInfo().assist.switched
                    || !AppCheck.isActivityAlive(getActivity())) {
                // 未启用快捷入口功能，则不进行处理
                return;
            }

            // Only destroys the old presenter; unlike releaseFloatBall it leaves userId unchanged.
            if (null != floatBall) { // 先释放掉之前创建的悬浮球
                floatBall.destroy();
            }

            ActivityWatcherFactory.PositionParams params = ActivityWatcherFactory
                    .createWatcher(getActivity())
                    .setHeight(OperateSdk4.getInstance().getAccountCallback().getPopWinPosition().ordinal()) // 设置悬浮球的位置
                    .setWidth(OperateSdk4.getInstance().getAccountCallback().getPopLogoStyleCode()); // 设置悬浮球初始水平位置

            floatBall = new AssistPresenter(params);

            // With an FV or dialog hide still pending, the ball is created but not started.
            if (!fvPending && !hiddenByDialog) { // 未处于隐藏状态时显示悬浮球
                floatBall.start();
            }

            // 悬浮球遮罩提示
            showCloseHint();

            // 查看悬浮球优先级
            checkFabState();
            // Recorded last, so later checkOrientationChanged calls compare against the
            // orientation at creation time.
            savedOrientation = getActivity().getRequestedOrientation();
        } catch (Exception throwable) {
            // Any failure is reported under this action name and swallowed, so floatBall may
            // already hold the new presenter.
            new ErrorReporter().withAction("operate.popwindow.create").withThrowable(throwable).send();
            throwable.printStackTrace();
        }
    }

    /**
     * Rebinding the callback is the last step of a preload, or the whole step when offline.
     */
    private void refreshFloatBall() {
        if (floatBall != null) {
            floatBall.setCallback(this); // 重新绑定悬浮球回调
        }
    }

    private void resumeFloatBall() { // 还原悬浮球
        // Nothing is restored while the ball is still visible.
        if (isDragged() || !getProvider().getLaunchInfo().assist.switched
                || !AppCheck.isActivityAlive(getActivity())) {
            return;
        }

        // An existing ball is reset through hideView and updateVisibility(false, false); with
        // none, a fresh one is built for the current activity.
        if (floatBall != null) {
            floatBall.hideView();
            floatBall.updateVisibility(false, false);
        } else {
            createFloatBall();
        }
    }

    /**
     * Opens the user center at url and registers the USER_CENTER hide reason while it is open.
     */
    private synchronized void showDialog(String url) {
        boolean orientationChanged = checkOrientationChanged();
        // After a rotation the old dialog reference is dropped so a dialog for the new orientation
        // is built.
        if (orientationChanged) {
            dialog = null;
        }

        if (dialog == null) {
            dialog = new UserCenterDialog2(getActivity(), url, "", false, orientationChanged);
        } else if (!dialog.isOnEntryPage()) { // 需要刷新，销毁，再new
            dialog.dismiss();
            dialog.loadBlankPage();
            dialog = null;
            dialog = new UserCenterDialog2(getActivity(), url, "", false, orientationChanged);
        }

        // Dismissing first makes the following show restart a dialog that is already visible.
        if (dialog.isShowing()) {
            dialog.dismiss();
        }

        // Cancelling, including through onOutsideTouch, records the time and clears USER_CENTER,
        // which may restore the ball.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                cancelTime = System.currentTimeMillis();
                onReasonCleared(ShowReason.USER_CENTER);
            }
        });
        dialog.setFirstOpen(false);
        dialog.show();
        // The hide reason is only recorded when a ball exists.
        if (floatBall != null) {
            floatBall.setFloatVisible(false);
            onShowReason(ShowReason.USER_CENTER);
            floatBall.markTouched();
        }

        // cancelTime is in epoch milliseconds, so this only tells "never cancelled" from
        // "cancelled at least once". A cancel 5000 ms before reopening reports a duration of
        // "5000".
        if (cancelTime > 800)
        {
            JSONObject data = new JSONObject();
            try {
                data.put("duration", String.valueOf(System.currentTimeMillis() - cancelTime));
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            ClickEventReporter.reportEvent(97, data.toString());
        }
    }

    /**
     * Preloads the entry page in a hidden dialog and then rebinds the ball callback; requires the
     * assist switch and a valid user.
     */
    private synchronized void showFloatBall(boolean isChange) {
        // 已登录、已启用快捷入口，则检查网络状态并预加载快捷入口页面
        if (!getProvider().getLaunchInfo().assist.switched
                || !getProvider().getUser().isValid()) {
            return;
        }
        if (!DeviceInfo.isNetworkAvailable()) {
            // Offline, a call from the connectivity receiver (isChange true) does nothing, while
            // other callers still rebind the callback.
            if (!isChange) {
                refreshFloatBall();
            }
            return;
        }

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // Overwrites the dialog field without dismissing whatever it held; the true flag
                // and the invisible decor view make this a hidden load.
                dialog = new UserCenterDialog2(getActivity(), getProvider().getLaunchInfo().assist.enterUrl, "", true, checkOrientationChanged());
                try {
                    dialog.getWindow().getDecorView().setVisibility(View.INVISIBLE);// 避免开屏界面白屏
                    dialog.show();
                } catch (Throwable ignored) {
                }
                // Runs inside the main-looper runnable, so this handler also posts to the main
                // thread; after about 100 ms the dialog is dismissed and made visible for its next
                // show.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // dismissDialog may have cleared the field during the delay, and the
                        // activity may have died.
                        if (AppCheck.isActivityAlive(getActivity()) && dialog != null) {
                            try {
                                dialog.dismiss();
                                dialog.getWindow().getDecorView().setVisibility(View.VISIBLE);
                                // 网络正常，显示UI
                                refreshFloatBall();
                            } catch (Throwable ignored) {
                            }

                        }
                    }
                }, 100);
            }
        }, 100);

    }

    /**
     * Registers the connectivity receiver once per login on the application context, and
     * unregisters it when an activity of the current activity's class is destroyed.
     */
    private void registerReceivers() {
        if (!getProvider().getLaunchInfo().assist.switched
                || !getProvider().getUser().isValid()) {
            // 未为启动，则不监听相关广播
            return;
        }
        // A non-null receiver means it is already registered.
        if (networkReceiver != null) {
            return;
        }

        IntentFilter connFilter = new IntentFilter();
        connFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        networkReceiver = new NetworkReceiver();
        getActivity().getApplication().registerReceiver(networkReceiver, connFilter);
        getActivity().getApplication().registerActivityLifecycleCallbacks((lifecycleCallbacks = new EmptyActivityLifecycleCallbacks(){
            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {
                super.onActivityDestroyed(activity);
                if (activity.getClass().getName().equals(getActivity().getClass().getName())
                        && networkReceiver != null) {
                    activity.getApplication().unregisterReceiver(networkReceiver);
                    activity.getApplication().unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
                    // Clearing the field lets the next login register again.
                    networkReceiver = null;
                }
            }
        }));
    }

    /**
     * Called through the ball callback: ends any pending show, marks the ball as shown, reports
     * event 5 and opens the entry URL.
     */
    @Override
    public void onComplete() {
        pendingShow = false;
        new BallPrefs().markShown();
        ClickEventReporter.reportClick(5);
        showDialog(getProvider().getLaunchInfo().assist.enterUrl);
    }

    private void showCloseHint() { // 显示关闭悬浮球提示语
        BallPrefs adPref = new BallPrefs();
        // The hint appears only when the prefs report a first creation.
        if (!adPref.consumeFirstCreate()) { // 悬浮球关闭提示语显示逻辑
            return;
        }
        floatBall.showDialog(new ActivityWatcherFactory.OptionsBuilder()
                .setMessage(
                        ResourceHelper2.getString(ResourceHelper2.getStringId("m4399_ope_fab_close_prompt")))
                .setTitle(ResourceHelper2.getString(ResourceHelper2.getStringId("m4399_ope_fab_close_prompt_content")))
                .build());
    }

    /**
     * After the first activity change this reads the weak reference, which can return null once
     * the activity is collected.
     */
    public Activity getActivity() {
        if (null == activityRef) {
            return getProvider().getActivity();
        }
        return activityRef.get();
    }

    /** At the end of a login the ball the login made for this activity stays, with the prompts it holds. */
    public void onLoginComplete() {
        Activity activity = SdkCore.getInstance().getActivity();
        // The ball is rebuilt when the SDK activity differs from the tracked one or the ball is
        // not attached; otherwise the current ball and its prompts stay.
        if (activity != getActivity() || !isFloatShowing()) {
            onActivityChanged(activity);
        }
    }

    /**
     * Rebuilds the ball and dialog for a new activity unless the user has hidden the ball, in
     * which case everything stays as it is.
     */
    public void onActivityChanged(Activity activity) {
        if (null != floatBall) {
            // 如果用户主动回收了悬浮球，则在别没显示之前，都不能再显示此悬浮球
            if (floatBall.isMenuHidden() || hiddenByDialog) {
                Log.w(SdkCore.MODULE_NAME, "user drag close ball, this time can't show");
                return;
            }
        }

        dismissDialog();
        // 先释放之前创建的悬浮球对象
        releaseFloatBall();
        // The weak reference is replaced only when the activity actually differs.
        if (null == activityRef || activity != activityRef.get()) {
            activityRef = new WeakReference<Activity>(activity);
        }
        createFloatBall();
        // isChange false, so when offline the callback is still rebound.
        showFloatBall(false);
    }

    public void dispatchTouch(MotionEvent event) {
        if (null != floatBall) {
            floatBall.handleBallClick(event);
        }
    }

    /**
     * Records a hide reason and hides the ball; the two dialog-related reasons share
     * hiddenByDialog and call hideBall(true), the others hideBall(false).
     */
    public void onShowReason(ShowReason reason) {
        switch (reason) {
            case FV:
                fvPending = true;
                if (floatBall != null) {
                    floatBall.hideBall(false);
                }
                break;
            case USER_CENTER:
                userCenterShown = true;
                if (floatBall != null) {
                    floatBall.hideBall(false);
                }
                break;
            case CENTER_SET_HIDE:
            case ASSIST_HIDE_DIALOG:
                hiddenByDialog = true;
                if (floatBall != null) {
                    floatBall.hideBall(true);
                }
                // Only the assist-dialog path reports event 2; CENTER_SET_HIDE hides silently.
                if (reason == ShowReason.ASSIST_HIDE_DIALOG) {
                    ClickEventReporter.reportClick(2);
                }
                break;
            case RECORD:
                recording = true;
                if (floatBall != null) {
                    floatBall.hideBall(false);
                }
                break;
            case ACCOUNT_SWITCH:
                accountSwitching = true;
                if (floatBall != null) {
                    floatBall.hideBall(false);
                }
                break;
        }
    }

    /**
     * A missing key keeps the current switch: {} changes nothing, while {"assist_switch":false}
     * makes later createFloatBall, showFloatBall and registerReceivers return early.
     */
    public void applyAssistConfig(JSONObject data) {
        if (getProvider().getLaunchInfo() == null) {
            return;
        }
        getProvider().getLaunchInfo().assist.switched = data.optBoolean("assist_switch", getProvider().getLaunchInfo().assist.switched);
    }

    /**
     * Ignored while requestShow is pending; true calls hideView, false reruns the recommendation
     * and message prompt chain.
     */
    public void onFloatVisibility(boolean show) {
        if (floatBall == null) {
            return;
        }
        if (pendingShow) {
            return;
        }
        if (show) {
            floatBall.hideView();
        } else {
            checkCouponPrompt();
        }
    }

    /**
     * The toast is shown even when there is no ball.
     */
    public void onError(boolean show, String msg) {
        if (floatBall != null) {
            floatBall.setErrorState(show);
        }
        AppNavigator.showToastText(msg);
    }

    /**
     * Compares against the saved orientation, stores the new value and starts a preload on change;
     * a second call right after returns false. Example: saved 1, now 0, returns true and saves 0.
     */
    public boolean checkOrientationChanged() { // 横向竖向切换后应重新显示，更新屏幕方向状态
        int newOrientation = getActivity().getRequestedOrientation();
        boolean previous = savedOrientation != newOrientation;
        if (previous) {
            savedOrientation = newOrientation;
            showFloatBall(false);
        }
        return previous;
    }

    /**
     * Only UserModel updates are handled: an empty uid is a logout, a uid with no userId is a
     * login, and a different uid is an account switch.
     */
    @Override
    public void update(Observable o, Object arg) {
        if (arg instanceof UserModel) {
            UserModel userModel = (UserModel) arg;
            if (TextUtils.isEmpty(userModel.uid)) {
                // Hides the ball for the switch, forgets the user and closes the dialog.
                onShowReason(ShowReason.ACCOUNT_SWITCH);
                userId = null;
                dismissDialog();
            } else if (null == userId) {
                userId = userModel.uid;
                // Clearing ACCOUNT_SWITCH restores the ball when logged in and no dialog hide is
                // pending; the once-per-login prompt flags are reset afterwards.
                onReasonCleared(ShowReason.ACCOUNT_SWITCH);
                showFloatBall(false);
                couponChecked = false;
                promptShown = false;
                registerReceivers(); // 监听网络变化事件
            } else if (!TextUtils.equals(userModel.uid, userId)) {
                // 更换账号
                userId = userModel.uid;
                if (dialog != null) {
                    // The open dialog stops allowing back navigation after an account change.
                    dialog.setBackAllowed(false);
                }
            }
            // Every UserModel update unlocks the ball, including a repeat of the same uid.
            if (floatBall != null) {
                floatBall.setLocked(false);// 解锁悬浮球
            }
        }
    }

    public void hideFloatBall() { // 拖拽导致当前关闭时，快捷入口可以继续显示
        if (floatBall != null) {
            floatBall.enableTracking();
        }
    }

    /**
     * 1 and 7 are the platform's portrait and sensor-portrait requested orientations; other
     * portrait variants return false.
     */
    public boolean isPortrait() { // 是不是竖屏
        return getActivity().getRequestedOrientation() == 1
                || getActivity().getRequestedOrientation() == 7;
    }

    public boolean isFloatShowing() {
        return floatBall != null && floatBall.isAttached();
    }

    /**
     * Only acts while logged in: clears the flag, returns when the other flags checked for this
     * reason are set, and otherwise restores the ball. Logged out, only RECORD is cleared.
     */
    public void onReasonCleared(ShowReason reason) {
        if (SdkCore.getInstance().isLoggedIn()) {
            switch (reason) {
                case FV:
                    fvPending = false;
                    // FV does not wait for accountSwitching, while USER_CENTER below checks all
                    // four other flags.
                    if (userCenterShown || hiddenByDialog || recording) {
                        return;
                    }
                    break;
                case USER_CENTER:
                    userCenterShown = false;
                    if (fvPending || hiddenByDialog || recording || accountSwitching) {
                        return;
                    }
                    break;
                case ASSIST_HIDE_DIALOG:
                    hiddenByDialog = false;
                    if (fvPending || userCenterShown || recording) {
                        return;
                    }
                    // The dialog reason resets the presenter to its ball state instead of calling
                    // resumeFloatBall. CENTER_SET_HIDE reaches default, so hiddenByDialog stays
                    // set.
                    if (floatBall != null) {
                        floatBall.resetToBall();
                        return;
                    }
                    return;
                case RECORD:
                    recording = false;
                    if (fvPending || userCenterShown || hiddenByDialog) {
                        return;
                    }
                    break;
                case ACCOUNT_SWITCH:
                    accountSwitching = false;
                    // ACCOUNT_SWITCH waits only on the dialog hide.
                    if (hiddenByDialog) {
                        return;
                    }
                    break;
                case ANTI: // 充值页面处于前台时不处理
                    if (hiddenByDialog) {
                        return;
                    }
                    // Reads the top activity of the first running task; nothing happens while the
                    // recharge activity is in front, otherwise the ball is locked before being
                    // restored.
                    final ActivityManager activityManager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
                    final List<ActivityManager.RunningTaskInfo> runningTaskInfos = activityManager.getRunningTasks(1);
                    final ComponentName componentName = runningTaskInfos.get(0).topActivity;
                    if (componentName.getClassName().equals(RechargeActivity.class.getName())) {
                        return;
                    }
                    if (floatBall != null) {
                        floatBall.setLocked(true); // 锁定悬浮球
                    }
                    break;
                default:
                    return;
            }
            resumeFloatBall();
        } else if (reason == ShowReason.RECORD) {
            recording = false;
        }
    }

    /**
     * True when the presenter reports its ball visible, false with no ball.
     */
    public boolean isDragged() {
        if (floatBall != null) {
            return floatBall.isBallVisible();
        }
        return false;
    }

    /**
     * Acts only while the ball is visible. pendingShow then blocks onFloatVisibility until
     * onComplete clears it.
     */
    public void requestShow() {
        if (!isDragged()) {
            return;
        }
        pendingShow = true;
        ClickEventReporter.reportClick(5);
        // Same opening path as onComplete, except that pendingShow stays set until onComplete or
        // setActive clears it.
        showDialog(getProvider().getLaunchInfo().assist.enterUrl);
    }

    /**
     * Starts a preload when connectivity changes, the network is available and the dialog is
     * absent or neither showing nor on its entry page.
     */
    private class NetworkReceiver extends BroadcastReceiver {

        private boolean firstEvent;

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("android.net.conn.CONNECTIVITY_CHANGE".equals(intent.getAction())) {
                if (DeviceInfo.isNetworkAvailable()
                        && (dialog == null || (!dialog.isShowing() && !dialog.isOnEntryPage()))) {
                    // The first qualifying event after registration is only recorded; later ones
                    // trigger the preload.
                    if (!firstEvent) {
                        firstEvent = true;
                    }else{
                        showFloatBall(true);
                    }
                }
            }
        }
    }

    /**
     * Only unlocks the ball; visibility is left unchanged.
     */
    public void refreshFloat() {
        if (floatBall != null) {
            floatBall.setLocked(false);
        }
    }

    /**
     * A dismissed float window ends the pending state set by requestShow.
     */
    public void setActive(boolean active) {
        pendingShow = active;
    }

    /**
     * False when no dialog exists.
     */
    public boolean isDialogShowing() {
        return dialog != null && dialog.isShowing();
    }

    /**
     * True only when a ball exists and its presenter does not report it hidden.
     */
    public boolean isSphereShown() {
        return floatBall != null && !floatBall.isFabHidden();
    }

    /**
     * The presenter receives the inverse of visible as its hide-on-start flag; the uid argument is
     * not passed on.
     */
    public void setSphereShown(boolean visible, String uid) {
        if (floatBall != null) {
            floatBall.setHideOnStartGame(!visible);
        }
    }

    /**
     * cancel rather than dismiss, so the listener set in showDialog records cancelTime and clears
     * USER_CENTER.
     */
    public void onOutsideTouch() {
        if (dialog != null) {
            dialog.cancel();
        }
    }
}
