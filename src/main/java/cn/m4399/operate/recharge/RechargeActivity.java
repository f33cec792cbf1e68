/*
 * Hosts the recharge screen: onCreate applies the account callback's orientation and resets the
 * shared pay result code to -1, and onDestroy cancels the recharge through RechargeManager.
 */
package cn.m4399.operate.recharge;

import android.os.Bundle;

import androidx.annotation.Nullable;

import cn.m4399.operate.OperateSdk4;
import cn.m4399.operate.RechargeManager;
import cn.m4399.operate.ui.base.AbsActivity;

public class RechargeActivity extends AbsActivity {
    private boolean released;

    /**
     * Guarded by released, so a second call on the same activity does nothing.
     */
    private void releasePayment() {
        if (!released) {
            RechargeManager.getInstance().cancelRecharge();
            released = true;
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        if (OperateSdk4.getInstance().getAccountCallback() != null) {
            setRequestedOrientation(OperateSdk4.getInstance().getAccountCallback().getOrientation());
        }
        super.onCreate(savedInstanceState);
        RechargeManager.getInstance().getPayResult().setCode(-1);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releasePayment();
    }
}
