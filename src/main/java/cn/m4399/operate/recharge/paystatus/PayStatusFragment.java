/*
 * Hosts the pay-status page and picks its variant and layout from PayStatusPages once the page is
 * ready. isReady reads the refresh flag from the arguments and creates the helper. getLayoutId
 * then takes the layout from the helper's code, and initViews lets the helper bind the views with
 * this fragment as the TaskCallback. When the inquiry ends, onDone replaces this fragment with a
 * new instance so the page shows the updated state.
 */
package cn.m4399.operate.recharge.paystatus;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.m4399.operate.TaskCallback;
import cn.m4399.operate.RechargeManager;
import cn.m4399.operate.ResourceIds;
import cn.m4399.operate.component.OperateUserFragment;
import cn.m4399.operate.ui.base.AbsActivity;

/**
 * It shows the result of the payment.
 */
public class PayStatusFragment extends OperateUserFragment implements TaskCallback {
    public static final String KEY_NEED_REFRESH = "PayStatusFragment.KEY_NEED_REFRESH";

    /**
     * Created in isReady, so getLayoutId and initViews need isReady to have succeeded first.
     */
    PayStatusBase statusHelper;
    private boolean needRefresh;


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // An already built rootView is returned as is, so the view and its bindings are created
        // only once.
        return rootView != null ? rootView : super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (needRefresh) {
            // Only the inquiring page polls again on resume. Passing this as the TaskCallback
            // makes onDone() swap in a fresh page when the inquiry ends.
            if (statusHelper instanceof PayStatusPages.InquiringStatusFragment) {
                ((PayStatusPages.InquiringStatusFragment) statusHelper).inquire(getActivity(), this);
            }
        }
    }

    @Override
    protected int getLayoutId() {
        // The layout comes from the helper that isReady chose.
        return statusHelper.code;
    }

    @Override
    public void onDone() {
        // Once the fragment is detached getActivity is null, and then no replacement happens.
        AbsActivity activity = (AbsActivity) getActivity();
        if (activity != null) {
            // Reload the page with a new instance, using a fade transition
            activity.getSupportFragmentManager()
                    .beginTransaction()
                    .setTransition(4099)
                    .replace(ResourceIds.viewId("m4399_ope_fragment_container"), new PayStatusFragment())
                    .commit();
        }
    }

    @Override
    public void onExit() {
        RechargeManager.getInstance().finishRecharge();
    }

    @Override
    protected boolean isReady() {
        // With a broken recharge state no helper is created, and the page reports that it is not
        // ready.
        if (RechargeManager.getInstance().isStateBroken()) {
            return false;
        } else {
            Bundle bundle = getArguments();
            if (bundle != null) {
                // Missing arguments or a missing key both mean no refresh on resume.
                needRefresh = bundle.getBoolean(KEY_NEED_REFRESH, false);
            } else {
                needRefresh = false;
            }
            statusHelper = PayStatusPages.createFragment(needRefresh);
            return super.isReady();
        }
    }

    @Override
    protected void initViews() {
        statusHelper.bind((AbsActivity) getActivity(), rootView, this);
    }

    @Override
    public boolean interceptBack() {
        // Back is always reported as handled after finishActivity2 runs.
        finishActivity2();
        return true;
    }

}
