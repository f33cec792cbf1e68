/*
 * Shows a web page in a dialog over the owner activity, either full screen or as a panel. The
 * constructors fix the layout, theme and mode, and whether the dialog is full screen. initData
 * wires the page's JS bridge and the progress-driven close buttons. show() lays out the window and
 * registers a close receiver under the "vice" tag; on API 17 and later it also registers a display
 * listener that redoes the layout. dismiss() unregisters both, and taps outside a panel send the
 * shared close broadcast.
 */
package cn.m4399.operate.extension.person;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import cn.m4399.operate.ImageLoader;
import cn.m4399.operate.OperateSdk4;
import cn.m4399.operate.ResourceHelper2;
import cn.m4399.operate.ResponseCallback;
import cn.m4399.operate.extension.index.DialogWindowHelper;
import cn.m4399.operate.extension.index.UserCenterJsInterface;
import cn.m4399.operate.provider.SdkCore;
import cn.m4399.operate.result.Result;
import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.ui.base.BaseDialog;
import cn.m4399.operate.ui.base.WebDialog;

/**
 * 通用次弹窗。
 */
public class ViceDialog extends WebDialog {
    /**
     * Passed to layoutDialogWithCallback each time the dialog is laid out.
     */
    private final boolean closable;
    /**
     * True for the first two constructors and false only for the mode-and-isPay constructor; it
     * enables the notch setup and the outside-tap close.
     */
    private final boolean fullScreen;
    /**
     * Set in show() and unregistered in dismiss().
     */
    private BroadcastReceiver receiver;
    /**
     * Created in show() only on API 17 and later; it stays null on older versions.
     */
    private DialogWindowHelper.NoOpDisplayListener displayListener;


    /**
     * Full-screen dialog with mode 2, the vice theme and no window animation.
     */
    public ViceDialog(@NonNull Activity context, String url, boolean closable) {
        super(
                context, url, 2,
                new BaseDialog.DialogBuilder()
                        .setContentLayout(ResourceHelper2.getLayout("m4399_ope_uc_vice_dialog"))
                        .setWidth(WindowManager.LayoutParams.MATCH_PARENT)
                        .setCancelable2(true)
                        .setTheme(ResourceHelper2.getStyle("m4399.Operate.ViceDialog.Theme"))
                        .setWindowAnimations(0));
        setOwnerActivity(context);
        this.closable = closable;
        this.fullScreen = true;
    }

    /**
     * Like the first constructor but uses mode 0. It fills in the caller's builder, overwriting
     * its layout, width, cancelable flag, theme and animations.
     */
    public ViceDialog(
            @NonNull Activity context, String url, BaseDialog.DialogBuilder builder, boolean closable) {
        super(context, url, 0, builder.setContentLayout(ResourceHelper2.getLayout("m4399_ope_uc_vice_dialog")).setWidth(WindowManager.LayoutParams.MATCH_PARENT).setCancelable2(true).setTheme(ResourceHelper2.getStyle("m4399.Operate.ViceDialog.Theme")).setWindowAnimations(0));
        setOwnerActivity(context);
        this.closable = closable;
        this.fullScreen = true;
    }

    /**
     * Panel form: the caller chooses the mode, isPay picks the translucent pay theme over the
     * plain pay theme, and the user-center animation is used.
     */
    public ViceDialog(@NonNull Activity context, String url, boolean closable, int mode, boolean isPay) {
        super(context, url, mode,
                new BaseDialog.DialogBuilder()
                        .setContentLayout(ResourceHelper2.getLayout("m4399_ope_uc_vice_dialog"))
                        .setWidth(WindowManager.LayoutParams.MATCH_PARENT)
                        .setCancelable2(true)
                        .setTheme(ResourceHelper2.getStyle(isPay ? "m4399.Operate.Pay.ViceDialog.Translucent.Theme" : "m4399.Operate.Pay.ViceDialog.Theme"))
                        .setWindowAnimations(ResourceHelper2.getStyle("m4399.Operate.Anim.New.UserCenterDialog")));
        setOwnerActivity(context);
        this.closable = closable;
        this.fullScreen = false;
        // Sets the helper's refresh flag, which only this panel form does.
        DialogWindowHelper.setNeedRefresh(true);
    }


    @Override
    protected void initData() {
        super.initData();

        // Transparent so the dialog's own layout shows behind the page.
        webView.setTransparentBackground();
        // Exposes UserCenterJsInterface to the page as opeNativeApi; its result callback is left
        // empty.
        webView.addJsInterface(new UserCenterJsInterface(getOwnerActivity(),
                        webView, this, "", new ResponseCallback<Void>() {
                    @Override
                    public void onResult(Result<Void> result) {

                    }
                })
                , "opeNativeApi");
        // Progress updates drive the close buttons through ProgressWebChromeClient.
        webView.setWebChromeClient(new ProgressWebChromeClient(this, webView));

        // Consume clicks on the navigation bar
        View navigationBar = findViewById(ResourceHelper2.getId("m4399_navigation_bar"));
        // An empty listener makes the bar consume taps on itself.
        if (navigationBar != null) {
            navigationBar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }

        ImageLoader.setTint(
                (ImageView) findViewById(ResourceHelper2.getId("m4399_ope_id_iv_cpb")),
                ResourceHelper2.getColor(ResourceHelper2.getColorRes("m4399_ope_color_c6c6c6")), 1);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Runs after super.dismiss to release the receiver and display listener registered in
        // show(). The listener is null when show() skipped it below API 17.
        DialogWindowHelper.unregisterCloseReceiver(getOwnerActivity(), receiver);
        DialogWindowHelper.unregisterDisplayListener2(getOwnerActivity(), displayListener);
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        // Only panels react. A release counts as outside when, in portrait, y is above
        // heightPadding, or, in landscape, x is beyond viceWidth. For example, a heightPadding of
        // 300 makes a tap at y=120 send the close broadcast. The event still goes to the
        // superclass either way.
        if (!fullScreen && event.getAction() == MotionEvent.ACTION_UP
                && (OperateSdk4.getInstance().getAccountCallback().isPortrait()
                ? event.getY() < DialogWindowHelper.getWindowDimension(getWindow(), "heightPadding")
                : event.getX() > DialogWindowHelper.getWindowDimension(getWindow(), "viceWidth"))) {
            DialogWindowHelper.sendCloseBroadcasts(getOwnerActivity());
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void show() {
        // Layout and flags are applied after super.show(), once the window is showing.
        super.show();
        Window window = getWindow();
        if (!fullScreen) {
            DialogWindowHelper.setupNotch(window);
        }
        // Lays out the dialog for the current full-screen and closable settings; the display
        // listener repeats this same call.
        DialogWindowHelper.layoutDialogWithCallback(this, fullScreen, closable);
        // Listen to the broadcast of closing dialogs.
        receiver = DialogWindowHelper.registerCloseReceiver(getOwnerActivity(), this, "vice");
        if (window != null) {
            window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR,
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR);
        }
        // Display listeners are only registered from API 17.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            DialogWindowHelper.registerDisplayListener2(getOwnerActivity(),
                    displayListener = new DialogWindowHelper.NoOpDisplayListener() {
                        @Override
                        public void onDisplayChanged(int displayId) {
                            super.onDisplayChanged(displayId);
                            // Re-applies the layout whenever a display changes, such as after
                            // rotation or resize.
                            DialogWindowHelper.layoutDialogWithCallback(
                                    ViceDialog.this, ViceDialog.this.fullScreen, ViceDialog.this.closable);
                        }
                    });
        }
    }

    /**
     * Static, so it keeps no hidden reference to an enclosing ViceDialog; the dialog is passed in
     * explicitly.
     */
    private static class ProgressWebChromeClient extends AlWebView.WebViewChromeClient {
        private final Dialog dialog;

        public ProgressWebChromeClient(Dialog dialog, AlWebView webView) {
            super(webView);
            this.dialog = dialog;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Forwards the 0 to 100 progress to the helper that updates the dialog's close
            // buttons; the superclass's handling is not called.
            DialogWindowHelper.updateCloseButtons(dialog, newProgress);
        }
    }
}
