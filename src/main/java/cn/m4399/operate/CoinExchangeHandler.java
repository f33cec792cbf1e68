package cn.m4399.operate;

import androidx.fragment.app.FragmentActivity;

import org.json.JSONObject;

import cn.m4399.operate.result.Result;

/**
 * Pays with the user's coin balance: the server takes the coins with the order, so only the
 * order's status is asked for.
 */
class CoinExchangeHandler extends OrderPayAction {

    @Override
    protected void payWithOrder(FragmentActivity activity, JSONObject payInfo, final ResponseCallback<PayStatus> page) {
        submitOrder(new ResponseCallback<Void>() {
            @Override
            public void onResult(Result<Void> result) {
                page.onResult(wrapResult(result));
            }
        });
    }
}
