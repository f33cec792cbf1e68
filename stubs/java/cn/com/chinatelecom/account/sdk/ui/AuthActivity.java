// Stand-in for China Telecom's one-key login SDK: its auth page, which the project watches for by class name.
package cn.com.chinatelecom.account.sdk.ui;

import android.app.Activity;
import android.os.Bundle;

import cn.com.chinatelecom.account.sdk.CtAuth;

public class AuthActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CtAuth.getInstance().attach(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        CtAuth.getInstance().onBack();
    }
}
