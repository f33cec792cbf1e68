/*
 * Base class for payment dialog presenters. Subclasses implement startPayment and share the
 * helpers here. The accessors read state held by the RechargeManager and SdkCore singletons, so
 * every presenter sees the same config, order, user and channel lists. The view helpers look up
 * widgets by id under a given root, and the id-based setters do nothing when the widget is
 * missing.
 */
package cn.m4399.operate;

import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.ui.base.AbsActivity;
import cn.m4399.operate.ui.base.NavigationBar;
import cn.m4399.operate.provider.SdkCore;
import cn.m4399.operate.provider.UserModel;

import java.util.List;

public abstract class BaseDialogPresenter {
    public abstract void startPayment(AbsActivity activity, View view,
                                      boolean canSwitch, boolean historyRequired,
                                      StatusCallback callback,
                                      PayResultListener resultListener);

    /**
     * Routes the navigation bar's return action to the activity's own back handling, so leaving
     * the dialog behaves like a system back press.
     */
    protected NavigationBar bindBackButton(final AbsActivity activity, View view) {
        return new NavigationBar(view).setReturnListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onBackPressed();
            }
        });
    }

    protected final PayConfig getSdkConfig() {
        return RechargeManager.getInstance().getSdkConfig();
    }

    protected final UserModel getCurrentUser() {
        return SdkCore.getInstance().getUser();
    }

    protected final PayOrder getPayOrder() {
        return RechargeManager.getInstance().getOrder();
    }

    protected final CouponManager getAppInfo() {
        return RechargeManager.getInstance().getSessionData();
    }

    protected final List<Coupon> getPayChannels() {
        return RechargeManager.getInstance().getChannels();
    }

    protected final List<Coupon> getHistoryChannels() {
        return RechargeManager.getInstance().getChannelList();
    }

    /**
     * Requires the root to contain both order text views; unlike setTextById, these lookups are
     * not null-checked.
     */
    protected void fillOrderInfo(View root) {
        PayOrder order = getPayOrder();
        // load() runs before any getter, so the amount and commodity shown come from the freshly
        // loaded order.
        order.load();

        // Set amount and commodity info.
        int amount = order.getAmount();

        ((TextView) root.findViewById(ResourceIds.getId("m4399_ope_pay_order_commodity")))
                .setText(order.getCommodity().getValue());
        ((TextView) root.findViewById(ResourceIds.getId("m4399_ope_pay_order_payable")))
                .setText(String.valueOf(amount));
    }

    protected final void setTextById(View root, int id, int stringResId) {
        final TextView textView = root.findViewById(id);
        if (textView != null) {
            textView.setText(stringResId);
        }
    }

    /**
     * Making the view clickable and focusable lets listeners work on views that are not
     * interactive by default, such as plain layouts.
     */
    protected final void setClickListener(View root, int id, View.OnClickListener listener) {
        final View view = root.findViewById(id);
        if (view != null) {
            view.setClickable(true);
            view.setFocusable(true);
            view.setOnClickListener(listener);
        }
    }
}
