/*
 * Serves as the JavaScript bridge that the customer-service web page calls as android. Bridge
 * methods that touch views or start screens only post a Message with a code to a main-thread
 * handler. The handler shows the keyboard (0), opens the feedback page (1), closes the user center
 * and finishes the activity (2), opens a translucent page at a given URL (3) or opens the dialer
 * (4). The other bridge methods return device info or a resolved URL directly, or forward events
 * and domain reports.
 */
package cn.m4399.operate.extension.ics;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.widget.EditText;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import cn.m4399.operate.ClickEventReporter;
import cn.m4399.operate.ResponseCallback;
import cn.m4399.operate.UrlBuilder;
import cn.m4399.operate.UserCenterDialog;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.component.BaseTranslucentPage;
import cn.m4399.operate.provider.SdkCore;
import cn.m4399.operate.support.network.NetworkBootstrap;
import cn.m4399.operate.result.Result;
import cn.m4399.operate.ui.base.HtmlFragment;

@Keep
public class CustomerServiceJs {

    private final EditText edtQuestion;
    private final FragmentActivity fragmentActivity;
    /**
     * Shared by every posting method and overwritten on each call; each call still builds a new
     * Message, so messages already queued are unaffected.
     */
    private Message message;
    /**
     * Bound to the main looper because bridge methods run on a WebView thread, while view and
     * activity work has to run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            // Both fields are final, so this check only guards against a null activity or input
            // passed to the constructor.
            if (fragmentActivity == null || edtQuestion == null) {
                return;
            }
            if (msg.what == 0) {
                showSoftInputFromWindow();
            } else if (msg.what == 1) {
                showFeedbackFullScreenDialog();
            } else if (msg.what == 2) {
                UserCenterDialog.sendCloseBroadcast(fragmentActivity);
                fragmentActivity.finish();
            } else if (msg.what == 3) {
                HtmlFragment.newBuilder()
                        .setFragmentClass(BaseTranslucentPage.class)
                        .setEntryUrl((String) msg.obj)
                        .show(fragmentActivity, OperateActivity.class);
            } else if (msg.what == 4) {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + msg.obj));
                // ACTION_DIAL only fills the number into the dialer; the user still places the
                // call.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                fragmentActivity.startActivity(intent);
            }
        }
    };

    /**
     * Create an instance.
     *
     * @param activity {@link FragmentActivity}
     */
    public CustomerServiceJs(FragmentActivity activity, EditText editText) {
        this.fragmentActivity = activity;
        edtQuestion = editText;
    }

    /**
     * 让输入框获取焦点并弹起键盘
     */

    void showSoftInputFromWindow() {
        if (edtQuestion == null) {
            return;
        }
        // The input is made focusable and given focus, with the caret moved to the end of its
        // text, before the input method is asked to show the keyboard.
        edtQuestion.setFocusable(true);
        edtQuestion.setFocusableInTouchMode(true);
        // 请求获得焦点
        edtQuestion.requestFocus();
        // 将光标移至文字末尾
        edtQuestion.setSelection(edtQuestion.length());

        InputMethodManager inputManager = (InputMethodManager) edtQuestion.getContext().
                getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputManager != null) {
            inputManager.showSoftInput(edtQuestion, 0);
        }
    }

    /**
     * 打开反馈页面
     */

    private void showFeedbackFullScreenDialog() {
        ComplaintHelper.openComplaintPage(fragmentActivity, ComplaintHelper.TYPE_COMPLAINT_ADD,
                new ResponseCallback<ComplaintHelper.ComplaintInfo>() {
                    @Override
                    public void onResult(Result<ComplaintHelper.ComplaintInfo> result) {
                        // openComplaintPage forwards only successful results, so data is present
                        // here; the page opens in NavToolbarFragment with sdk_version appended to
                        // its URL.
                        ComplaintHelper.ComplaintInfo data = result.getData();
                        HtmlFragment.newBuilder()
                                .setFragmentClass(NavToolbarFragment.class)
                                .setTitle(data.title)
                                .setEntryUrl(UrlBuilder.appendQuery(data.url,
                                        "sdk_version=" + SdkCore.getVersion()))
                                .show(fragmentActivity, OperateActivity.class);
                    }
                });
    }


    /**
     * Hides the keyboard for the input's window and moves the caret back to the start; the
     * fragment calls it from the send button and from touches on the web view once the keyboard
     * has been seen.
     */
    void hideSoftInputFromWindow() {
        if (edtQuestion == null) {
            return;
        }
        InputMethodManager inputManager = (InputMethodManager) edtQuestion.getContext().
                getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputManager != null) {
            inputManager.hideSoftInputFromWindow(edtQuestion.getWindowToken(), 0);
        }
        edtQuestion.setSelection(0);
    }

    /*
     * All following methods are called via web view.
     */

    @JavascriptInterface
    public void startPage(String data) {
        message = new Message();
        message.what = 3;
        message.obj = data;
        handler.sendMessage(message);
    }

    @JavascriptInterface
    public void backToGame() {
        message = new Message();
        message.what = 2;
        handler.sendMessage(message);
    }

    @JavascriptInterface
    public void startFeedback() {
        message = new Message();
        message.what = 1;
        handler.sendMessage(message);
    }

    @JavascriptInterface
    public void inputQuestion() {
        message = new Message();
        message.what = 0;
        handler.sendMessage(message);
    }

    /**
     * This method and the ones after it that return values or report run directly on the WebView's
     * bridge thread, not through the handler.
     */
    @JavascriptInterface
    public void forwardEvent(int code, String data) {
        ClickEventReporter.dispatchEvent(code, data);
    }

    @JavascriptInterface
    public String device() {
        return SdkCore.getInstance().getDeviceInfo();
    }

    @JavascriptInterface
    public String lookupUrl(String url) {
        return NetworkBootstrap.getSettings().resolveUrl(url);
    }

    @JavascriptInterface
    public void reportDomain(String domain, int port) {
        NetworkBootstrap.getSettings().reportOk(domain, port);
    }

    @JavascriptInterface
    public void makePhone(String phone) {
        // The string from the page becomes the tel: number as given.
        message = new Message();
        message.what = 4;
        message.obj = phone;
        handler.sendMessage(message);
    }
}
