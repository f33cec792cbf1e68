package cn.m4399.operate;

import cn.m4399.operate.ui.base.AbsActivity;

/**
 * The model for a payment channel.
 */
public abstract class ChannelModel {
    protected String channelId;              // The channel id
    protected int layoutId;                  // The resource layout id
    protected int confirmText;               // The confirm button text
    protected ConfirmAction confirmAction;   // The confirm button listener
    protected BaseDialogPresenter inflator;  // The inflator for the channel

    protected PayChannel layoutInfo;    // The channel's configuration, looked up by its id.
    private OrderPayAction payImpl;     // The real payment model.

    public ConfirmAction getConfirmAction() {
        return confirmAction;
    }

    /**
     * Also looks up layoutInfo from the SDK config, so layoutInfo follows channelId only when the
     * id is set through this method.
     */
    public void setChannelId(String channel) {
        channelId = channel;
        layoutInfo = RechargeManager.getInstance().getSdkConfig().findChannel(channel);
    }

    @Override
    @androidx.annotation.NonNull
    public String toString() {
        // Reads the class names of inflator and confirmAction, so both must be set before this is
        // called.
        return "ChannelModel{id='"
                + channelId
                + '\''
                + ", layoutId="
                + layoutId
                + ", inflator="
                + inflator.getClass().getName()
                + ", confirmText="
                + confirmText
                + ", confirmAction="
                + confirmAction.getClass().getName()
                + ", payImpl="
                + payImpl
                + '}';
    }

    public BaseDialogPresenter getInflator() {
        return inflator;
    }

    public int getConfirmText() {
        return confirmText;
    }

    public int getLayoutId() {
        return layoutId;
    }

    /**
     * Do the real jobs after clicking the confirm button with the selected channel.
     */
    public interface ConfirmAction {
        /**
         * Apply for the order of the channel.
         *
         * @param activity the owner activity
         * @param order    the applied order
         * @param callback the callback for applying the order
         */
        void onConfirm(
                AbsActivity activity, final PayOrder order, final ResponseCallback<PayStatus> callback);
    }

    /**
     * Gets the real payment model for the payment, creating it on first use.
     */
    public OrderPayAction getPayImpl() {
        // Created once from the channelId current at the first call; a later setChannelId does not
        // replace it.
        if (payImpl == null) {
            payImpl = OrderPayAction.createAction(channelId);
        }
        return payImpl;
    }
}
