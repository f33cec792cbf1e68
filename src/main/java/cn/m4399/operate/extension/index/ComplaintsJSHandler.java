/*
 * Forwards the web page's onCommitSuccess script call to the listener given through setListener,
 * which must be set before the page makes that call.
 */
package cn.m4399.operate.extension.index;

import android.annotation.SuppressLint;
import android.webkit.JavascriptInterface;

import androidx.annotation.Keep;

@Keep
public class ComplaintsJSHandler  {
    private CommitListener mListener;

    @JavascriptInterface
    @SuppressLint("DefaultLocale")
    public void onCommitSuccess() {
        mListener.onCommit();
    }

    public void setListener(CommitListener listener) {
        mListener = listener;
    }

    public interface CommitListener {
        void onCommit();
    }
}
