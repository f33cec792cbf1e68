/*
 * Pays an order through a web page shown in a dialog. payWithOrder opens PayWebDialog on the
 * order's url, titled with the channel's short name, and passes each pay result through wrapResult
 * to the callback. The dialog intercepts two URL patterns: one reports failure code 3, the other
 * submits the order and reports that result; both then reset the web view and dismiss. Back and
 * close both open a retain dialog, whose confirm reports cancellation code 1.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.DialogInterface;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import org.json.JSONObject;

import cn.m4399.operate.component.SupportDialog;
import cn.m4399.operate.result.Result;
import cn.m4399.operate.ui.base.BaseDialog;
import cn.m4399.operate.ui.base.MessageDialog;

class PayWebPage extends OrderPayAction {

    /**
     * A missing "url" key yields an empty string from optString, which is still passed to the
     * dialog.
     */
    @Override
    protected void payWithOrder(final FragmentActivity activity, JSONObject order, final ResponseCallback<PayStatus> callback) {
        String title = getOrder().getChannel().shortName;
        new PayWebDialog(activity, title, order.optString("url")) {

            @Override
            void onPayResult(Result<Void> result) {
                callback.onResult(wrapResult(result));
            }
        }.show();
    }

    /**
     * An inner, non-static class, so its handlers can call the outer action's submitOrder;
     * subclasses only supply onPayResult.
     */
    abstract class PayWebDialog extends SupportDialog {

        public PayWebDialog(@NonNull Activity activity, String title, String url) {
            super(activity, url, new BaseDialog.DialogBuilder().setTitle2(title));
        }

        @Override
        public void onBackPressed() {
            showRetainDialog();
        }

        @Override
        protected UrlLoadingHandler[] jsHandlers() {
            // The status is set to 2 when the handlers are built, before any URL is matched.
            updateStatus(2);
            return new UrlLoadingHandler[]{
                    new UrlLoadingHandler() { // 支付页面
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                            // A URL containing "pay_info_display" is reported as failure with code
                            // 3. The web view is released here and the dialog is dismissed.
                            onPayResult(new Result<Void>(3, false, ResFinder.getString("m4399_ope_pay_impl_web_pay_failed")));
                            PayWebDialog.this.webView.reset();
                            dismiss();
                            return true;
                        }

                        @Override
                        public boolean shouldOverrideUrl(String url) {
                            return url.contains("pay_info_display");
                        }
                    },
                    new UrlLoadingHandler() { // 开始充值
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                            // Reset and dismiss run inside the submit callback, so the dialog
                            // stays open until the order result arrives. Returning true stops the
                            // web view from loading the matched URL.
                            submitOrder(new ResponseCallback<Void>() {
                                @Override
                                public void onResult(Result<Void> result) {
                                    onPayResult(result);
                                    PayWebDialog.this.webView.reset();
                                    dismiss();
                                }
                            });
                            return true;
                        }

                        @Override
                        public boolean shouldOverrideUrl(String url) {
                            // Matches any URL containing the "ac=display" query fragment.
                            return url.contains("ac=display");
                        }
                    }
            };
        }

        @Override
        protected void close() {
            // Close goes to the same retain dialog as back, so leaving always needs confirmation.
            showRetainDialog();
        }

        abstract void onPayResult(Result<Void> result);

        /**
         * The negative button, labelled confirm, ends the payment: it dismisses the retain dialog,
         * reports cancel code 1 and dismisses the pay dialog. The positive button, labelled
         * cancel, only closes the retain dialog and keeps the page.
         */
        private void showRetainDialog() {
            new MessageDialog(
                    getOwnerActivity(),
                    new BaseDialog.DialogBuilder()
                            .setTitleRes(ResFinder.getString("m4399_ope_pay_impl_web_retain_title"))
                            .setNegativeButton(
                                    ResFinder.getString("m4399_action_confirm"),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            onPayResult(new Result<Void>(1, false, ResFinder.getString("m4399_ope_pay_status_cancelled_details")));
                                            dismiss();
                                        }
                                    }
                            )
                            .setPositiveButton(
                                    ResFinder.getString("m4399_action_cancel"),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }
                            )
                            .setCancelable2(true),
                    ResFinder.getString("m4399_ope_pay_impl_web_retain_message")
            ).show();
        }
    }
}
