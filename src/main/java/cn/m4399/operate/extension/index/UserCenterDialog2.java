/*
 * Shows the user center as a full-width web dialog and bridges it to native events. The
 * constructor stores options, and initData wires the JavaScript bridge, the chrome client and
 * touch handling. show() registers account, close-broadcast, network, display and video-recovery
 * listeners, which dismiss() removes again. Native events reach the page as opeApi.* calls, while
 * onStart and onStop resume and pause the web view and its video watcher. backAllowed, set by the
 * bridge callback and cleared on load errors, combines with the entry URL in isOnEntryPage() to
 * decide whether back is handed to the page.
 */
package cn.m4399.operate.extension.index;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cn.m4399.operate.AppCheck;
import cn.m4399.operate.ComplaintApi;
import cn.m4399.operate.DeviceInfo;
import cn.m4399.operate.JsonResult;
import cn.m4399.operate.Logger;
import cn.m4399.operate.OperateSdk4;
import cn.m4399.operate.RechargeManager;
import cn.m4399.operate.ResourceHelper2;
import cn.m4399.operate.ResponseCallback;
import cn.m4399.operate.WebViewLifecycleHelper;
import cn.m4399.operate.assist.BallPrefs;
import cn.m4399.operate.result.Result;
import cn.m4399.operate.ui.base.BaseDialog;
import cn.m4399.operate.ui.base.WebDialog;
import cn.m4399.operate.provider.SdkCore;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.support.network.NetworkBootstrap;

import org.json.JSONObject;

import java.util.Observable;
import java.util.Observer;

public class UserCenterDialog2 extends WebDialog implements Observer {
    /**
     * Handed to the JavaScript bridge in initData as its second address.
     */
    private final String url2;
    /**
     * Created and registered in show() only on API 17 and above; otherwise it stays null.
     */
    private DialogWindowHelper.NoOpDisplayListener displayListener;
    /**
     * Created in initData, so onStart and onStop rely on initData having run first.
     */
    private WebViewLifecycleHelper videoWatcher;
    private final VideoStateReceiver videoStateReceiver;
    /**
     * Becomes true when the bridge callback fires and false again on a load error; isOnEntryPage()
     * requires it.
     */
    private boolean backAllowed;
    private BroadcastReceiver userCenterReceiver;
    /**
     * When false, show() and the bridge callback may send opeApi.onFirstOpenWindow to the page.
     * setFirstOpen updates it for later shows.
     */
    private boolean firstOpen;
    // 展示时是否通知H5屏幕切换
    private final boolean notifyScreenChange;

    /**
     * Builds the dialog from the uc layout, animation and theme. isUserCenterRefresh becomes
     * notifyScreenChange, which makes show() send opeApi.onChangeScreen.
     */
    public UserCenterDialog2(@NonNull Activity activity, String url, String urlForOrientationChanged, boolean firstOpen, boolean isUserCenterRefresh) {
        super(activity, url, 2, new BaseDialog.DialogBuilder()
                .setContentLayout(ResourceHelper2.layout("m4399_ope_uc_dialog"))
                .setWidth(-1)
                .setWindowAnimations(ResourceHelper2.style("m4399.Operate.Anim.New.UserCenterDialog"))
                .setTheme(ResourceHelper2.style("m4399.Operate.UserCenterDialog.Theme"))
                .setCancelable2(true));
        setOwnerActivity(activity);
        this.url2 = urlForOrientationChanged;
        this.firstOpen = firstOpen;
        notifyScreenChange = isUserCenterRefresh;
        videoStateReceiver = new VideoStateReceiver();
    }

    @Override
    public void onResult2(String requestUrl, String msg) {
        super.onResult2(requestUrl, msg);
        // On a load error, the container and error view replace the web view, a user-center close
        // broadcast is sent, the placeholder is hidden, and back delegation is switched off.
        final View container = findViewById(ResourceHelper2.id("m4399_ope_id_container"));
        container.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);
        DialogWindowHelper.sendUserCenterCloseBroadcast(getOwnerActivity());
        DialogWindowHelper.setPlaceholderParentVisibility(UserCenterDialog2.this, View.GONE);
        setBackAllowed(false);

        errorView.findViewById(ResourceHelper2.id("m4399_webview_error_view_container")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Repeated taps are filtered through AppCheck before a retry.
                if (!AppCheck.isClickAllowed()) {
                    return;
                }
                // 容器展现
                DialogWindowHelper.setPlaceholderParentVisibility(UserCenterDialog2.this, View.VISIBLE);

                webView.setVisibility(View.VISIBLE);
                errorView.setVisibility(View.GONE);
                container.setVisibility(View.GONE);
                // A retry restores the placeholder and the web view, then reloads the dialog's url
                // with its history cleared.
                webView.loadUrlClearingHistory(url);
            }
        });
    }

    @Override
    public void dismiss() {
        // Each registration made in show() is undone here. The account observer and close receiver
        // are removed before the window is dismissed, so neither an account change nor a close
        // broadcast reaches the dialog while it closes.
        SdkCore.getInstance().removeAccountObserver(this);
        DialogWindowHelper.unregisterCloseReceiver(getOwnerActivity(), userCenterReceiver);
        super.dismiss();
        NetworkMonitor.unregister(getOwnerActivity());
        // displayListener is null here when show() ran below API 17.
        DialogWindowHelper.unregisterDisplayListener2(getOwnerActivity(), displayListener);
        unregisterVideoReceiver();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs after super.onCreate, once the window has its content.
        DialogWindowHelper.makeStatusBarTransparent(getWindow());
    }

    @Override
    public void onDetachedFromWindow() {
        // Intentionally does not call super.
    }

    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        // Back is always consumed. On the entry page the page handles it via opeApi.onBackPressed;
        // anywhere else the dialog is cancelled.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isOnEntryPage()) {
                // 入口页时交由H5处理返回
                webView.callJsMethod("opeApi.onBackPressed");
            } else {
                // 其余情况直接关闭
                cancel();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each time the dialog starts, the owner activity is added to the video watcher and the
        // web view resumes; onStop reverses these steps in the opposite order.
        videoWatcher.register();
        videoWatcher.addActivity(getOwnerActivity());
        webView.resume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        videoWatcher.removeActivity(getOwnerActivity());
        videoWatcher.unregister();
        webView.pause();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Runs on every focus change, gained or lost. Removes each occurrence of the user's uid
        // plus a hyphen from the session id and passes the rest to opeApi.couponRenderStatus. For
        // example, session 42-abc with uid 42 gives abc.
        String result = SdkCore.getInstance().getLoginSession().getSessionId().toString();
        String col = result.replaceAll(SdkCore.getInstance().getUser().uid + "-", "");
        if (webView != null) {
            webView.callJsMethod("opeApi.couponRenderStatus", col);
        }
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void initData() {
        super.initData();

        videoWatcher = new WebViewLifecycleHelper(getOwnerActivity().getApplication(), webView);
        // When the bridge reports a result, the page gets opeApi.onFirstOpenWindow if this is not
        // the first open and isOnEntryPage() is false. That check runs before backAllowed is set
        // to true, so it sees the previous value.
        webView.addJsInterface(new UserCenterJsInterface(getOwnerActivity(), webView, this, url2,
                new ResponseCallback<Void>() {
                    @Override
                    public void onResult(Result<Void> result) {
                        if (!firstOpen && !isOnEntryPage()) {
                            webView.callJsMethod("opeApi.onFirstOpenWindow");
                        }
                        setBackAllowed(true);
                    }
                }), "opeNativeApi");
        webView.setWebChromeClient(new UserCenterChromeClient(webView));
        webView.enableMediaAutoplay();
        setupTouchListener();
    }

    @Override
    public void show() {
        super.show();

        // Flags the user center for refresh before the layout is fitted to the window.
        DialogWindowHelper.setNeedRefresh(true);
        if (notifyScreenChange) {
            webView.callJsMethod("opeApi.onChangeScreen");
        }
        DialogWindowHelper.adjustDialogLayout(this);

        // Matched by removeAccountObserver in dismiss(); update() handles the notifications in
        // between.
        SdkCore.getInstance().addAccountObserver(this);

        // 监听关闭广播
        userCenterReceiver = DialogWindowHelper.registerCloseReceiver(getOwnerActivity(), UserCenterDialog2.this, "userCenter");

        // Forwards each network type change to opeApi.networkChange while the dialog is shown.
        NetworkMonitor.register(getOwnerActivity(), new NetworkMonitor.NetworkListener() {
            @Override
            public void onNetworkChanged(String newType) {
                if (webView != null) {
                    webView.callJsMethod("opeApi.networkChange", newType);
                }
            }
        });

        DialogWindowHelper.setupNotch(getWindow());

        // 非首次展示且位于入口页时通知H5
        if (!this.firstOpen && isOnEntryPage()) {
            webView.callJsMethod("opeApi.onFirstOpenWindow");
        }

        // Below API 17 no display listener exists. Above it, each display change reapplies the
        // notch setup, but only while the owner activity is alive.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            displayListener = new DialogWindowHelper.NoOpDisplayListener() {
                // 显示变化时重新设置窗口
                @Override
                public void onDisplayChanged(int displayId) {
                    super.onDisplayChanged(displayId);
                    if (AppCheck.isActivityAlive(getOwnerActivity())) {
                        DialogWindowHelper.setupNotch(getWindow());
                    }
                }
            };
            DialogWindowHelper.registerDisplayListener2(getOwnerActivity(), displayListener);
        }

        // A pending cloud pay flag is reported to the page once and then cleared, so a later
        // show() does not repeat it.
        if (RechargeManager.getInstance().isCloudPay()) {
            webView.callJsMethod("opeApi.onRecharge");
            RechargeManager.getInstance().setCloudPayEnabled(false);
        }

        /*
         * 如果存在视频， 需要做视频恢复
         */
        registerVideoReceiver();
    }

    @Override
    public void update(Observable observable, Object o) {
        // Only UserModel notifications count: the page refreshes its user data, then a user-center
        // close broadcast is sent.
        if (o instanceof UserModel) {
            if (webView != null) {
                webView.callJsMethod("opeApi.onUserRefresh");
            }
            DialogWindowHelper.sendUserCenterCloseBroadcast(getOwnerActivity());
        }
    }

    /**
     * True only when the web view's entry URL equals this dialog's url as resolved by
     * NetworkBootstrap and back delegation is allowed; false when there is no web view. For
     * example, if the entry matches but a load error cleared backAllowed, the result is false and
     * back cancels the dialog.
     */
    public boolean isOnEntryPage() {
        if (webView == null) {
            return false;
        }
        String bkUrl = NetworkBootstrap.getSettings().resolveUrl(this.url);
        String prevUrl = webView.getEntryUrl();
        Logger.verbose("******: bkUrl: %s, prevUrl: %s", bkUrl, prevUrl);
        return prevUrl.equals(bkUrl) && backAllowed;
    }

    /**
     * Registered through LocalBroadcastManager in show() and removed in dismiss(). A broadcast
     * with RECOVER_ACTION re-mutes the inline video and plays or pauses it by orientation.
     */
    public class VideoStateReceiver extends BroadcastReceiver {
        public static final String RECOVER_ACTION = "VideoActionBroadcastReceiver.ACTION_RECOVER_VIDEO_STATE";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (RECOVER_ACTION.equals(action)) {
                restoreVideoState();
            }
        }
    }

    private class UserCenterChromeClient extends AlWebView.WebViewChromeClient {
        /**
         * Lets the first progress callback, at any value, reveal the placeholder parent.
         */
        private boolean showOnProgress = true;
        // 保证只响应一次
        private boolean redDotPending = true;

        public UserCenterChromeClient(AlWebView alWebView) {
            super(alWebView);
        }

        @Override
        public void onShowCustomView(@NonNull View view, @NonNull WebChromeClient.CustomViewCallback callback) {
            // Hands the fullscreen video view to VideoLauncher and reports the custom view hidden
            // once the launcher calls back. The page's video is unmuted and played.
            VideoLauncher.show4(getOwnerActivity(), videoWatcher, view, new ResponseCallback<Void>() {
                @Override
                public void onResult(Result<Void> result) {
                    callback.onCustomViewHidden();
                }
            });
            setMuted(false);
            playVideo();
        }

        @Override
        public void onProgressChanged(final WebView view, final int newProgress) {
            // Progress above 99 means the page has finished loading. The red-dot check then runs
            // once for this client.
            if (newProgress > 99 && redDotPending) {
                // 显示消息红点
                checkMsgRedDot();
                redDotPending = false;
            }
            if (showOnProgress) {
                DialogWindowHelper.setPlaceholderParentVisibility(UserCenterDialog2.this, View.VISIBLE);
                showOnProgress = false;
            }
        }

        @Override
        public void onHideCustomView() {
            // Leaving fullscreen closes the launcher, then mutes the video and plays or pauses it
            // by orientation. If DeviceInfo asks for neither, playback is left as it is.
            VideoLauncher.close();
            restoreVideoState();
            setMuted(true);
            final String orientation = DeviceInfo.getState();
            if (DeviceInfo.shouldPause(orientation)) {
                pauseVideo();
            } else if (DeviceInfo.shouldPlay(orientation)) {
                playVideo();
            }
        }

        private void setMuted(boolean muted) {
            // Each script targets the element with id thread_video; %b becomes true or false.
            final String js = String.format(
                    "{\n" +
                            "    let videoEle = document.getElementById('thread_video');\n" +
                            "    videoEle.muted = %b;\n" +
                            "}\n",
                    muted
            );
            evalJs(js);
        }


        private void playVideo() {
            final String js = "{\n" +
                    "    let videoEle = document.getElementById('thread_video');\n" +
                    "    videoEle.play();\n" +
                    "}";
            evalJs(js);
        }

        private void pauseVideo() {
            final String js = "{\n" +
                    "    let videoEle = document.getElementById('thread_video');\n" +
                    "    videoEle.pause();\n" +
                    "}";
            evalJs(js);
        }

        private void evalJs(@NonNull String js) {
            // KitKat and later evaluate the script directly; older versions run it by loading a
            // javascript: URL.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                UserCenterDialog2.this.webView.evaluateJs(js, null);
            } else {
                UserCenterDialog2.this.webView.loadUrl("javascript:" + js);
            }
        }
    }

    public void setBackAllowed(boolean backAllowed) {
        this.backAllowed = backAllowed;
    }

    public void setFirstOpen(boolean firstOpen) {
        this.firstOpen = firstOpen;
    }

    /**
     * Replaces the page with about:blank; does nothing while there is no web view.
     */
    public void loadBlankPage() {
        if (webView != null) {
            webView.loadUrl("about:blank");
        }
    }

    /**
     * Fetches the complaint list and takes its id field as the newest message id. The page's red
     * dot is shown unless BallPrefs records that id as clicked. A failed request leaves the dot
     * unchanged.
     */
    private void checkMsgRedDot() {
        final ComplaintApi complaintApi = new ComplaintApi();
        complaintApi.fetchComplaintList(new ResponseCallback<JsonResult>() {
            @Override
            public void onResult(Result<JsonResult> result) {
                if (!result.isSuccess()) {
                    return;
                }
                JSONObject complaintList = result.getData().getData();
                String maxIdDesc = complaintList.optString("id");
                boolean isShown = new BallPrefs().isNewMsgClicked(maxIdDesc);
                if (!isShown) {
                    webView.callJsMethod("opeApi.onMSGRedDotVisible");
                }
            }
        });
    }

    private void setupTouchListener() {
        // Window offsets are read once here rather than on each touch.
        int customerServiceRight = DialogWindowHelper.getWindowDimension(getWindow(), "right");
        int customerServiceHeight = DialogWindowHelper.getWindowDimension(getWindow(), "height");
        findViewById(ResourceHelper2.id("m4399_native_webview")).setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int touchX;
                int touchY;
                // Only ACTION_DOWN is checked. In landscape, a press inside the bottom band of
                // customerServiceHeight counts as an outside touch; for example, height 720 and
                // band 200 trigger for y above 520. In portrait, a press left of the right band
                // counts; for example, width 1080 and right 300 trigger for x below 780.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    touchX = (int) event.getX();
                    touchY = (int) event.getY();
                    if (OperateSdk4.getInstance().getAccountCallback().isLandscape()) {
                        // 横屏时按纵向位置判断
                        if (touchY > v.getHeight() - customerServiceHeight) {
                            SdkCore.getInstance().getAccountWrapper().onOutsideTouch();
                        }
                    } else {
                        // 竖屏时按横向位置判断
                        if (touchX < v.getWidth() - customerServiceRight) {
                            SdkCore.getInstance().getAccountWrapper().onOutsideTouch();
                        }
                    }
                }
                // Returning false lets the web view still receive the touch.
                return false;
            }
        });

    }

    /**
     * Dialog-level video scripts, used by restoreVideoState for both the recovery broadcast and
     * onHideCustomView.
     */
    private void playVideo() {
        final String js = "{document.getElementById('thread_video').play();}";
        evalJs(js);
    }

    private void pauseVideo() {
        final String js = "{document.getElementById('thread_video').pause();}";
        evalJs(js);
    }

    private void evalJs(@NonNull String js) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.evaluateJs(js, null);
        } else {
            webView.loadUrl("javascript:" + js);
        }
    }

    private void registerVideoReceiver() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction(VideoStateReceiver.RECOVER_ACTION);
        // Registered with the dialog context; dismiss() unregisters the same receiver instance.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(videoStateReceiver, filter);
    }

    private void unregisterVideoReceiver() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(videoStateReceiver);
    }

    /**
     * Always mutes first. The orientation state from DeviceInfo then chooses pause, play or
     * nothing.
     */
    private void restoreVideoState() {
        setVideoMuted(true);
        final String orientation = DeviceInfo.getState();
        if (DeviceInfo.shouldPause(orientation)) {
            pauseVideo();
        } else if (DeviceInfo.shouldPlay(orientation)) {
            playVideo();
        }
    }

    private void setVideoMuted(boolean muted) {
        final String js = String.format("{document.getElementById('thread_video').muted = %b;}", muted);
        evalJs(js);
    }

}
