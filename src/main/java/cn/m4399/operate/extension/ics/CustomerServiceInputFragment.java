/*
 * Hosts the customer-service web page together with a native question input bar below it.
 * initViews locks the screen to portrait, exposes a CustomerServiceJs bridge to the page as
 * android and tags the user agent with the user state and game key. It then calls setupViews,
 * which wires the input, the send button and keyboard tracking. Typed text reaches the page
 * through javascript calls, and a global layout listener on the window decor view scrolls the
 * input panel above the soft keyboard. onDestroy restores the SDK orientation and detaches that
 * listener.
 */
package cn.m4399.operate.extension.ics;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.EditText;
import android.widget.TextView;

import cn.m4399.operate.AppCheck;
import cn.m4399.operate.OperateSdk4;
import cn.m4399.operate.ResourceIds;
import cn.m4399.operate.SimpleTextWatcher;
import cn.m4399.operate.component.ReceiverFragment;
import cn.m4399.operate.provider.SdkCore;

import org.json.JSONObject;

public class CustomerServiceInputFragment extends ReceiverFragment implements View.OnTouchListener {

    private EditText edtQuestion;
    private CustomerServiceJs jsBridge;
    /**
     * Set once the keyboard is seen covering the layout; nothing in this class sets it back to
     * false, so every later touch on the web view asks to hide the keyboard.
     */
    private boolean keyboardShown;
    // 页面根部视图，由此视图处理布局适配
    private View decorView;
    /**
     * Kept so that onDestroy can remove this same listener instance from the decor view's tree
     * observer.
     */
    private OnGlobalLayoutListener layoutListener;

    /*********************************
     * 键盘适配
     **********************************/

    private OnGlobalLayoutListener createLayoutListener(final View parent, final View content) {
        layoutListener = new OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // 监听器解绑后不再处理
                if (decorView == null) {
                    return;
                }

                Rect frame = new Rect();
                // The visible frame excludes the area the keyboard covers, and the covered height
                // is the parent's height minus that frame's height. For example, a 1920 px parent
                // with a 1200 px frame gives 720, so the content scrolls up 720 px, while a value
                // of 0 scrolls it back to its origin.
                decorView.getWindowVisibleDisplayFrame(frame);
                // 键盘遮挡的高度
                int softInputHeight = parent.getMeasuredHeight() - frame.height();
                // 键盘覆盖在底部边缘，移动输入面板在完全可视的位置，以便输入
                content.scrollTo(0, softInputHeight);
                if (softInputHeight > 0) {
                    keyboardShown = true;
                }
                // Runs after the current layout pass, on every layout change of the window and not
                // only when the keyboard appears.
                content.post(new Runnable() {
                    @Override
                    public void run() {
                        // 让消息列表滚动到底部
                        webView.loadUrl("javascript:window.editorScrollToBottom(0);");
                    }
                });
            }
        };

        return layoutListener;
    }

    /*********************************
     * 视图的数据展示与交互
     **********************************/

    private void setupViews() {
        final TextView sendButton =
                (TextView) rootView.findViewById(ResourceIds.id("m4399_ope_id_tv_send"));
        edtQuestion.setMovementMethod(ScrollingMovementMethod.getInstance());
        edtQuestion.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Sending needs non-blank text; input made only of whitespace leaves the button
                // disabled.
                sendButton.setEnabled(!TextUtils.isEmpty(edtQuestion.getText().toString().trim()));
                // 通知页面输入框状态变化，详见 WebKit 中的 editorInputStatus 实现
                webView.loadUrl("javascript:window.editorInputStatus();");
            }
        });

        // The keyboard listener is attached only while the host activity is alive; otherwise
        // decorView stays null and onDestroy skips the removal.
        if (AppCheck.isActivityAlive(getActivity())) {
            decorView = getActivity().getWindow().getDecorView();
            decorView.getViewTreeObserver()
                    .addOnGlobalLayoutListener(createLayoutListener(
                            rootView.findViewById(
                                    ResourceIds.id("m4399_ope_id_ll_parent")),
                            rootView.findViewById(
                                    ResourceIds.id("m4399_ope_id_ll_content"))
                    ));
        }

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 转义输入内容，避免破坏脚本
                webView
                        .loadUrl("javascript:window.editorRenderData("
                                + JSONObject.quote(edtQuestion.getText().toString()) + ");");
                // Clearing the text fires afterTextChanged again, which disables the send button
                // and tells the page the input is now empty.
                edtQuestion.setText("");
                jsBridge.hideSoftInputFromWindow();
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return ResourceIds.layout("m4399_ope_customer_service_fragment");
    }

    @Override
    public void onResult2(String flag, String childFlag) {
        super.onResult2(flag, childFlag);
        // After the base handling the input bar is hidden; tapping the error view shows the web
        // view and the input bar again and reloads the entry page.
        findView(ResourceIds.id("m4399_ope_ll_question")).setVisibility(View.GONE);
        final View errorView =
                findView(ResourceIds.id("m4399_webview_error_view_container"));
        errorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.setVisibility(View.VISIBLE);
                errorView.setVisibility(View.GONE);
                findView(ResourceIds.id("m4399_ope_ll_question"))
                        .setVisibility(View.VISIBLE);
                webView.loadUrl(entryUrl);
            }
        });
    }

    @Override
    public void onDestroy() {
        // 恢复 SDK 配置的屏幕方向
        setOrientation(OperateSdk4.getInstance().getAccountCallback().getOrientation());
        // Below API 16 the listener is removed with removeGlobalOnLayoutListener, because
        // removeOnGlobalLayoutListener does not exist there.
        if (decorView != null && layoutListener != null) {
            // 去掉输入框软键盘监听
            int sdkVersion = Build.VERSION.SDK_INT;
            ViewTreeObserver treeObserver = this.decorView.getViewTreeObserver();
            if (sdkVersion < Build.VERSION_CODES.JELLY_BEAN) {
                treeObserver.removeGlobalOnLayoutListener(this.layoutListener);
            } else {
                treeObserver.removeOnGlobalLayoutListener(this.layoutListener);
            }

            // With decorView cleared, any layout callback still delivered returns early in
            // onGlobalLayout.
            decorView = null;
        }

        super.onDestroy();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent motionEvent) {
        if (keyboardShown) {
            jsBridge.hideSoftInputFromWindow();
        }
        // Returning false leaves the touch to the web view, so the page still scrolls and receives
        // taps.
        return false;
    }


    /*********************************
     * 页面生命周期
     **********************************/

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void initViews() {
        super.initViews();
        // Portrait is forced here and undone in onDestroy with the orientation that the account
        // callback reports.
        setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        edtQuestion = (EditText) rootView.findViewById(ResourceIds.id("m4399_ope_id_edt_question"));
        // jsBridge must exist before setupViews runs, because the send listener and onTouch both
        // call it.
        jsBridge = new CustomerServiceJs(getActivity(), edtQuestion);
        webView.addJsInterface(jsBridge, "android");
        webView.appendUserAgent("State/" + SdkCore.getInstance().getUser().state +
                " GameKey/" + OperateSdk4.getInstance().getAccountCallback().getGameKey());

        webView.setOnTouchListener(this);
        setupViews();
    }
}
