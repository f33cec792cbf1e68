/*
 * Base for the pay-status page variants. It fills the shared header, details text, navigation bar
 * and confirm button from the order and pay result held by RechargeManager. bind is the entry
 * point: it creates a NavigationBar on the root view, hands it to the subclass's bindActions, and
 * then wires the confirm button. bindHeader also calls bindDetails, and subclasses call it
 * themselves.
 */
package cn.m4399.operate.recharge.paystatus;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.TaskCallback;
import cn.m4399.operate.PayOrder;
import cn.m4399.operate.PayStatus;
import cn.m4399.operate.RechargeManager;
import cn.m4399.operate.ResourceIds;
import cn.m4399.operate.StringKit;
import cn.m4399.operate.ui.base.AbsActivity;
import cn.m4399.operate.ui.base.NavigationBar;

abstract class PayStatusBase {
    /**
     * PayStatusFragment.getLayoutId returns this value as the layout to inflate, so it must be set
     * before the fragment builds its view.
     */
    int code;

    protected final PayOrder getPayInfo() {
        return RechargeManager.getInstance().getOrder();
    }

    protected final PayStatus getStatusInfo() {
        return RechargeManager.getInstance().getPayResult();
    }

    /**
     * The icon, subject text and subject colour all come from the current pay result, and the
     * details text is filled in afterwards.
     */
    protected final void bindHeader(final View view) {
        final PayStatus payStatus = getStatusInfo();
        ((ImageView) view.findViewById(ResourceIds.viewId("m4399_ope_pay_status_ic")))
                .setImageResource(payStatus.icon);
        TextView subject = ((TextView) view.findViewById(ResourceIds.viewId("m4399_ope_pay_status_subject")));
        subject.setTextColor(ResourceIds.getColor(payStatus.color));
        subject.setText(payStatus.subject);

        bindDetails(view);
    }

    protected final void bindDetails(View view) {
        TextView text = view.findViewById(ResourceIds.viewId("m4399_ope_pay_status_details"));
        String detail = RechargeManager.getInstance().getRechargeStatus().getDetail();
        PayStatus status = getStatusInfo();
        // Server-supplied detail, formatted as HTML, replaces the built-in text only for status
        // codes up to 2 and only when it is non-empty. For example, code 1 with an empty detail
        // shows status.details, and code 3 always shows it.
        if (status.code <= 2 && !TextUtils.isEmpty(detail)) {
            text.setText(StringKit.formatHtml(detail));
        } else {
            text.setText(status.details);
        }
    }

    protected final void bindPaySection(final AbsActivity activity, View fragmentView) {
        // The bar gets its title and a return action that goes back before the subclass adds its
        // own actions.
        bindActions(activity, new NavigationBar(fragmentView)
                .setTitle(ResourceIds.stringId("m4399_ope_pay_status"))
                .setReturnListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.onBackPressed();
                    }
                }));
    }

    protected void bindConfirm(final AbsActivity activity, View rootView) {
        TextView confirm = rootView.findViewById(ResourceIds.viewId("m4399_ope_pay_view_confirm_text"));
        // A layout without a confirm view gets no confirm binding.
        if (confirm != null) {
            // Codes 0 and 41 get the return-to-game label, and every other code gets the retry
            // label. Both labels only trigger back.
            int status = getStatusInfo().code;
            confirm.setText(ResourceIds.stringId(
                    (status == 0 || status == 41)
                            ? "m4399_ope_pay_return_game" : "m4399_ope_pay_retry"));
            confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.onBackPressed();
                }
            });
        }
    }

    /**
     * Binds the navigation bar first and then the confirm button. The callback is accepted for
     * overriding variants.
     */
    void bind(AbsActivity activity, View rootView, TaskCallback callback) {
        bindPaySection(activity, rootView);
        bindConfirm(activity, rootView);
    }

    /**
     * Receives the bar that bindPaySection created, with its title and return action already set.
     */
    abstract void bindActions(AbsActivity activity, NavigationBar bar);
}
