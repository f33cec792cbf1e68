// Stand-in for China Telecom's one-key login SDK: click listener for views of the auth page.
package cn.com.chinatelecom.account.sdk.inter;

import android.view.View;

public interface OnViewClickListener {
    void onClick(View view, UiHandler handler);
}
