/*
 * Gates a caller behind a one-time network check and a cooldown between passes. The first
 * requestCheck sends a GET to CHECK_URL. Once that succeeds, checked stays true and later calls go
 * straight to checkOrWait. checkOrWait refuses callers while a countdown runs; otherwise it lets
 * one through and starts a new countdown. All state is static and shared by every caller.
 */
package cn.m4399.operate;

import android.os.CountDownTimer;

import cn.m4399.operate.result.Result;
import cn.m4399.operate.support.network.ApiRequest;
import cn.m4399.operate.support.network.NetworkResponse;

public class OpenApiChecker {
    private static boolean requesting;
    private static boolean checked;
    private static int failCount;
    private static int countdownSeconds;
    private static CountDownTimer countdownTimer;
    private static final String CHECK_URL = "https://m.openapi.example/openapiv2/check.html";

    private static void startCountdown() {
        // The cooldown grows by 5 s for each finished countdown: 15 s, then 20, then 25, and at
        // most 30 once failCount reaches 3.
        countdownSeconds = 15 + failCount * 5;
        countdownTimer = new CountDownTimer(countdownSeconds * 1000, 1000) {
            @Override
            public void onTick(long l) {
                --countdownSeconds;
            }

            @Override
            public void onFinish() {
                if (failCount < 3) {
                    ++failCount;
                }

                // onTick may not bring the count to zero exactly, so finishing forces 0 and drops
                // the timer to reopen the gate.
                countdownSeconds = 0;
                countdownTimer.cancel();
                countdownTimer = null;
            }
        };

        countdownTimer.start();
    }

    private static void checkOrWait(ResponseCallback<Void> callback) {
        checked = true;
        // Either value being set means a countdown is running, so the caller is refused with
        // FAILED.
        if (countdownSeconds > 0 || countdownTimer != null) {
            callback.onResult(Result.FAILED);
            AppNavigator.showToast(ResourceHelper2.getString("m4399_ope_main_retry_request_frequent"));
            return;
        }

        if (failCount > 0) {
            AppNavigator.showToast(ResourceHelper2.getString("m4399_ope_request_error"));
        }
        startCountdown();
        callback.onResult(Result.SUCCESS);
    }

    public static void requestCheck(ResponseCallback<Void> callback) {
        if (checked) {
            checkOrWait(callback);
            return;
        }

        // Calls that arrive while the check is in flight are dropped and never get a callback.
        if (requesting) {
            return;
        }
        requesting = true;
        ApiRequest.get()
                .setUrl(CHECK_URL)
                .executeAsync(new ResponseCallback<NetworkResponse>() {
                    @Override
                    public void onResult(Result<NetworkResponse> result) {
                        requesting = false;
                        if (result.isSuccess()) {
                            checked = true;
                            checkOrWait(callback);
                        } else {
                            // A failed check still answers SUCCESS and leaves checked false, so
                            // the next call repeats the network check.
                            checked = false;
                            callback.onResult(Result.SUCCESS);
                            AppNavigator.showToast(ResourceHelper2.getString("m4399_ope_network_error"));
                        }
                    }
                });
    }

    /**
     * Forces the next request to check the network again; failCount and any running countdown are
     * kept.
     */
    public static void reset() {
        checked = false;
    }
}
