/*
 * Wraps the navigation bar view found in a window's decor view and configures its title, return,
 * close and tool controls through chainable setters. Tool layouts go into a single ViewStub.
 * NullNavigationBar builds a bare bar with the same id and turns the close and return setters into
 * no-ops.
 */
package cn.m4399.operate.ui.base;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.operate.ResourceHelper2;

public class NavigationBar {

  public static final int TYPE_ZERO = 0;
  public static final int TYPE_ONE = 1;
  public static final int TYPE_TWO = 2;
  private final ViewGroup bar;

  /**
   * The decor view must contain a view with the navigation bar id; otherwise bar is null.
   */
  public NavigationBar(View decorView) {
    bar = decorView.findViewById(ResourceHelper2.findId("m4399_navigation_bar"));
  }

  /**
   * A ViewStub replaces itself with its layout when inflated, so only the first addTool or
   * addTools call on a bar finds the stub.
   */
  private View addToolsView(int layout) {
    final ViewStub stub =
        bar.findViewById(ResourceHelper2.findId("m4399_nav_tools_container"));
    stub.setLayoutResource(layout);
    return stub.inflate();
  }

  public NavigationBar hideClose() {
    final View close = bar.findViewById(ResourceHelper2.findId("m4399_nav_close"));
    if (null != close) {
      close.setVisibility(View.GONE);
    }

    return this;
  }

  /**
   * The click listener goes on the root of the inflated layout.
   */
  public NavigationBar addTool(int layout, View.OnClickListener click) {
    final View tool = addToolsView(layout);

    tool.setOnClickListener(click);
    return this;
  }

  public NavigationBar addTools(int layout, NavButton... buttons) {
    final View panel = addToolsView(layout);
    for (NavButton btn : buttons) {
      // Buttons whose id is not found in the panel are skipped.
      final View button = panel.findViewById(btn.viewId);
      if (null != button) {
        button.setOnClickListener(btn.listener);
      }
    }

    return this;
  }

  public NavigationBar setReturnListener(View.OnClickListener click) {
    final View ret =
        bar.findViewById(ResourceHelper2.findId("m4399_nav_return"));
    ret.setOnClickListener(click);

    return this;
  }

  public NavigationBar setTitle(Object title) {
    final TextView tv =
        bar.findViewById(ResourceHelper2.findId("m4399_nav_title"));
    // An Integer is treated as a string resource id, and any other type leaves the title
    // unchanged.
    if (title instanceof Integer) {
      tv.setText((Integer) title);
    } else if (title instanceof String) {
      tv.setText(String.valueOf(title));
    }

    return this;
  }

  public void setVisible(boolean visible) {
    bar.setVisibility(visible ? View.VISIBLE : View.GONE);
  }

  public NavigationBar setCloseListener(View.OnClickListener click) {
    final View close = bar.findViewById(ResourceHelper2.findId("m4399_nav_close"));
    // Makes the close button visible again, undoing hideClose.
    close.setVisibility(View.VISIBLE);
    close.setOnClickListener(click);

    return this;
  }

  public static class NavButton {

    final int viewId;
    final View.OnClickListener listener;

    public NavButton(int id, View.OnClickListener click) {
      viewId = id;
      listener = click;
    }
  }

  static class NullNavigationBar extends NavigationBar {

    public NullNavigationBar(Context c) {
      // View.findViewById matches the view itself, so the base constructor takes the created
      // layout as the bar.
      super(createBar(c));
    }

    private static ViewGroup createBar(Context c) {
      final RelativeLayout root = new RelativeLayout(c);
      root.setId(ResourceHelper2.findId("m4399_navigation_bar"));
      return root;
    }

    /**
     * The bare layout has no close or return children, so these overrides skip the lookups.
     */
    @Override
    public NavigationBar hideClose() {
      return this;
    }

    @Override
    public NavigationBar setReturnListener(View.OnClickListener click) {
      return this;
    }

    @Override
    public NavigationBar setCloseListener(View.OnClickListener click) {
      return this;
    }
  }
}
