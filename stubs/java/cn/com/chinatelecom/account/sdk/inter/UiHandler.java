// Stand-in for China Telecom's one-key login SDK: lets a click listener look up views and go on with login.
package cn.com.chinatelecom.account.sdk.inter;

import android.view.View;

public interface UiHandler {
    View findViewById(int id);

    void continueExecution();
}
