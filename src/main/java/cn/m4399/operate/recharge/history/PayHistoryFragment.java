/*
 * Shows the recharge order history screen: a list of recorded orders or a placeholder, plus a
 * refresh control gated by a five-second countdown. Each onResume runs refresh, which shows a
 * progress dialog, starts the countdown, hides the list and asks the recharge session's
 * OrderHistoryDb to check abnormal orders. The check callback toasts the count it gets, then fills
 * the list from getAllOrders or shows the placeholder. initViews clears OrderInquirer's query
 * queue and onDestroy asks it to load pending orders. PayRecordHolder renders one row, and
 * RefreshCountdown swaps the control's text and icon through a Handler.
 */
package cn.m4399.operate.recharge.history;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cn.m4399.operate.AppNavigator;
import cn.m4399.operate.BindableItem;
import cn.m4399.operate.CheckableGridAdapter;
import cn.m4399.operate.ClickEventReporter;
import cn.m4399.operate.OperateSdk2;
import cn.m4399.operate.PayStatus;
import cn.m4399.operate.RechargeManager;
import cn.m4399.operate.ResourceIds;
import cn.m4399.operate.StringKit;
import cn.m4399.operate.component.OperateBaseFragment;
import cn.m4399.operate.ui.base.NavigationBar;
import cn.m4399.operate.ui.base.ProgressDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PayHistoryFragment extends OperateBaseFragment {

    /**
     * Created in initViews; refresh dereferences it, so refresh must not run before initViews.
     */
    RefreshCountdown countdown;

    @Override
    protected int getLayoutId() {
        return ResourceIds.getLayoutId("m4399_ope_pay_history_fragment");
    }

    @Override
    protected void initViews() {
        // The tool using the refresh_iv id is the same icon RefreshCountdown hides during the
        // countdown, so it cannot be tapped again until the countdown ends.
        new NavigationBar(rootView)
                .setTitle(ResourceIds.getStringId("m4399_ope_pay_history_title"))
                .setReturnListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        goBack();
                    }
                })
                .addTools(ResourceIds.getLayoutId("m4399_ope_pay_history_fragment_tools"),
                        new NavigationBar.NavButton(ResourceIds.getId("m4399_ope_pay_history_refresh_iv"),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                refresh();
                            }
                        }));

        OrderInquirer.clearQueryQueue();
        countdown = new RefreshCountdown();

        ClickEventReporter.reportClick(103);
    }

    /**
     * Hides the list and starts the refresh countdown before checking. The dialog is dismissed
     * from the check callback, or at once when there is no recharge session.
     */
    private void refresh() {
        final ProgressDialog dialog = ProgressDialog
                .show3(getActivity(), ResourceIds.getStringId("m4399_ope_pay_history_refresh_process"));
        // false starts the countdown: the refresh icon is hidden and the text shows the seconds
        // left until it comes back.
        countdown.setRefreshing(false);

        final OrderHistoryDb db = RechargeManager.getInstance().getRechargeSession();
        // The list stays hidden until the callback picks showRecords or showPlaceholder.
        setVisible(ResourceIds.getId("m4399_ope_pay_history_record_list"), false);
        // Besides dismissing the dialog, this path calls finishActivity2 and returns before any
        // check is made.
        if (db == null) {
            dialog.dismiss();
            finishActivity2();
            return;
        }
        db.checkAbnormal(new OrderHistoryDb.Callback() {
            @Override
            public void onResult(int update) {
                // update is the count checkAbnormal passes back: zero picks the no-record text,
                // and any other value fills the format string, e.g. 3 yields that message with 3
                // in it.
                AppNavigator.showToastText(update == 0 ?
                        ResourceIds.getString(ResourceIds.getStringId("m4399_ope_pay_history_refresh_no_record")) :
                        ResourceIds.formatResource(ResourceIds.getStringId("m4399_ope_pay_history_refresh_result_fmt")
                                , update));
                // The list is read only after the check has reported back, not before it started.
                OrderDbModel[] records = db.getAllOrders();
                if (records.length == 0) {
                    showPlaceholder();
                } else {
                    showRecords(records);
                }
                dialog.dismiss();
            }
        });
    }

    /**
     * Shows the list and refresh indicator and hides the placeholder; showPlaceholder sets the
     * opposite three visibilities.
     */
    private void showRecords(final OrderDbModel[] records) {
        setVisible(ResourceIds.getId("m4399_ope_pay_history_record_list"), true);
        setVisible(ResourceIds.getId("m4399_ope_pay_history_placeholder"), false);
        setVisible(ResourceIds.getId("m4399_ope_pay_history_refresh_indicator"), true);

        if (records.length == 0) {
            return;
        }
        // The adapter gets its own ArrayList copy, while the long-click handler reads the original
        // records array by position.
        List<OrderDbModel> models = new ArrayList<>(Arrays.asList(records));
        final ListView orders = (ListView) rootView.findViewById(ResourceIds.getId("m4399_ope_pay_history_record_list"));
        orders.setAdapter(new CheckableGridAdapter<>(orders,
                models,
                PayRecordHolder.class,
                ResourceIds.getLayoutId("m4399_ope_pay_history_record_item")));
        orders.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The footer row sits at position records.length, past the last record, so a long
                // press on it copies nothing; returning false leaves the event unconsumed in every
                // case.
                if (position >= records.length) {
                    return false;
                }
                StringKit.copyToClipboard(records[position].payId);
                AppNavigator.showToast(
                        ResourceIds.getStringId("m4399_ope_pay_history_editor_paste_toast"));
                return false;
            }
        });
        // Add the footer only once.
        if (orders.getFooterViewsCount() == 0) {
            orders.addFooterView(OperateSdk2
                    .inflateLayout(ResourceIds.getLayoutId("m4399_ope_pay_history_record_footer")));
        }
    }

    private void showPlaceholder() {
        setVisible(ResourceIds.getId("m4399_ope_pay_history_record_list"), false);
        setVisible(ResourceIds.getId("m4399_ope_pay_history_placeholder"), true);
        setVisible(ResourceIds.getId("m4399_ope_pay_history_refresh_indicator"), false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        OrderInquirer.loadPendingOrders();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Every return to the screen rechecks orders and restarts the countdown.
        refresh();
    }

    public static class PayRecordHolder extends BindableItem<OrderDbModel> {

        private static final long ONE_DAY_MS = 24 * 60 * 60 * 1000;

        private TextView createTimeView;
        private TextView pidView;
        private TextView payableView;
        private TextView stateView;
        private ImageView iconView;

        @Override
        protected void bindData(int position, OrderDbModel pendingOrder) {
            // createAt is stored as text and parsed here as a long; a non-numeric value makes
            // bindData throw NumberFormatException.
            long createAt = Long.parseLong(pendingOrder.createAt);
            // Time
            String base = ResourceIds.getString(ResourceIds.getStringId("m4399_ope_pay_history_time_formatter"));
            createTimeView.setText(StringKit.formatDate(createAt, base));

            pidView.setText(pendingOrder.payId);
            // Example: payable 6 becomes "6" followed by the m4399_ope_yuan string.
            String payable = pendingOrder.payable + ResourceIds.getString(ResourceIds.getStringId("m4399_ope_yuan"));
            payableView.setText(payable);
            PayStatus status = new PayStatus(pendingOrder.status);
            stateView.setText(status.historyStatus);
            // Only code 2 gets the processing icon; every other status shows the failed icon.
            String res = status.code == 2 ?
                    "m4399_ope_pay_history_record_processing_ic" :
                    "m4399_ope_pay_history_record_failed_ic";
            int icon = ResourceIds.getDrawableId(res);
            iconView.setImageResource(icon);
        }

        @Override
        protected void setupView(View v) {
            // bindData writes into these fields without null checks, so they must be looked up
            // here for the row view first.
            createTimeView = (TextView) v.findViewById(ResourceIds.getId("m4399_ope_pay_history_tv_create"));
            pidView = (TextView) v.findViewById(ResourceIds.getId("m4399_ope_pay_history_tv_pid"));
            payableView = (TextView) v.findViewById(ResourceIds.getId("m4399_ope_pay_history_tv_payable"));
            stateView = (TextView) v.findViewById(ResourceIds.getId("m4399_ope_pay_history_tv_state"));
            iconView = (ImageView) v.findViewById(ResourceIds.getId("m4399_ope_pay_history_record_item_ic"));
        }
    }

    /**
     * Tick loop: setRefreshing(false) sets remainSeconds to 5 and posts a tick at once, and each
     * tick with seconds left shows the number, decrements it and posts itself again 1000 ms later.
     * Traced: 5 shows at 0 s, 4 at 1 s, down to 1 at 4 s, and the tick at 5 s finds 0 and calls
     * setRefreshing(true).
     */
    private class RefreshCountdown {

        private static final int MSG_TICK = 0;
        private static final int COUNTDOWN_SECONDS = 5;
        private static final int TICK_INTERVAL_MS = 1000;

        /**
         * Built without a Looper argument, so it uses the looper of the thread constructing the
         * countdown, the one running initViews, and ticks are delivered there.
         */
        private final Handler handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(@NonNull Message msg) {
                switch (msg.what) {
                    case MSG_TICK:
                        if (remainSeconds > 0) {
                            refreshText.setText(ResourceIds.formatResource(
                                    ResourceIds.getStringId("m4399_ope_pay_history_refresh_remain_time"),
                                    remainSeconds));
                            remainSeconds--;
                            // Continue to tick
                            handler.sendEmptyMessageDelayed(MSG_TICK, TICK_INTERVAL_MS);
                        } else {
                            // Stop ticking
                            setRefreshing(true);
                        }
                        break;
                    default:
                        break;
                }
                return false;
            }
        });

        private int remainSeconds = 0;
        private final TextView refreshText;
        private final ImageView refreshIcon;

        RefreshCountdown() {
            refreshText = findView(ResourceIds.getId("m4399_ope_pay_history_refresh_tv"));
            refreshIcon = findView(ResourceIds.getId("m4399_ope_pay_history_refresh_iv"));
        }

        /**
         * true shows the icon and zeroes remainSeconds, so a tick still queued falls into the else
         * branch; false restarts the count from COUNTDOWN_SECONDS.
         */
        void setRefreshing(boolean ready) {
            refreshText.setEnabled(ready);

            if (ready) {
                // Show the refresh icon
                refreshIcon.setVisibility(View.VISIBLE);
                refreshText.setVisibility(View.GONE);
                // Reset countdown
                remainSeconds = 0;
            } else {
                // Show the countdown text
                refreshText.setVisibility(View.VISIBLE);
                refreshIcon.setVisibility(View.GONE);
                // Start countdown
                remainSeconds = COUNTDOWN_SECONDS;
                // Drops any queued tick, so a refresh during a running countdown restarts it
                // instead of running two loops that each decrement.
                handler.removeMessages(MSG_TICK);
                handler.sendEmptyMessage(MSG_TICK);
            }
        }

    }

}
