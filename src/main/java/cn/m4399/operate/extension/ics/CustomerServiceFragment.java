/*
 * Hosts the customer service web page in a translucent fragment. initViews records the open time,
 * applies the orientation ServiceLauncher asks for, and adds a JavaScript bridge and the user's
 * uid to the web view's user agent. It also routes the navigation bar's return to interceptBack
 * and starts a layout listener that resizes the fragment container when the soft keyboard shows or
 * hides. Leaving asks for confirmation, then closes the chat session in the page, reports how long
 * it was open and finishes the activity.
 */
package cn.m4399.operate.extension.ics;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.Uri;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;

import androidx.annotation.Keep;

import cn.m4399.operate.AppCheck;
import cn.m4399.operate.NavigationBarUtils;
import cn.m4399.operate.ClickEventReporter;
import cn.m4399.operate.OperateSdk4;
import cn.m4399.operate.ResourceIds;
import cn.m4399.operate.component.ReceiverFragment;
import cn.m4399.operate.component.ServiceLauncher;
import cn.m4399.operate.provider.SdkCore;
import cn.m4399.operate.ui.base.BaseDialog;
import cn.m4399.operate.ui.base.MessageDialog;
import cn.m4399.operate.ui.base.NavigationBar;

import org.json.JSONObject;

public class CustomerServiceFragment extends ReceiverFragment {

  private long openTime;
  private View containerView;
  private FrameLayout.LayoutParams layoutParams;
  /**
   * Holds the visible height seen by the last adjustment; starting at 0 makes the first layout
   * pass always adjust.
   */
  private int lastWindowHeight = 0;
  /**
   * -1 means not measured yet, because 0 is a valid inset; onConfigurationChanged sets it back to
   * -1.
   */
  private int cachedNavBarHeight = -1; // 缓存导航栏高度

  private int getNavigationBarHeight() {
    if (cachedNavBarHeight == -1) {
      cachedNavBarHeight =
          NavigationBarUtils.getNavBarInset(false, getActivity());
    }
    return cachedNavBarHeight;
  }

  /**
   * 根据窗口可视区域的高度调整容器的布局高度
   */

  private void adjustLayoutForKeyboard() {
    Rect r = new Rect();
    containerView.getWindowVisibleDisplayFrame(r);
    int visibleHeight = r.bottom - r.top;
    // 只有在可视高度变化时才处理
    if (visibleHeight != lastWindowHeight) {
      int screenHeight = containerView.getRootView().getHeight();
      int heightDiff = screenHeight - visibleHeight;

      // More than a quarter of the screen hidden counts as the keyboard. With a 2400 px root and
      // 1400 px visible, the difference is 1000 > 600, so the container takes 2400 - 1000 = 1400,
      // the visible height.
      if (heightDiff > screenHeight / 4) {
        // 键盘弹出
        layoutParams.height = screenHeight - heightDiff;
      } else {
        // Otherwise the container fills the screen, less the navigation bar, when its background
        // view exists, the requested orientation is not landscape, and either the orientation is
        // not BEHIND or the account callback reports portrait. If the activity is gone, the height
        // stays as it was, but the layout is still requested and the height recorded.
        if (AppCheck.isActivityAlive(getActivity())) {
          // 使用缓存的导航栏高度，避免重复计算
          if ((getActivity().findViewById(
                  android.R.id.navigationBarBackground) != null) &&
              (getActivity().getRequestedOrientation() !=
                  ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) &&
              (getActivity().getRequestedOrientation() !=
                  ActivityInfo.SCREEN_ORIENTATION_BEHIND ||
                  OperateSdk4.getInstance().getAccountCallback().isPortrait())) {
            layoutParams.height = screenHeight - getNavigationBarHeight();
          } else {
            layoutParams.height = screenHeight;
          }
        }
      }
      containerView.requestLayout();
      lastWindowHeight = visibleHeight;
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    // A rotation can change the navigation bar inset, so it is measured again on the next
    // adjustment.
    cachedNavBarHeight = -1; // 重置导航栏高度缓存
    if (containerView != null) {
      containerView.requestLayout();
    }
    super.onConfigurationChanged(newConfig);
  }

  @Override
  protected int getLayoutId() {
    return ResourceIds.layout("m4399_ope_support_fragment_html");
  }

  /**
   * 设置键盘监听：监听容器的布局变化并调整布局
   */

  public void setupKeyboardListener() {
    if (AppCheck.isActivityAlive(getActivity())) {
      containerView = getActivity().findViewById(
          ResourceIds.id("m4399_ope_fragment_container"));
      // Without the container, neither the listener nor layoutParams is set, so
      // adjustLayoutForKeyboard never runs. The container is looked up in the activity, and its
      // layout params must be FrameLayout's for the cast below.
      if (containerView != null) {
        containerView.getViewTreeObserver().addOnGlobalLayoutListener(
            new ViewTreeObserver.OnGlobalLayoutListener() {
              @Override
              public void onGlobalLayout() {
                adjustLayoutForKeyboard();
              }
            });
        layoutParams =
            (FrameLayout.LayoutParams) containerView.getLayoutParams();
      }
    }
  }

  @Override
  protected boolean shouldMakeTranslucent() { return true; }

  @Override
  protected void initViews() {
    super.initViews();
    // Marks the start of the session whose length the confirm button reports.
    openTime = System.currentTimeMillis();
    // 根据 SDK 设置的屏幕方向设置页面方向
    String orientation = ServiceLauncher.orientation;
    // Any other orientation value leaves the page's orientation unchanged.
    if ("port".equals(orientation)) {
      setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    } else if ("land".equals(orientation)) {
      setOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }
    webView.addJsInterface(
        new CustomerServiceInterface(), "customerService");
    webView.appendUserAgent("Uid/" + SdkCore.getInstance().getUser().uid);

    View barView = findView(ResourceIds.id("m4399_navigation_bar"));
    if (barView != null) {
      NavigationBar navigationBar = new NavigationBar(barView);
      navigationBar.setReturnListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          interceptBack();
        }
      });
    }

    // 设置键盘监听
    setupKeyboardListener();
  }

  @Override
  public boolean interceptBack() {
    new MessageDialog(getActivity(),
        new BaseDialog.DialogBuilder()
            .setPositiveButton(ResourceIds.string("m4399_action_confirm"),
                new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // 调用 WebKit 接口关闭客服会话
                    webView.loadUrl(
                        "javascript:window.IM.SDKServer.closeByWindow()");
                    // If building the report fails, the report is skipped but the activity still
                    // finishes.
                    try {
                      JSONObject jsonObject = new JSONObject();
                      jsonObject.put("duration",
                          String.valueOf(System.currentTimeMillis() - openTime));
                      ClickEventReporter.reportEvent(
                          99,
                          jsonObject.toString());
                    } catch (Exception e) {
                      e.printStackTrace();
                    }
                    finishActivity2();
                  }
                })
            .setTitleRes(
                ResourceIds.string("m4399_ope_customer_54_return_title"))
            .setNegativeButton(ResourceIds.string("m4399_action_cancel"),
                new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                  }
                }))
        .show();
    // Returning true consumes the back press; leaving happens only through the dialog's confirm
    // button.
    return true;
  }

  /**
   * 只给 WebKit 调用的对外接口
   */

  @Keep
  private class CustomerServiceInterface {

    @JavascriptInterface
    public void browserByIntent(final String url) {
      try {
        String actualUrl;
        if (url.startsWith("http://") || url.startsWith("https://")) {
          actualUrl = url;
        } else {
          actualUrl = "http://" + url;
        }
        final Uri uri = Uri.parse(actualUrl);
        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
      } catch (final Exception e) {
        // Any failure, such as no app able to view the url, is printed, and the page gets no
        // signal back.
        e.printStackTrace();
      }
    }
  }
}
