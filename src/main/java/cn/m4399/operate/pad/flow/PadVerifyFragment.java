/*
 * Shows a three-row checklist (network, game center app, purchase) and walks it in order each time
 * the fragment resumes. A failing step stops the walk and shows its action button; once the first
 * two steps pass, the purchase row launches the game center's check activity. Each row is an int
 * array in the static stepItems, and updateStepState renders that array into the row view at index
 * number minus one. The check's reply arrives in onActivityResult; a purchased reply starts
 * PaymentReporter, collapses the panel, completes GameFlowHelper.pendingCallback with success and
 * finishes the activity.
 */
package cn.m4399.operate.pad.flow;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.operate.AppCheck;
import cn.m4399.operate.AppNavigator;
import cn.m4399.operate.AppUtils;
import cn.m4399.operate.GameCenterLauncher;
import cn.m4399.operate.OperateSdk2;
import cn.m4399.operate.OperateSdk4;
import cn.m4399.operate.ResourceHelper2;
import cn.m4399.operate.StatusBarHelper;
import cn.m4399.operate.result.Result;
import cn.m4399.operate.ui.base.AbsFragment;
import cn.m4399.operate.provider.SdkCore;

/**
 * Walks the user through the pad verification steps: network, game box and purchase.
 */
public class PadVerifyFragment extends AbsFragment {

    /**
     * Rows as {step number, title string resource id, action label resource id or 0 to keep the
     * layout's label, state}; the state is STATE_HIDDEN, 0 for done, STATE_PENDING or
     * STATE_FAILED.
     */
    private static int[][] stepItems;

    /**
     * Result code of the last purchase check: 1 needs login, 2 not purchased, 3 purchased, 4
     * refresh; -1 means no reply has come since the last pause.
     */
    private int lastResult = -1;
    private NetworkStateReceiver networkReceiver;
    /**
     * True while a purchase check is in flight, so updateStepState does not launch a second one;
     * it is cleared when any activity result arrives.
     */
    private boolean isRefreshing;

    /**
     * Shrinks the panel to 74 dp, then 800 ms after the animation ends reports success to the
     * pending callback and closes the activity.
     */
    private void collapseVerifyLayout() {
        final RelativeLayout verifyLayout = (RelativeLayout)
                findView(ResourceHelper2.getId("m4399_pad_verify_layout"));
        // The target height is 74 times the density in portrait, e.g. 74 × 3 + 0.5 = 222.5, cast
        // to 222 px. Otherwise it is 74 × 2.162162 + 0.5 ≈ 160.5, cast to 160 px; the added 0.5
        // rounds to nearest on the int cast.
        ValueAnimator heightAnimator = ValueAnimator.ofInt(
                verifyLayout.getMeasuredHeight(),
                (int) (74 * (OperateSdk4.getInstance().getAccountCallback().isPortrait() ?
                        getResources().getDisplayMetrics().density : 2.162162f) + 0.5f));
        heightAnimator.setDuration(500);
        heightAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                setInvisible(ResourceHelper2.getId("m4399_pad_verify_container"), false);
                setInvisible(ResourceHelper2.getId("m4399_pad_success"), true);
                setInvisible(ResourceHelper2.getId("m4399_pad_tv_verify_pass_tip"), true);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Keeps the collapsed panel on screen for 800 ms before the callback fires; this
                // relies on startVerify having set pendingCallback.
                verifyLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        GameFlowHelper.pendingCallback.onResult(Result.SUCCESS);
                        finishActivity2();
                    }
                }, 800);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // Ignored.
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                // Ignored.
            }
        });
        heightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                ViewGroup.LayoutParams params = verifyLayout.getLayoutParams();
                // Each frame writes the interpolated height back into the layout params so the
                // panel resizes.
                params.height = (Integer) animation.getAnimatedValue();
                verifyLayout.setLayoutParams(params);
            }
        });
        heightAnimator.start();
    }

    /**
     * @return {itemView} that is binded with the step.
     */
    private View bindStepView(LinearLayout parent, int[] item) {
        // Rows are looked up by position, so step n must be child n − 1; addStep appends them in
        // the order 1, 2, 3.
        View stepView = parent.getChildAt(item[0] - 1);
        TextView stepSeq = stepView.findViewById(ResourceHelper2.getId("m4399_pad_tv_step"));
        stepSeq.setText(String.valueOf(item[0]));
        TextView detail = stepView.findViewById(ResourceHelper2.getId("m4399_pad_tv_title"));
        // The title width is capped at 126 dp when the game or the activity is portrait, and at
        // 172 dp otherwise.
        detail.setMaxWidth(ResourceHelper2.dp(OperateSdk4.getInstance().getAccountCallback().isPortrait()
                || getActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                ? 126 : 172));
        detail.setText(item[1]);
        TextView operation = stepView.findViewById(ResourceHelper2.getId("m4399_pad_tv_set_action"));
        // A zero label id leaves whatever label the row already shows.
        if (item[2] != 0) {
            operation.setText(item[2]);
        }
        View line = stepView.findViewById(ResourceHelper2.getId("m4399_pad_line"));
        // The row's divider shows for every state except hidden.
        line.setVisibility(item[3] == GameFlowHelper.STATE_HIDDEN ? View.GONE : View.VISIBLE);

        return stepView;
    }

    /**
     * Marks the purchase row done, then after 500 ms starts periodic reporting with the URL and
     * uid from the check reply and begins the collapse.
     */
    private void beginPaymentCheck(String reportUrl, String uid) {
        final PaymentReporter reporter = new PaymentReporter();
        reporter.setReportUrl(reportUrl);
        reporter.setUid(uid);
        stepItems[2][1] = ResourceHelper2.getString("m4399_pad_purchased_this_game");
        stepItems[2][3] = 0;
        updateStepState(stepItems[2]);
        findView(ResourceHelper2.getId("m4399_pad_verify_layout"))
                .postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        reporter.startReporting(getContext());

                        collapseVerifyLayout();
                    }
                }, 500);
    }

    /**
     * Maps a row's state to colours and visibilities and applies them. Failed shows the action in
     * the alert colour, 0 shows the tick in the primary colour, and hidden greys the title and
     * hides action and spinner. Any other state, such as pending, shows only the spinner.
     */
    private void updateStepState(int[] item) {
        // Default to not started
        int bgColor = ResourceHelper2.getColor("m4399_pad_color_white_dedede");
        int fgColor = ResourceHelper2.getColor("m4399_pad_color_black_de000000");
        int settingVisibility = View.VISIBLE;
        int progressVisibility = View.VISIBLE;
        int okVisibility = View.VISIBLE;

        if (item[3] == GameFlowHelper.STATE_FAILED) {
            settingVisibility = View.VISIBLE;
            progressVisibility = View.GONE;
            okVisibility = View.GONE;
            bgColor = ResourceHelper2.getColor("m4399_ope_color_ff5b45");
            fgColor = ResourceHelper2.getColor("m4399_ope_color_ff5b45");
        } else if (item[3] == 0) {
            settingVisibility = View.GONE;
            progressVisibility = View.GONE;
            okVisibility = View.VISIBLE;
            bgColor = ResourceHelper2.getColor("m4399_ope_color_primary");
            fgColor = ResourceHelper2.getColor("m4399_ope_color_primary");
        } else if (item[3] == GameFlowHelper.STATE_HIDDEN) {
            settingVisibility = View.GONE;
            progressVisibility = View.GONE;
            fgColor = ResourceHelper2.getColor("m4399_pad_color_gray_40000000");
        } else {
            settingVisibility = View.GONE;
        }

        LinearLayout panel =
                (LinearLayout) findView(ResourceHelper2.getId("m4399_pad_id_ll_item"));
        View itemView = bindStepView(panel, item);
        GradientDrawable seq = (GradientDrawable) itemView
                .findViewById(ResourceHelper2.getId("m4399_pad_tv_step"))
                .getBackground();
        // The step-number badge's background drawable is recoloured in place to the state colour.
        seq.setColor(getResources().getColor(bgColor));

        // No need to display operation when all done.
        View operation = itemView.findViewById(ResourceHelper2.getId("m4399_pad_tv_set_action"));
        operation.setVisibility(settingVisibility);

        // Update operation and progress. HIDDEN has no ok state.
        View progressIndicator = itemView.findViewById(ResourceHelper2.getId("m4399_pad_progress"));
        progressIndicator.setVisibility(progressVisibility);
        ((TextView) itemView.findViewById(ResourceHelper2.getId("m4399_pad_tv_title")))
                .setTextColor(getResources().getColor(fgColor));
        if (item[3] != GameFlowHelper.STATE_HIDDEN) {
            // With the spinner gone, the tick visibility is applied and any rotation is stopped.
            if (progressVisibility == View.GONE) {
                itemView.findViewById(ResourceHelper2.getId("m4399_pad_iv_ok"))
                        .setVisibility(okVisibility);
                progressIndicator.clearAnimation();
            } else if (!isRefreshing) {
                Animation progressAnim = AnimationUtils.loadAnimation(getContext(),
                        ResourceHelper2.getAnim("m4399_ope_rotate_refresh"));
                progressIndicator.startAnimation(progressAnim);
                GameFlowHelper.checkGamePaid(this);
                isRefreshing = true;
            }
        }
    }

    /**
     * Inflates a row, appends it, binds it and attaches the row's action click handler; calls must
     * follow step order because binding goes by position.
     */
    private void addStep(int[] item, View.OnClickListener action) {
        LinearLayout parent = (LinearLayout) findView(ResourceHelper2.getId("m4399_pad_id_ll_item"));
        View child = OperateSdk2.inflateLayout(ResourceHelper2.getLayout("m4399_pad_flow_item"));
        parent.addView(child);
        View view = bindStepView(parent, item);
        view.findViewById(ResourceHelper2.getId("m4399_pad_tv_set_action"))
                .setOnClickListener(action);
        // The last row hides its connector line; step 3 is child index 2.
        if (item[0] == 3) {
            parent.getChildAt(3 - 1)
                    .findViewById(ResourceHelper2.getId("m4399_ope_id_view_line"))
                    .setVisibility(View.GONE);
        }
    }

    /**
     * Builds all three rows as hidden with no action label and wires each action. The actions open
     * network settings, install or upgrade the game center app, or act on the last purchase
     * result.
     */
    private void initSteps() {
        stepItems = new int[][]{

                // network
                {1,
                        ResourceHelper2.getString("m4399_pad_connect_network"),
                        0,
                        GameFlowHelper.STATE_HIDDEN},
                // game center
                {2,
                        ResourceHelper2.getString("m4399_pad_install_game_box"),
                        0,
                        GameFlowHelper.STATE_HIDDEN},
                // purchase check
                {3,
                        ResourceHelper2.getString("m4399_pad_purchased"),
                        0,
                        GameFlowHelper.STATE_HIDDEN},
        };

        addStep(stepItems[0], new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NetworkStateReceiver.openNetworkSettings(getContext());
            }
        });
        addStep(stepItems[1], new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GameCenterLauncher launcher = new GameCenterLauncher();
                // Upgrades rather than installs when refreshStepStatus last put the upgrade label
                // on this row.
                launcher.launch(getActivity(), stepItems[1][2]
                                == ResourceHelper2.getString("m4399_pad_upgrade_now"),
                        ResourceHelper2.getString("m4399_ope_game_box_from_pad"));
            }
        });
        addStep(stepItems[2], new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The purchase action needs a network, and the branch taken depends on lastResult:
                // 1 opens login, 2 opens the game's detail page.
                if (AppCheck.isNetworkAvailable()) {
                    if (lastResult == GameFlowHelper.STATE_NEED_LOGIN) {
                        GameFlowHelper.openLogin(getContext());
                    } else if (lastResult == 2) { // not purchased
                        GameFlowHelper.openGameDetail(getContext());
                    } else if (lastResult == GameFlowHelper.STATE_REFRESH) {
                        // Recheck the new status
                        stepItems[2][3] = GameFlowHelper.STATE_PENDING;
                        // Pending makes updateStepState relaunch the check unless one is already
                        // running.
                        updateStepState(stepItems[2]);
                    }
                } else {
                    AppNavigator.showToast(
                            ResourceHelper2.getString("m4399_network_error_no_connection"));
                }
            }
        });
    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        isRefreshing = false;
        if (requestCode != GameFlowHelper.REQUEST_CHECK_PAID) {
            return;
        }

        // Fail to handle.
        stepItems[2][1] = ResourceHelper2.getString("m4399_pad_failure");
        // The row defaults to failure with a retry label, and a null reply keeps that.
        stepItems[2][2] = ResourceHelper2.getString("m4399_pad_retry");
        stepItems[2][3] = GameFlowHelper.STATE_FAILED;
        if (data == null) {
            updateStepState(stepItems[2]);
            return;
        }

        // End of check with a status.
        lastResult = data.getIntExtra("result", 0);
        // A purchased reply carries the report URL and uid that PaymentReporter needs, and the row
        // turns done instead of failed.
        if (lastResult == 3) { // purchased
            String url = data.getStringExtra("report_url");
            String uid = data.getStringExtra("uid");

            beginPaymentCheck(url, uid);
            return;
        }

        // Handle the status.
        if (lastResult == GameFlowHelper.STATE_NEED_LOGIN) {
            stepItems[2][1] =
                    ResourceHelper2.getString("m4399_pad_un_login");
            stepItems[2][2] =
                    ResourceHelper2.getString("m4399_pad_login_now");
        } else if (lastResult == 2) { // not purchased
            stepItems[2][1] =
                    ResourceHelper2.getString("m4399_pad_un_purchase");
            stepItems[2][2] =
                    ResourceHelper2.getString("m4399_pad_purchase_now");
        }
        stepItems[2][3] = GameFlowHelper.STATE_FAILED;
        updateStepState(stepItems[2]);
    }

    @Override
    public void onResume() {
        super.onResume();

        refreshStepStatus();
    }

    /**
     * Walks the steps in order and stops at the first failure. Later rows keep their last drawn
     * state, except that a missing or outdated game center hides the purchase row.
     */
    void refreshStepStatus() {
        // Step: network
        if (!AppCheck.isNetworkAvailable()) {
            stepItems[0][1] =
                    ResourceHelper2.getString("m4399_pad_un_connect_network");
            stepItems[0][3] = GameFlowHelper.STATE_FAILED;
            updateStepState(stepItems[0]);
            return;
        }
        stepItems[0][1] =
                ResourceHelper2.getString("m4399_pad_connected_network");
        stepItems[0][3] = 0;
        updateStepState(stepItems[0]);

        // Step: check game center available
        String gcVersion = AppUtils.fetchGameCenterVersionName();
        // Versions are compared as strings character by character, so "3.9.0" passes against
        // "3.8.1" because '9' sorts after '8'.
        if (!TextUtils.isEmpty(gcVersion) && gcVersion.compareTo(GameFlowHelper.MIN_GAME_BOX_VERSION) >= 0) {
            stepItems[1][1] =
                    ResourceHelper2.getString("m4399_pad_installed_game_box");
            stepItems[1][3] = 0;
            updateStepState(stepItems[1]);
            // Starts a check only when no reply has arrived since the last pause. Activity results
            // are delivered before onResume, so returning from the check does not launch it again.
            if (lastResult == -1) {
                stepItems[2][3] = GameFlowHelper.STATE_PENDING;
                updateStepState(stepItems[2]);
            }
            return;
        }

        // Disable remaining step if game box is missing or outdated.
        boolean notInstalled = TextUtils.isEmpty(gcVersion);
        stepItems[1][1] =
                ResourceHelper2.getString(notInstalled
                        ? "m4399_pad_not_installed_game_box"
                        : "m4399_pad_game_box_version_is_lower");
        // The label chosen here is what the game center row's click handler compares to pick
        // upgrade over install.
        stepItems[1][2] = ResourceHelper2.getString(notInstalled
                ? "m4399_pad_install_now"
                : "m4399_pad_upgrade_now");
        stepItems[1][3] = GameFlowHelper.STATE_FAILED;
        updateStepState(stepItems[1]);

        stepItems[2][1] =
                ResourceHelper2.getString("m4399_pad_purchased");
        stepItems[2][3] = GameFlowHelper.STATE_HIDDEN;
        updateStepState(stepItems[2]);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (AppCheck.isActivityAlive(getActivity())) {
            getActivity().unregisterReceiver(networkReceiver);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        lastResult = -1;
    }

    @Override
    protected void initViews() {
        RelativeLayout layout =
                (RelativeLayout) findView(ResourceHelper2.getId("m4399_pad_verify_layout"));
        RelativeLayout.LayoutParams params =
                (RelativeLayout.LayoutParams) layout.getLayoutParams();
        if (AppCheck.isActivityAlive(getActivity())) {
            params.width = ResourceHelper2.dp(!OperateSdk4.getInstance().getAccountCallback().isPortrait()
                    && getActivity().getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    ? 404 : 304);
        }
        layout.setLayoutParams(params);

        initSteps();

        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        networkReceiver = new NetworkStateReceiver(this);
        if (AppCheck.isActivityAlive(getActivity())) {
            getActivity().registerReceiver(networkReceiver, filter);
        }
    }

    @Override
    protected int getLayoutId() {
        return ResourceHelper2.getLayout("m4399_pad_flow_fragment");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!TextUtils.isEmpty(AppUtils.fetchGameCenterVersionName())
                && AppUtils.fetchGameCenterVersionName().compareTo(GameFlowHelper.MIN_ORIENTATION_VERSION) < 0) {
            setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            StatusBarHelper.applyImmersiveIfEnabled(getActivity());
        }
    }

    @Override
    public boolean interceptBack() {
        AppUtils.exitApp(SdkCore.getInstance().getActivity());
        return true;
    }
}
