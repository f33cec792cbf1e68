/*
 * Adjusts SDK windows and views for an immersive status bar. A static StatusBarImpl exists only on
 * API 28 and later. Immersive mode counts as active when it is forced and StatusBarImpl.enabled is
 * set, or when impl exists and the account callback reports notch compatibility.
 * applyStatusBarForCurrent fetches the navigation bar height into static navBarHeight, which
 * adjustWindow needs, unless forced, before it pushes the navigation bar or webview views down by
 * the status bar height.
 */
package cn.m4399.operate;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.m4399.operate.provider.SdkCore;
import cn.m4399.operate.result.Result;

public class StatusBarHelper {
    /**
     * Stays 0 until a height fetch succeeds, and while it is 0 the non-forced path of adjustWindow
     * does nothing.
     */
    private static int navBarHeight = 0;
    private static final StatusBarImpl impl;

    private static boolean forceImmersive = false;
    
    /**
     * Cached after the first lookup. A looked-up height of 0 is not treated as cached, so it is
     * looked up again on each call.
     */
    private static int statusBarHeight = 0;
    public static int getStatusBarHeight(Context context) {
        if (statusBarHeight != 0) {
            return statusBarHeight;
        }
        Resources res = context.getResources();
        int resourceId = res.getIdentifier("status_bar_height", "dimen", "android");
        return statusBarHeight = res.getDimensionPixelSize(resourceId);
    }

    public static void applyImmersive(Activity activity) {
        // Only portrait layouts are adjusted, and the dialog overload follows the same rule using
        // its owner activity.
        if (!CutoutHelper.isPortrait(activity)) {
            return;
        }

        adjustWindow(activity.getWindow());

    }

    /**
     * The impl is asked with a callback and true. Without an impl the caller gets a FAILED result
     * carrying 0.
     */
    private void fetchNavBarHeight(Activity activity, final ResponseCallback<Integer> callback){
        final StatusBarImpl i = impl;
        if(i != null){
            impl.applyImmersive(activity, callback, true);
        }else{
            callback.onResult(new Result<Integer>(Result.FAILED, 0));
        }
    }

    public static void applyImmersive(Dialog dialog) {
        if (!CutoutHelper.isPortrait(dialog.getOwnerActivity())) {
            return;
        }

        adjustWindow(dialog.getWindow());
    }

    /**
     * Linear and relative layouts get a top margin equal to the status bar height, and setMargins
     * also zeroes the other three margins. Other layout types are left unchanged.
     */
    private static void adjustViewTop(View v, Window w) {
        ViewGroup.MarginLayoutParams lp;
        if (v.getLayoutParams() instanceof LinearLayout.LayoutParams) {
            lp = (LinearLayout.LayoutParams) v.getLayoutParams();
        } else if (v.getLayoutParams() instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) v.getLayoutParams();
            // A frame layout instead grows by the status bar height and gets a matching top
            // padding. With dpToPx(56) = 168 px and a 72 px status bar, the height becomes 240 px.
            flp.height = ResourceHelper2.dpToPx(56.0F) + getStatusBarHeight(w.getContext()) ;
            v.setLayoutParams(flp);
            v.setPadding(0, getStatusBarHeight(w.getContext()), 0, 0);
            return;
        } else if (v.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
            lp = (RelativeLayout.LayoutParams) v.getLayoutParams();
        } else {
            return;
        }
        lp.setMargins(0, getStatusBarHeight(w.getContext()), 0, 0);
        v.setLayoutParams(lp);
    }

    private static void adjustWindow(Window w) {
        // Example: when not forced, with impl present and notch compatibility on but navBarHeight
        // still 0, the window is left unchanged until the fetch has stored a height.
        if( !((forceImmersive && StatusBarImpl.enabled) || (isImmersiveActive() && navBarHeight != 0))){
            return;
        }
        
        View decorView = w.findViewById(android.R.id.content);
        // The navigation bar view takes priority. Only without it are the webview parent and its
        // error view shifted, each one only if found.
        View contentParent = decorView.findViewById(ResourceHelper2.getId("m4399_navigation_bar"));
        if (contentParent != null) {
            // Navigation bar view
            adjustViewTop(contentParent, w);
        } else {
            // WebView
            contentParent = decorView.findViewById(ResourceHelper2.getId("m4399_webview_parent"));
            // The error view is shifted along with the webview parent so that both line up below
            // the status bar.
            View error_nofity_view = decorView.findViewById(ResourceHelper2.getId("m4399_webview_stub_error_view"));
            if (contentParent != null) {
                adjustViewTop(contentParent, w);
            }

            if(error_nofity_view != null){
                adjustViewTop(error_nofity_view, w);
            }
        }
    }

    public static void applyLayoutParams(WindowManager.LayoutParams layoutparams) {
        if (isImmersiveActive() && impl != null) {
            impl.applyLayoutParams(layoutparams);
        }
    }
    
    public static void setForceImmersive(boolean forceImmersive) {
        StatusBarHelper.forceImmersive = forceImmersive;
    }

    public static int getNavBarHeight(){
        return navBarHeight;
    }

    private static boolean isNavBarEnabled() {
        return OperateSdk4.getInstance().getAccountCallback().isCompatNotch();
    }

    public static void applyImmersiveIfEnabled(Activity activity) {
        if (isImmersiveActive() && impl != null) {
            impl.applyImmersive(activity);
        }
    }

    public static boolean isImmersiveEnabled() {
        return StatusBarImpl.enabled;
    }

    private void applyDefaultImmersive(Activity activity){
        final StatusBarImpl i = impl;
        if(i != null){
            impl.applyImmersive(activity, null, false);
        }
    }

    public static void applyImmersiveIfEnabled(Dialog dialog) {
        if (isImmersiveActive() && impl != null) {
            impl.applyImmersive(dialog);
        }
    }

    @SuppressLint("AnnotateVersionCheck")
    private static boolean isApi28OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    private static StatusBarImpl createImpl(){
        // Below API 28 impl is null, so the applyImmersiveIfEnabled and applyLayoutParams paths do
        // nothing, and only forced mode can still shift views through adjustWindow.
        return isApi28OrLater() ?  new StatusBarImpl() : null;
    }

    /**
     * The forced branch does not need impl, so it can be true on devices where impl is null.
     */
    private static boolean isImmersiveActive(){
        return (forceImmersive && StatusBarImpl.enabled) || (impl != null && isNavBarEnabled());
    }

    static {
        impl = createImpl();
    }

    /**
     * Nothing happens unless the SDK's current activity is alive.
     */
    public void applyStatusBarForCurrent(){
        Activity activity = SdkCore.getInstance().getActivity();
        if( AppCheck.isActivityAlive(activity) ){
            if(isNavBarEnabled()){
                fetchNavBarHeight(activity, new ResponseCallback<Integer>() {
                    @Override
                    public void onResult(Result<Integer> result) {
                        if (result.isSuccess()) {
                            // A failed fetch leaves the previous navBarHeight in place.
                            navBarHeight = result.getData();
                        }
                    }
                });
            }else{
                applyDefaultImmersive(activity);
            }

            // This runs right after the fetch is requested, whether or not its callback has fired
            // yet.
            NavigationBarUtils.updateNavigationBarState(activity);
        }
    }
}
