/*
 * Handles card payments in two phases. prepareOrder checks the card number and password lengths
 * against a per-channel table before an order is created, and payWithOrder opens the returned url
 * in an invisible full-screen web dialog. The dialog watches page loads: an error page or the
 * pay_info_display page ends in failure, while the ac=display page stores its url as the order's
 * inquiry url and submits the order. Each outcome passes through complete, which reports to the
 * callback, resets the web view and closes the dialog.
 */
package cn.m4399.operate;

import android.net.Uri;
import android.text.TextUtils;
import android.view.WindowManager;
import android.webkit.WebView;

import org.json.JSONObject;

import cn.m4399.operate.result.Result;
import cn.m4399.operate.ui.base.BaseDialog;
import cn.m4399.operate.ui.base.WebDialog;

/**
 * The handler used to deal the card pay order.
 * <p>
 * We need to validate the user input (card number and password) before creating a new order with
 * the card number and password.
 */
class CardPayHandler extends OrderPayAction {
    // {channel id, card number length, password length}.
    private static final int[][] cardRules = {
            {160, 16, 16},
            {161, 17, 18},
            {162, 15, 19},
            {163, 19, 18},
            {222, 16, 16}
    };

    @Override
    public Result<Void> prepareOrder(PayOrder order) {
        // "kastr" and "kapwd" carry the card number and password; both must be present or the
        // order is refused before any length check.
        String cardNumber = order.params.get("kastr");
        String cardPwd = order.params.get("kapwd");

        if (null == cardNumber || null == cardPwd) {
            return new Result<>(3, false, ResourceIds.getStringId("m4399_ope_pay_impl_card_empty_input"));
        }

        // Only the row whose first value equals the channel id applies, and a channel with no row
        // passes with any lengths. For example, channel 161 needs a 17-character number and an
        // 18-character password, so a 16-character number fails the serial check.
        for (int[] rule : cardRules) {
            if (rule[0] != Integer.parseInt(order.getChannelId())) {
                continue;
            }
            int maxSerialLen = rule[1], maxCipherLen = rule[2];

            // Format the message for the user input validity.
            PayChannel channel = order.getChannel();
            // Lengths must match exactly, not just stay within a limit; both expected lengths go
            // into the message, so the user sees the full rule for this channel.
            if (maxSerialLen != cardNumber.length()) {
                String message = ResourceIds.formatString(
                        ResourceIds.getStringId("m4399_ope_pay_impl_card_error_serial"),
                        channel.shortName, maxSerialLen, maxCipherLen);
                return new Result<>(3, false, message);
            }
            if (maxCipherLen != cardPwd.length()) {
                String message = ResourceIds.formatString(
                        ResourceIds.getStringId("m4399_ope_pay_impl_card_error_cipher"),
                        channel.shortName, maxSerialLen, maxCipherLen);
                return new Result<>(3, false, message);
            }
        }
        return Result.SUCCESS;
    }

    @Override
    protected void payWithOrder(androidx.fragment.app.FragmentActivity activity, JSONObject data,
                                final ResponseCallback<PayStatus> callback) {
        final WebDialog payment = new WebDialog(activity,
                data.optString("url"), 2,
                new BaseDialog.DialogBuilder().setTheme(ResourceIds.getStyle("m4399.Operate.Theme.Dialog.Fullscreen"))
                        .setContentLayout(ResourceIds.getLayout("m4399_ope_support_fragment_html"))) {
            // Shared end of every handled page: the result is wrapped into a PayStatus for the
            // callback, then the web view is reset before the dialog closes.
            private void complete(Result<Void> result) {
                callback.onResult(wrapResult(result));
                webView.reset();
                dismiss();
            }

            @Override
            protected UrlLoadingHandler[] jsHandlers() {
                return new UrlLoadingHandler[]{
                        // Error.
                        new UrlLoadingHandler() {
                            @Override
                            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                // The failure reason comes from the msg query parameter, falling
                                // back to the generic card failure text when it is absent or
                                // empty.
                                String reason = Uri.parse(url).getQueryParameter("msg");
                                if (TextUtils.isEmpty(reason)) {
                                    reason = ResourceIds.getString(
                                            ResourceIds.getStringId("m4399_ope_pay_impl_card_failed_details_card"));
                                }

                                complete(new Result<Void>(3, false, reason));
                                return true;
                            }

                            @Override
                            public boolean shouldOverrideUrl(String url) {
                                // Matching is by substring, so any url containing "error" anywhere
                                // counts as a failure page.
                                return url.contains("error");
                            }
                        },
                        new UrlLoadingHandler() {
                            @Override
                            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                complete(new Result<Void>(3, false,
                                        ResourceIds.getStringId("m4399_ope_pay_impl_card_failed_details_card")));
                                return true;
                            }

                            @Override
                            public boolean shouldOverrideUrl(String url) {
                                return url.contains("pay_info_display");
                            }
                        },
                        // Waiting user pay with the card.
                        new UrlLoadingHandler() {
                            @Override
                            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                // The url is saved on the order session before submitOrder runs,
                                // and the dialog stays open until submission reports back through
                                // complete.
                                getOrderSession().setInquiryUrl(url);
                                submitOrder(new ResponseCallback<Void>() {
                                    @Override
                                    public void onResult(Result<Void> result) {
                                        complete(result);
                                    }
                                });
                                return true;
                            }

                            @Override
                            public boolean shouldOverrideUrl(String url) {
                                return url.contains("ac=display");
                            }
                        }
                };
            }
        };

        // Show the dialog fully transparent.
        WindowManager.LayoutParams lp = payment.getWindow().getAttributes();
        // Alpha 0 keeps the web dialog invisible while its pages load and redirect.
        lp.alpha = 0f;
        payment.getWindow().setAttributes(lp);

        payment.show();
    }
}
