/*
 * Drives a card payment page: startPayment sets the title, the order summary, the card number and
 * password inputs, and the amount grid. The confirm button is enabled only while both inputs hold
 * text. onConfirm shows a warning dialog first and then hands the order, with the card fields
 * added, to submitCardPay, which subclasses implement. The warningAccepted flag is set by the
 * dialog's continue button and cleared by any edit, so changing the card details after accepting
 * brings the warning back. Picking an amount in the grid changes the order's money and redraws the
 * summary.
 */
package cn.m4399.operate;

import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import cn.m4399.operate.support.component.ExpandedGridView;
import cn.m4399.operate.ui.base.AbsActivity;
import cn.m4399.operate.ui.base.BaseDialog;
import cn.m4399.operate.ui.base.MessageDialog;

import java.util.ArrayList;
import java.util.List;

public abstract class CardPayPage extends BaseDialogPresenter implements ChannelModel.ConfirmAction {
    /**
     * Assigned in bindCardInputs; buildCardParams reads them, so bindCardInputs must have run
     * before any confirm.
     */
    private EditText serialInput;
    private EditText codeInput;
    /**
     * True once the user has pressed continue in the warning and has not edited either input
     * since.
     */
    private boolean warningAccepted;

    /**
     * Writes the current text of both fields into the order as "kastr" and "kapwd" and returns the
     * same order object that getPayOrder gives.
     */
    private PayOrder buildCardParams() {
        PayOrder order = getPayOrder();

        order.putParam("kastr", serialInput.getText());
        order.putParam("kapwd", codeInput.getText());

        return order;
    }

    @Override
    protected void fillOrderInfo(View root) {
        final PayOrder order = getPayOrder();
        TextView orderValue = root.findViewById(ResourceIds.getId("m4399_ope_pay_order_commodity"));
        orderValue.setText(order.getCommodity().toHtml());
    }

    @Override
    public void startPayment(final AbsActivity activity, final View container, boolean cancelable, boolean relogin, StatusCallback statusCallback, PayResultListener resultCallback) {
        bindBackButton(activity, container).setTitle(getPayOrder().getChannel().shortName);
        fillOrderInfo(container);
        // Binding the inputs here sets serialInput and codeInput before the user can reach
        // onConfirm.
        bindCardInputs(container);
        bindMoneyGrid(container);
    }

    @Override
    public void onConfirm(final AbsActivity activity, final PayOrder order, final ResponseCallback<PayStatus> callback) {
        // After the warning is accepted, later confirms skip the dialog until an input changes.
        if (warningAccepted) {
            submitCardPay(activity, buildCardParams(), callback);
        } else {
            // 1. 输入卡号对话框警告---回调 onConfirm
            new MessageDialog(activity, new BaseDialog.DialogBuilder()
                    .setTitleRes(ResourceIds.getString("m4399_ope_warning"))
                    .setWidth(ResourceIds.getDimen("m4399_dialog_width_304"))
                    .setNegativeButton(ResourceIds.getString("m4399_action_cancel"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // 2. 立刻取消支付---无回调
                            dialog.dismiss();
                        }
                    }).setPositiveButton(ResourceIds.getString("m4399_action_goon"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //2. 【继续支付】---回调
                            warningAccepted = true;
                            dialog.dismiss();
                            submitCardPay(activity, buildCardParams(), callback);
                        }
                    }), ResourceIds.getString("m4399_ope_pay_card_confirm_message"))
                    .show();
        }
    }

    protected abstract void submitCardPay(AbsActivity activity, PayOrder order, ResponseCallback<PayStatus> callback);

    protected final void bindMoneyGrid(final View container) {
        PayOrder2 order = getPayOrder().payInfo;
        List<Integer> values;
        // With excess payment supported, the grid offers each handy amount at least as large as
        // the order money; handy amounts 10, 30 and 50 with money 30 give 30 and 50. Otherwise the
        // order money is the only choice.
        if (order.isSupportExcess()) {
            values = new ArrayList<>();
            for (Integer v : getPayOrder().getChannel().getHandyMoney()) {
                if (v >= order.getMoney()) {
                    values.add(v);
                }
            }
        } else {
            values = new ArrayList<>();
            values.add(order.getMoney());
        }

        ExpandedGridView gridView = container.findViewById(ResourceIds.getId("m4399_ope_pay_card_money_grid"));
        final CheckableGridAdapter<Integer> adapter = new CheckableGridAdapter<>(gridView, values, MoneyViewHolder.class, ResourceIds.getLayout("m4399_ope_pay_card_money_item"));

        gridView.setAdapter(adapter);

        final List<Integer> finalValues = values;
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final PayOrder order = getPayOrder();
                final Integer newMoney = finalValues.get(position);
                // Tapping the amount already set does nothing; any other amount is checked, stored
                // in the order, and the summary is redrawn.
                if (order.getMoney() != newMoney) {
                    adapter.setCheckedPosition(position);
                    order.setMoney(newMoney);
                    fillOrderInfo(container);
                }
            }
        });

        // Checks the first grid item that equals the current order money, so the initial selection
        // matches the order; when none matches, nothing is checked.
        adapter.applyFilter(new Predicate<Integer>() {
            @Override
            public boolean test(Integer param) {
                return getPayOrder().getMoney() == param;
            }
        });
    }

    protected final void bindCardInputs(final View container) {
        final TextView confirmText = container.findViewById(ResourceIds.getId("m4399_ope_pay_view_confirm_text"));
        confirmText.setText(ResourceIds.getString("m4399_ope_pay_confirm"));
        confirmText.setEnabled(false);

        serialInput = container.findViewById(ResourceIds.getId("m4399_ope_pay_card_serial"));
        codeInput = container.findViewById(ResourceIds.getId("m4399_ope_pay_card_code"));

        SimpleTextWatcher textWatcher = new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reset warning flag
                warningAccepted = false;

                confirmText.setEnabled(StringKit.allNotEmpty(serialInput.getText(), codeInput.getText()));
            }
        };

        serialInput.addTextChangedListener(textWatcher);
        codeInput.addTextChangedListener(textWatcher);
    }

    static class MoneyViewHolder extends BindableItem<Integer> {
        TextView amountView;

        @Override
        protected void bindData(int position, Integer data) {
            // The amount is followed by the resolved unit string.
            amountView.setText(data + ResourceIds.getValue(ResourceIds.getString("m4399_ope_yuan")));
        }

        @Override
        protected void setupView(View view) {
            // This is the same view id that CheckableGridAdapter marks as selected, so the amount
            // text itself shows the checked state.
            amountView = view.findViewById(ResourceIds.getId("m4399_item_view_container"));
        }
    }
}
