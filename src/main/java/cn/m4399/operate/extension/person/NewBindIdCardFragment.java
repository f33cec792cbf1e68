/*
 * Hosts a web page inside OperateActivity for binding identity details. It is started through
 * start(), which keeps the caller's listener in a static field. When the view is created, it
 * removes the open animation and tries to make the window translucent on Android 8.0. It then
 * checks OAuth login, closing at once on failure, exposes itself to page scripts as AppBridge, and
 * sizes the window for the orientation. Page scripts call send() to mark the bind as done.
 * onDestroy then runs queryUser(), which refreshes the login, starts the anti-cheat user check and
 * reports success to the stored listener once.
 */
package cn.m4399.operate.extension.person;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.BroadcastReceiver;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.ImageView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.m4399.operate.ImageLoader;
import cn.m4399.operate.OperateSdk4;
import cn.m4399.operate.PopupConfig2;
import cn.m4399.operate.OAuthHelper;
import cn.m4399.operate.AppNavigator;
import cn.m4399.operate.ResourceHelper2;
import cn.m4399.operate.ResponseCallback;
import cn.m4399.operate.account.AccountFacade;
import cn.m4399.operate.account.AccountStatusChecks;
import cn.m4399.operate.account.LoginResponse;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.extension.index.CornerLinearLayout;
import cn.m4399.operate.extension.index.DialogWindowHelper;
import cn.m4399.operate.provider.SdkCore;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.result.Result;
import cn.m4399.operate.ui.base.HtmlFragment;

import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bind identification fragment.
 */
public class NewBindIdCardFragment extends HtmlFragment {
    /**
     * Close-dialog receiver registered in onViewCreated under the "vice" tag and unregistered in
     * onDestroy.
     */
    private BroadcastReceiver receiver;
    /**
     * Static so start() can hand it to the instance the builder creates. Each start() call
     * replaces any earlier listener, and queryUser() clears it after the first success, so it
     * fires at most once.
     */
    private static ResponseCallback<Void> callback;
    /**
     * Set from page messages in send() and read in onDestroy to decide whether queryUser() runs;
     * closing without a success message reports nothing to the listener.
     */
    private boolean bindSucceeded;

    public static void start(
        Activity activity, String url, String name,
        ResponseCallback<Void> listener
    ) {
        // Stored before show(), since the builder creates the fragment and offers no other path to
        // hand it the listener.
        NewBindIdCardFragment.callback = listener;

        // Navigation 0, the given title and the vice dialog theme are passed on, and
        // OperateActivity is the host activity that shows the fragment.
        HtmlFragment.newBuilder()
            .setFragmentClass(NewBindIdCardFragment.class)
            .setEntryUrl(url)
            .setNavigation(0)
            .setTitle(name)
            .show(
                activity, ResourceHelper2.getStyle("m4399.Operate.ViceDialog.Theme"),
                OperateActivity.class
            );
    }

    /**
     * Reloads the user after a successful bind. On login failure only a toast is shown and the
     * listener is not called. On success the anti-cheat check is started, and the listener
     * receives Result.SUCCESS right away without waiting for that check's result.
     */
    private void queryUser() {
        SdkCore.getInstance().requestLogin(new ResponseCallback<UserModel>() {
            @Override
            public void onResult(Result<UserModel> result) {
                if (!result.isSuccess()) {
                    AppNavigator.showToastText(result.getMessage());
                    return;
                }
                SdkCore.getInstance().getAntiCheat()
                    .checkUser(
                        result.getData(), false, true,
                        new ResponseCallback<PopupConfig2>() {
                            @Override
                            public void onResult(Result<PopupConfig2> result0) {
                                // An invalid session only shows its message. Otherwise a completed
                                // check logs out every account, and the anti-cheat timer is
                                // released in both of those valid cases.
                                if (AccountStatusChecks.isSessionInvalid(result0)) {
                                    AppNavigator.showToastText(result0.getMessage());
                                } else {
                                    if (AccountStatusChecks.isCompleted(result0)) {
                                        AccountStatusChecks.logoutAll();
                                    }
                                    SdkCore.getInstance().getAntiCheat().releaseTimer();
                                }
                            }
                        });

                // Null once the listener has already been called, or when start() was given null.
                if (NewBindIdCardFragment.callback != null) {
                    NewBindIdCardFragment.callback.onResult(Result.SUCCESS);
                    NewBindIdCardFragment.callback = null;
                }
            }
        });
    }

    /**
     * Runs only on API 26 exactly; every other version returns unchanged.
     */
    private void makeWindowTranslucent(Activity activity) {
        // android 8.0 specific
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            return;
        }

        try {
            // Clears the window and decor backgrounds first so nothing opaque is drawn behind the
            // page.
            activity.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            activity.getWindow().getDecorView().setBackground(null);

            // Hidden Activity methods are reached by reflection; the options object returned here
            // is passed back into convertToTranslucent.
            Method mActivityOptions = Activity.class.getDeclaredMethod("getActivityOptions");
            mActivityOptions.setAccessible(true);
            Object options = mActivityOptions.invoke(activity);

            // Find translucent listener
            Class<?>[] classes = Activity.class.getDeclaredClasses();
            Class<?> listenerClass = null;
            // The last nested class whose simple name contains TranslucentConversionListener is
            // kept. If none matches, listenerClass stays null and the lookup below ends in the
            // catch.
            for (Class<?> cls : classes) {
                if (cls.getSimpleName().contains("TranslucentConversionListener")) {
                    listenerClass = cls;
                }
            }

            // Convert the activity to translucent through the hidden API
            Method mActivityTranslucent =
                    Activity.class.getDeclaredMethod(
                            "convertToTranslucent", listenerClass, ActivityOptions.class);
            mActivityTranslucent.setAccessible(true);
            // Passes a null listener, so no callback is requested when the conversion finishes.
            mActivityTranslucent.invoke(activity, null, options);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    @Override
    protected int getLayoutId() {
        return ResourceHelper2.getLayout("m4399_ope_uc_new_bind_id_layout");
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Passing 0 and 0 removes the opening animation; onExit does the same on close.
        if (getActivity() != null) {
            getActivity().overridePendingTransition(0, 0);
        }

        makeWindowTranslucent(getActivity());

        // Login is checked alongside page setup. A missing or logged-out response closes the
        // activity before the error is shown.
        OAuthHelper.startOAuth(new ResponseCallback<LoginResponse>() {
            @Override
            public void onResult(Result<LoginResponse> result) {
                LoginResponse data = result.getData();
                if (data == null || !data.isLoggedIn()) {
                    // Failed, close the bind dialog at once.
                    finishActivity2();
                    // Codes 606 to 609 go to AccountFacade.handleLoginError with the SDK's
                    // activity; any other code only shows its message as a toast.
                    if (result.getCode() == 606 || result.getCode() == 607) {
                        AccountFacade.handleLoginError(
                                SdkCore.getInstance().getActivity(), result.getCode(),
                                result.getMessage()
                        );
                    } else if (result.getCode() == 608 || result.getCode() == 609) {
                        AccountFacade.handleLoginError(
                                SdkCore.getInstance().getActivity(), result.getCode(),
                                result.getMessage()
                        );
                    } else {
                        AppNavigator.showToastText(result.getMessage());
                    }
                }
            }
        });

        // Registers this fragment under the name AppBridge so page scripts can call send(); it is
        // added before the superclass's view setup runs.
        webView.addJsInterface(this, "AppBridge");
        super.onViewCreated(view, savedInstanceState);

        // Listen to the broadcast of closing dialogs.
        receiver = DialogWindowHelper.registerCloseReceiver(getActivity(), null, "vice");

        // In landscape, both close buttons are hidden so the bind cannot be dismissed, both
        // containers lose their rounded corners and the window attributes are set to full size. In
        // portrait, the helper adjusts the activity layout instead.
        if (!OperateSdk4.getInstance().getAccountCallback().isPortrait()) {
            // The new bind dialog should NOT be closable.
            findView(ResourceHelper2.getId("m4399_ope_id_iv_close")).setVisibility(View.GONE);
            findView(ResourceHelper2.getId("m4399_ope_id_iv_placeholder_close")).setVisibility(View.GONE);

            ((CornerLinearLayout) findView(ResourceHelper2.getId("m4399_ope_id_cl_placeholder_container"))).setCornerDisabled(true);
            ((CornerLinearLayout) findView(ResourceHelper2.getId("m4399_ope_id_cl_container"))).setCornerDisabled(true);

            if (getActivity() != null) {
                WindowManager.LayoutParams params = getActivity().getWindow().getAttributes();
                params.width = WindowManager.LayoutParams.MATCH_PARENT;
                params.height = WindowManager.LayoutParams.MATCH_PARENT;
            }
        } else {
            DialogWindowHelper.adjustActivityLayout(getActivity());
        }

        // Tints the ImageView m4399_id_iv_cpb with the c6c6c6 color resource.
        ImageLoader.setTint(
            (ImageView) findView(ResourceHelper2.getId("m4399_id_iv_cpb")),
            ResourceHelper2.getColor(ResourceHelper2.getColorRes("m4399_ope_color_c6c6c6")), 1);
    }

    @Override
    public void onDestroy() {
        // queryUser runs before super.onDestroy, and only when a page message has marked the bind
        // as successful.
        if (bindSucceeded) {
            queryUser();
        }

        super.onDestroy();
        // Unregisters the receiver saved in onViewCreated, after super.onDestroy has run.
        DialogWindowHelper.unregisterCloseReceiver(getActivity(), receiver);
    }

    @Override
    public void onExit() {
        super.onExit();

        if (getActivity() != null) {
            // Removes the closing animation to match the one skipped on open.
            getActivity().overridePendingTransition(0, 0);
        }
    }

    /**
     * Called from page scripts with a JSON string such as {"name":"sec:realname/updated"} or
     * {"name":"x","params":{"ok":"1"}}. It runs on the WebView's bridge thread, not the main
     * thread.
     */
    @JavascriptInterface
    @Keep
    public void send(String msg) {
        try {
            JSONObject po = new JSONObject(msg);
            JSONObject params = po.optJSONObject("params");
            String name = po.optString("name", "");
            // These three event names mark success but leave the page open. Their params are not
            // read, so ok="1" sent alongside them does not close it.
            if ("sec:abroad/realname/success".equals(name) ||
                "sec:guardian/updated".equals(name) ||
                "sec:realname/updated".equals(name)) {
                bindSucceeded = true;
            } else if (params != null) {
                // Only the string "1" counts: {"params":{"ok":"1"}} marks success and closes the
                // activity, while {"params":{"ok":"0"}} or a missing ok does nothing.
                if ("1".equals(params.optString("ok"))) {
                    bindSucceeded = true;
                    finishActivity2();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void initViews() {
        super.initViews();

        // Each time the page callback fires, the window is set to lay out in screen and inset
        // decor; this is skipped once the activity is gone.
        bindPageCallback(new ResponseCallback<Void>() {
            @Override
            public void onResult(Result<Void> result) {
                if (getActivity() != null) {
                    getActivity().getWindow().setFlags(
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR,
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
                    );
                }
            }
        });
    }
}
