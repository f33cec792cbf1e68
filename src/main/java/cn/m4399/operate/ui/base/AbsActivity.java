/*
 * Hosts one fragment container and starts with an entry fragment named by class in the launching
 * Intent. Builder packs a layout id, a theme id, the entry fragment's class name and a passthrough
 * Bundle into extras; onCreate reads them back, instantiates the fragment by name, applies theme
 * and layout, and places the fragment in m4399_ope_fragment_container. showFragment and
 * addFragment later swap or stack fragments in that same container, using four animation ids from
 * OperateSdk2 options. Back presses go first to visible AbsFragments, and finish tells one
 * AbsFragment through onExit.
 */
package cn.m4399.operate.ui.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import cn.m4399.operate.AppCheck;
import cn.m4399.operate.AppNavigator;
import cn.m4399.operate.CutoutHelper;
import cn.m4399.operate.Instantiator;
import cn.m4399.operate.Logger;
import cn.m4399.operate.OperateSdk2;
import cn.m4399.operate.ResourceHelper2;

import java.io.Serializable;
import java.util.List;

/**
 * 支持 Fragment 切换的 {@link Activity}
 */
public abstract class AbsActivity extends FragmentActivity {
    /**
     * Activity 的 layout 资源 id
     */
    public static final String KEY_ACTIVITY_LAYOUT = "AbsActivity.KEY_ACTIVITY_LAYOUT";
    /**
     * Theme resource id extra; onCreate calls setTheme only when the value read is non-zero.
     */
    public static final String KEY_ACTIVITY_THEME = "AbsActivity.KEY_ACTIVITY_THEME";
    /**
     * Activity 的入口 Fragment
     */
    public static final String KEY_ENTRY_FRAGMENT = "AbsActivity.KEY_ENTRY_FRAGMENT";
    /**
     * 页面发送的参数
     */
    public static final String KEY_PASSTHROUGH_ARGS = "AbsActivity.KEY_PASSTHROUGH_ARGS";

    /**
     * These four fields are only filled by readIntentExtras, so they hold defaults until onCreate
     * has run it.
     */
    private String entryFragment;
    private Bundle passthroughArgs;
    private int layout;
    private int theme;

    public static Builder builder(Activity activity, Class<? extends AbsActivity> activityClass) {
        return new Builder(activity, activityClass);
    }

    /**
     * Returns false when there is no app context, no Intent, or an empty entry fragment name; the
     * fields are filled as a side effect before that last check.
     */
    private boolean readIntentExtras() {
        // Returns before any ResourceHelper2 lookup when OperateSdk2 has no app context.
        if (OperateSdk2.getAppContext() == null) {
            return false;
        }

        final Intent intent = getIntent();
        if (intent == null) {
            return false;
        }

        // When the extra is missing, the layout id is looked up by the resource name
        // m4399_ope_support_activity.
        layout = intent.getIntExtra(KEY_ACTIVITY_LAYOUT,
                ResourceHelper2.getLayoutId("m4399_ope_support_activity"));
        theme = intent.getIntExtra(KEY_ACTIVITY_THEME, OperateSdk2.getLogLevel());
        entryFragment = intent.getStringExtra(KEY_ENTRY_FRAGMENT);
        passthroughArgs = intent.getBundleExtra(KEY_PASSTHROUGH_ARGS);

        // Only the entry fragment is required; a missing args extra leaves passthroughArgs null,
        // and the fragment then gets null arguments.
        return !TextUtils.isEmpty(entryFragment);
    }

    /**
     * 用新的 Fragment 替换容器中的 Fragment，可选加入回退栈
     */
    public final void showFragment(Fragment fragment, boolean removePrevious) {
        final OperateSdk2.Options ops = OperateSdk2.getOptions();
        // The four option values are passed as the enter, exit, popEnter and popExit animations.
        final FragmentTransaction ft = getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(ops.buildCode, ops.cacheSize, ops.retryCount, ops.threadCount);
        // When true, the transaction goes on the back stack under the fragment's class name, so
        // back restores the replaced fragment; when false, back skips over it.
        if (removePrevious) {
            ft.addToBackStack(fragment.getClass().getName());
        }
        ft.replace(ResourceHelper2.getId("m4399_ope_fragment_container"), fragment).commit();
    }

    /**
     * 添加新的 Fragment 到容器中，并加入回退栈
     */
    public final void addFragment(Fragment newFragment) {
        final OperateSdk2.Options ops = OperateSdk2.getOptions();
        final FragmentTransaction ft = getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(ops.buildCode, ops.cacheSize, ops.retryCount, ops.threadCount);
        ft.addToBackStack(newFragment.getClass().getName());
        // add rather than replace, so the previous fragment stays in the container beneath the new
        // one until back pops this entry.
        ft.add(ResourceHelper2.getId("m4399_ope_fragment_container"), newFragment).commit();
    }

    protected void finishBroken() {
        if (OperateSdk2.getAppContext() != null) {
            AppNavigator.showToast(ResourceHelper2.getStringId("m4399_error_broken_state"));
        }

        // Calls super.finish directly, which skips this class's finish: no exit transition and no
        // onExit call, since no fragment may exist yet.
        super.finish();
    }

    @Override
    public void finish() {
        super.finish();
        final OperateSdk2.Options ops = OperateSdk2.getOptions();
        if (ops != null) {
            // Applied after super.finish; retryCount and threadCount serve as the enter and exit
            // animation ids.
            overridePendingTransition(ops.retryCount, ops.threadCount);
        }
        notifyTopFragmentOnExit();
    }

    /**
     * Calls onExit on at most one AbsFragment: the first one that is visible, or the sole fragment
     * when the list has one entry. Example: hidden A and visible B gives B; a lone hidden A still
     * gets onExit.
     */
    private void notifyTopFragmentOnExit() {
        final List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragments) {
            if (!(fragment instanceof AbsFragment)) {
                continue;
            }
            if (fragment.isVisible() || fragments.size() == 1) { // At least one
                ((AbsFragment) fragment).onExit();
                break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        final List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragments) {
            // Visible AbsFragments are asked in list order, and the first that returns true
            // consumes the press; hidden ones are never asked.
            if ((fragment instanceof AbsFragment) && fragment.isVisible() && ((AbsFragment) fragment).interceptBack()) {
                return;
            }
        }

        // With nothing intercepting, the default pops the back stack, or finishes the activity
        // when the stack is empty.
        super.onBackPressed();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!readIntentExtras()) {
            finishBroken();
            return;
        }

        Logger.verbose("%s, %s", entryFragment, String.valueOf(passthroughArgs));
        // The entry fragment is created by class name; a null result ends the activity before any
        // layout is set.
        final Fragment topFragment = Instantiator.newInstance(entryFragment, Fragment.class);
        if (topFragment == null) {
            finishBroken();
            return;
        }
        topFragment.setArguments(passthroughArgs);

        // setTheme must come before setContentView, or the inflated layout would not pick up the
        // theme.
        if (theme != 0) setTheme(theme);

        if (OperateSdk2.getOptions().testMode) {
            CutoutHelper.adaptActivity(this);
        }

        setContentView(layout);

        // The entry fragment is not put on the back stack, so back from it finishes the activity.
        getSupportFragmentManager().beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_NONE)
                .replace(ResourceHelper2.getId("m4399_ope_fragment_container"), topFragment)
                .commit();
    }

    /**
     * Collects extras in its Intent and args in a separate Bundle; the Bundle is attached only in
     * start or startForResult, so with* calls made before either one are included.
     */
    public static final class Builder {
        private final Activity activity;
        private final Intent intent;
        private Bundle args;

        Builder(Activity activity, Class<? extends AbsActivity> activityClass) {
            this.activity = activity;
            this.args = new Bundle();
            this.intent = new Intent(activity, activityClass);
        }

        public Builder setTheme2(int theme) {
            intent.putExtra(KEY_ACTIVITY_THEME, theme);
            return this;
        }

        public Builder setLayout(int layout) {
            intent.putExtra(KEY_ACTIVITY_LAYOUT, layout);
            return this;
        }

        public Builder setEntryFragment(Class<? extends AbsFragment> fragmentClass) {
            intent.putExtra(KEY_ENTRY_FRAGMENT, fragmentClass.getName());
            return this;
        }

        /**
         * Replaces the working Bundle, so with* values added earlier are dropped, and later with*
         * calls write into the given Bundle.
         */
        public Builder setArgs(Bundle args) {
            this.args = args;
            return this;
        }

        public Builder withString(String key, String value) {
            args.putString(key, value);
            return this;
        }

        /**
         * The Integer is unboxed, so a null value throws NullPointerException; the same holds for
         * withBoolean.
         */
        public Builder withInt(String key, Integer value) {
            args.putInt(key, value);
            return this;
        }

        public Builder withBoolean(String key, Boolean value) {
            args.putBoolean(key, value);
            return this;
        }

        public Builder withSerializable(String key, Serializable value) {
            args.putSerializable(key, value);
            return this;
        }

        public void start() {
            // Does nothing when AppCheck reports the caller activity is not alive.
            if (!AppCheck.isActivityAlive(activity)) {
                return;
            }
            intent.putExtra(KEY_PASSTHROUGH_ARGS, args);
            AppNavigator.startActivityWithAnim(activity, intent);
        }

        /**
         * Like start(), with the result coming back to the calling activity's onActivityResult.
         */
        public void startForResult(int requestCode) {
            if (!AppCheck.isActivityAlive(activity)) {
                return;
            }
            intent.putExtra(KEY_PASSTHROUGH_ARGS, args);
            activity.startActivityForResult(intent, requestCode);
        }
    }

}
