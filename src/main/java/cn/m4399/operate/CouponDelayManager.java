package cn.m4399.operate;

import android.os.SystemClock;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import cn.m4399.operate.provider.SdkCore;
import cn.m4399.operate.support.network.ApiRequest;
import cn.m4399.operate.support.network.NetworkResponse;

/**
 * The delayed coupons of one login session: the delays (seconds, keyed "uid-coupon") that the
 * coupon pages sync, counted down from the last resume, and the server's grant check.
 */
public class CouponDelayManager {
    private final Map<String, Integer> delays = new ConcurrentHashMap<>();
    private UUID sessionId = UUID.randomUUID();
    private long resumedAt = SystemClock.elapsedRealtime();

    public Map<String, Integer> getDelays() {
        return delays;
    }

    public UUID getSessionId() {
        return sessionId;
    }

    public void resume() {
        resumedAt = SystemClock.elapsedRealtime();
    }

    /**
     * The shortest delay synced for the current user, less the seconds since resume, at least 0.
     */
    public int getDelaySeconds() {
        String prefix = SdkCore.getInstance().getUser().uid + "-";
        int left = Integer.MAX_VALUE;
        for (Map.Entry<String, Integer> entry : delays.entrySet()) {
            if (entry.getKey().startsWith(prefix)) {
                left = Math.min(left, entry.getValue());
            }
        }
        int elapsed = (int) ((SystemClock.elapsedRealtime() - resumedAt) / 1000);
        return left == Integer.MAX_VALUE ? 0 : Math.max(0, left - elapsed);
    }

    /**
     * Asks whether this session's delayed coupon is granted; code 200 in the body means it is.
     */
    public void request(ResponseCallback<NetworkResponse> callback) {
        Map<String, String> body = SdkCore.getInstance().getSavedPair();
        body.put("state", SdkCore.getInstance().getUser().state);
        body.put("session_id", sessionId.toString());
        ApiRequest.post().setUrl("https://m.api.example/openapiv2/coupon-delay.html")
                .addBodyParams(body)
                .executeAsync(callback);
    }

    public void logout() {
        delays.clear();
        sessionId = UUID.randomUUID();
    }
}
