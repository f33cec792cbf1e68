package cn.m4399.operate.ui.base;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import cn.m4399.operate.AppCheck;
import cn.m4399.operate.Instantiator;
import cn.m4399.operate.Logger;
import cn.m4399.operate.ResourceHelper2;

/**
 * 框内界面 {@link Fragment}
 */
public abstract class AbsFragment extends androidx.fragment.app.DialogFragment {
    /**
     * Bundle key指定界面标题
     */
    public static final String KEY_FRAGMENT_TITLE = "AbsFragment.KEY_FRAGMENT_TITLE";

    protected View rootView;

    /**
     * Returns null when the class cannot be instantiated, and arguments are set only on success.
     */
    public static AbsFragment newInstance(Class<? extends AbsFragment> fclass, Bundle args) {
        AbsFragment fragment = Instantiator.newInstance(fclass);
        if (fragment != null) {
            fragment.setArguments(args);
        }
        return fragment;
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // When not ready, a toast is shown, the host activity finishes, and initViews never runs.
        if (!isReady()) {
            Toast.makeText(getActivity(),
                    ResourceHelper2.getString(ResourceHelper2.getStringId("m4399_error_broken_state")),
                    Toast.LENGTH_SHORT).show();
            finishActivity2();
            return super.onCreateView(inflater, container, savedInstanceState);
        }

        final int layout = getLayoutId();
        // With layout 0 no view is made and rootView stays null, so the find and set helpers would
        // throw.
        if (layout == 0) return null;

        // Inflated without a parent, so the root element's layout_ attributes are not applied.
        rootView = inflater.inflate(layout, null, false);
        // Keeps touches from passing through to the views below
        rootView.setClickable(true);

        initViews();
        return rootView;
    }

    /**
     * Set one click listener to a view by resId.
     */
    protected final void setOnClick(int resId, View.OnClickListener onClick) {
        // A missing view is ignored without error, and the same holds for the other setters.
        final View view = rootView.findViewById(resId);
        if (view != null) {
            view.setClickable(true);
            view.setFocusable(true);
            view.setOnClickListener(onClick);
        }
    }

    /**
     * Set text to a textview(like: label, button) by resId.
     */
    protected final void setText2(int resId, CharSequence text) {
        final TextView tv = rootView.findViewById(resId);
        if (tv != null) {
            tv.setText(text);
        }
    }

    protected final void setTextRes(int resId, int textRes) {
        final TextView tv = rootView.findViewById(resId);
        if (tv != null) {
            tv.setText(textRes);
        }
    }

    /**
     * GONE frees the space, while setInvisible uses INVISIBLE and keeps it.
     */
    protected final void setVisible(int resId, boolean visible) {
        final View view = findView(resId);
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    protected final void setInvisible(int resId, boolean visible) {
        final View view = findView(resId);
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * To find a view by id in rootView.
     */
    protected final <T extends View> T findView(int resId) {
        return rootView.findViewById(resId);
    }

    /**
     * Subclass can do the UI init here.
     */
    protected abstract void initViews();

    /**
     * Switch a new fragment in a container of activity.
     *
     * @param fragment      fragment to show
     * @param removePrevios whether to add the transaction to the back stack
     */
    protected final void showFragment(Fragment fragment, boolean removePrevios) {
        // The cast assumes the host is an AbsActivity, and any other host throws
        // ClassCastException.
        final AbsActivity act = ((AbsActivity) getActivity());
        if (act == null || fragment == null) {
            Logger.wtf("WARNING: Activity or fragment is null? ");
            return;
        }
        act.showFragment(fragment, removePrevios);
    }

    protected final String getTitle() {
        final Bundle args = getArguments();
        if (args != null) {
            // The title may be a string resource id or a String. A value of 0, an empty string, or
            // any other type falls back to getDefaultTitle().
            Object titleVar = args.get(KEY_FRAGMENT_TITLE);
            if (titleVar instanceof Integer) {
                final int resTitle = (int) titleVar;
                if (resTitle != 0) {
                    return getString(resTitle);
                }
            } else if (titleVar instanceof String) {
                final String title = (String) titleVar;
                if (!TextUtils.isEmpty(title)) {
                    return title;
                }
            }
        }

        return getDefaultTitle();
    }

    protected String getDefaultTitle() {
        return "";
    }

    public void setOrientation(int orientation) {
        final Activity activity = getActivity();
        if (AppCheck.isActivityAlive(activity)) {
            activity.setRequestedOrientation(orientation);
        }
    }

    /**
     * Go back to the stacked fragment. Such as, click the back button on the NavigationBar.
     */
    protected void goBack() {
        if (getActivity() != null) {
            // This goes through the activity's onBackPressed, so interceptBack on visible
            // fragments still applies.
            getActivity().onBackPressed();
        }
    }

    /**
     * Generate a navigation bar automatically.
     */
    protected final void setupTitleBar() {
        // Needs rootView, so call it from initViews or later.
        new NavigationBar(rootView)
                .setTitle(getTitle())
                .setReturnListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        goBack();
                    }
                });
    }

    protected final void finishActivity2() {
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    @NonNull
    public final Activity requireHostActivity() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            throw new RuntimeException("no attached to an Activity");
        }
        return activity;
    }

    /**
     * Intercept the on back press event. Such as, top back button, physical back button or etc.
     *
     * @return <code>true</code> BackPress was intercepted;
     * <code>false</code> BackPress is left to the activity.
     */
    public boolean interceptBack() {
        // Only consulted while this fragment is visible.
        return false;
    }

    /**
     * Whether the fragment is ready to create its view; otherwise a toast is shown and the
     * activity is finished.
     */
    protected boolean isReady() {
        // Checked before inflation. Return false to abort and finish the host.
        return true;
    }

    /**
     * Called when the hosting activity finishes.
     */
    public void onExit() {

    }

    /**
     * Returns layout id.
     */
    protected abstract int getLayoutId();
}
