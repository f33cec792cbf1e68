/*
 * A web view for the user-center screens that keeps AlWebView's behavior, except that its reset()
 * does nothing.
 */
package cn.m4399.operate.extension.index;

import android.content.Context;
import android.util.AttributeSet;

import cn.m4399.operate.support.component.webview.AlWebView;

public class UCWebView extends AlWebView {

    public UCWebView(Context context) {
        super(context);
    }

    public UCWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Intentionally does nothing.
    @Override
    public void reset() {
    }
}
