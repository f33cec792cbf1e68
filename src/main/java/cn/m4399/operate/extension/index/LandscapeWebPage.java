/*
 * Opens a web page either as a SupportDialog or as a LandscapeWebPage fragment inside
 * OperateActivity, depending on the requested orientation compared with the one the account
 * callback reports. Both public entry points set the static landscape flag before calling launch,
 * and initViews later reads that flag to fix the activity orientation. onDestroy puts back the
 * orientation the account callback returns.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.webkit.WebView;

import androidx.annotation.NonNull;

import cn.m4399.operate.OperateSdk4;
import cn.m4399.operate.UrlLoadingHandler;
import cn.m4399.operate.component.BaseTranslucentPage;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.component.SupportDialog;
import cn.m4399.operate.ui.base.BaseDialog;
import cn.m4399.operate.ui.base.HtmlFragment;

public class LandscapeWebPage extends BaseTranslucentPage {
    /**
     * This flag is static so the fragment, which is created later by launch, can read the most
     * recent request in initViews.
     */
    private static boolean landscape;

    /**
     * @param context       activity.
     * @param title         title text.
     * @param url           url that may contain the landscape param.
     * @param landscapeParm name of the landscape param.
     */
    public static void openLandscape(Activity context, CharSequence title, String url, String landscapeParm) {
        // For example, with landscapeParm "o", the url "a?x=1&o=landscape" sets landscape to true
        // and loads "a?x=1". The param is matched only when it is preceded by "&".
        landscape = url.contains(landscapeParam(landscapeParm));
        url = url.replace(landscapeParam(landscapeParm), "");
        launch(context, title == null ? null : title.toString(), url);
    }

    private static void launch(Activity context, String title, String url) {
        boolean loggedIn = OperateSdk4.getInstance().getAccountCallback().isPortrait();
        // The value named loggedIn comes from isPortrait. The dialog is used when the requested
        // orientation matches it (portrait with !landscape, or not portrait with landscape).
        // Otherwise the fragment is used, and it rotates its activity.
        if (loggedIn && !landscape || !loggedIn && landscape) {
            new SupportDialog(context, url, new BaseDialog.DialogBuilder().setTitle2(title)).show();
        } else {
            HtmlFragment.newBuilder().setFragmentClass(LandscapeWebPage.class)
                    .setEntryUrl(url).setTitle(title).show(context, OperateActivity.class);
        }
    }

    /**
     * @param activity    activity.
     * @param title       title text.
     * @param url         url without landscape param.
     * @param orientation `follow_game`, `horizontal` always transverse, anything else longitudinal.
     */
    public static void openOriented(Activity activity, String title, String url, String orientation) {
        // "follow_game" copies the current orientation, so launch then picks the dialog. For any
        // other value, only "horizontal" means landscape.
        landscape = "follow_game".equals(orientation)
                ? !OperateSdk4.getInstance().getAccountCallback().isPortrait()
                : "horizontal".equals(orientation);
        launch(activity, title, url);
    }

    private static String landscapeParam(@NonNull String landscapeParm) {
        return "&" + landscapeParm + "=landscape";
    }


    @Override
    public void onDestroy() {
        // Restoring the orientation before super.onDestroy undoes the lock set in initViews.
        setOrientation(OperateSdk4.getInstance().getAccountCallback().getOrientation());
        super.onDestroy();
    }

    @Override
    protected UrlLoadingHandler[] getInterceptors() {
        return new UrlLoadingHandler[]{new UrlLoadingHandler() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Nothing is intercepted on load; this handler only classifies URLs through
                // shouldOverrideUrl.
                return false;
            }

            @Override
            public boolean shouldOverrideUrl(String url) {
                return url.startsWith("m4399://");
            }
        }};
    }

    @Override
    protected void initViews() {
        super.initViews();

        setOrientation(landscape ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
}
