/*
 * Hooks session reporting and account checks into the app state monitor, once per process. start
 * registers three things: a listener that reports each app state change as an action, and a tick
 * task that sends heartbeat actions while the app is in the foreground. The third, only when the
 * protect config enables it, is a tick task that periodically checks the account for abnormal
 * status. Replies to reported actions go to AccountFacade.onLoginResult, and an abnormal-check
 * reply with code 105 shows a kickoff dialog.
 */
package cn.m4399.operate;

import cn.m4399.operate.account.AccountFacade;
import cn.m4399.operate.result.Result;
import cn.m4399.operate.provider.AppStateMonitor;
import cn.m4399.operate.provider.AppStateMonitor.AppState;
import cn.m4399.operate.provider.AppStateMonitor.AppStateListener;
import cn.m4399.operate.provider.AppStateMonitor.ConditionTask;
import cn.m4399.operate.provider.ConfigModel;
import cn.m4399.operate.provider.SdkCore;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.network.ApiRequest;

import java.util.HashMap;

import org.json.JSONObject;

class SessionMonitor {
    private final static String HEARTBEAT_ACTION = "APP_HEARTBEAT";
    /**
     * Static and never reset, so a second SessionMonitor instance also skips registration.
     */
    private static boolean started;

    private ConditionTask createHeartbeatListener(final int threshold) {
        return new ConditionTask(threshold) {
            private long lastBeat;

            @Override
            public void onTick(boolean isForeground
                    , long inBackgroundMillis
                    , long backgroundMillis
                    , long diffSecs) {
                if (!isForeground) {
                    return;
                }

                // Only foreground seconds accumulate, because background ticks return before this
                // addition.
                elapsedSecs += diffSecs;
                if (elapsedSecs >= threshold) {
                    // Subtracting instead of zeroing carries surplus seconds over; with a
                    // threshold of 60, reaching 65 seconds leaves 5 toward the next beat.
                    elapsedSecs -= threshold;
                    long curMillis = System.currentTimeMillis();
                    // Wall-clock guard with one second of slack: with a threshold of 60, a beat is
                    // sent only if at least 59000 ms passed since the last one; otherwise the
                    // counter is cleared and nothing is sent.
                    if (curMillis - lastBeat >= (threshold - 1) * 1000) {
                        sendAction(HEARTBEAT_ACTION);

                        // Update last beat.
                        lastBeat = curMillis;
                        Logger.error("******> My heart beating...");
                    } else {
                        elapsedSecs = 0;
                        Logger.verbose("======> Illegal condition: %s - %s < %s(secs)"
                                , curMillis, lastBeat, threshold);
                    }
                }
            }
        };
    }

    private SdkCore provider() {
        return SdkCore.getInstance();
    }

    private AppStateListener createActionListener() {
        return new AppStateListener() {

            @Override
            public void onAppStateChanged(AppState curState) {
                // The state's enum name is used as the action string.
                sendAction(curState.name());
            }
        };
    }

    private ConditionTask createAbnormalCheckListener(int everyTime) {
        return new ConditionTask(everyTime) {
            private static final String ABNORMAL_CHECK_URL = "https://api.sdk.example/openapiv2/oauth-abnormalCheck.html";
            private static final int CODE_ABNORMAL = 105;

            @Override
            public void onTick(boolean isForeground
                    , long inBackgroundMillis
                    , long backgroundMillis
                    , long diffSecs) {
                // Unlike the heartbeat, this task also counts ticks spent in the background.
                elapsedSecs += diffSecs;
                if (elapsedSecs >= threshold) {
                    elapsedSecs -= threshold;
                    UserModel user = provider().getUser();
                    // The check runs only for a valid user, but the elapsed time is consumed
                    // either way.
                    if (user.isValid()) {
                        checkAbnormal(user.state);
                    }
                }
            }

            private void checkAbnormal(String state) {
                // Posts the saved pair plus the user state and the stored login type, which has a
                // fixed default when none is saved.
                ApiRequest.post()
                        .setUrl(ABNORMAL_CHECK_URL)
                        .addBodyParams(provider().getSavedPair()
                                .with("state", state)
                                .with("source", PreferenceHelper.readString(
                                        "key_login_type",
                                        "4399"
                                )))
                        .executeAsyncTyped(JsonResult.class, new ResponseCallback<JsonResult>() {
                            @Override
                            public void onResult(Result<JsonResult> result) {
                                // Only code 105 acts; the dialog uses the reply's content, a
                                // button label defaulting to the confirm string, and a time
                                // defaulting to 30.
                                if (result.getCode() == CODE_ABNORMAL) {
                                    JSONObject data = result.getData().getData();
                                    if (data != null) {
                                        String label = ResourceHelper.getString(ResourceHelper.getResId("m4399_action_confirm"));
                                        KickoffDialog.show6(data.optString("content")
                                                , data.optString("btn_ok", label)
                                                , data.optInt("time", 30));
                                    }
                                }
                            }
                        });
            }
        };
    }

    private static void sendAction(String action) {
        HashMap<String, String> params = SdkCore.getInstance().getSavedPair();
        // Adds the action and the current user state to the saved pair before posting to the
        // configured collect URL.
        params.put("action", action);
        params.put("state", SdkCore.getInstance().getUser().state);
        ApiRequest.post()
                .setUrl(SdkCore.getInstance().getLaunchInfo().statistics.collectUrl)
                .addBodyParams(params)
                .executeAsyncTyped(JsonResult.class, new ResponseCallback<JsonResult>() {
                    @Override
                    public void onResult(Result<JsonResult> result) {
                        // Replies without a data object are ignored; others pass their code, msg
                        // and buttons to AccountFacade.onLoginResult with the current activity.
                        if (result.getData() == null || result.getData().getData() == null) {
                            return;
                        }

                        AccountFacade.onLoginResult(SdkCore.getInstance().getActivity()
                                , result.getCode()
                                , result.getData().getData().optString("msg")
                                , result.getData().getData().optJSONArray("buttons"));
                    }
                });
    }

    void start() {
        // SdkCore's launch info and session must be ready, since both are read here;
        // startImmediately runs after every listener has been registered.
        if (!started) {
            started = true;

            ConfigModel config = provider().getLaunchInfo();
            AppStateMonitor stateMgr = provider().getSession();
            stateMgr.addStateListener(createActionListener());
            stateMgr.addTickListener(createHeartbeatListener(config.statistics.heartbeatTime));
            ConfigModel.ProtectConfig protect = config.protect;
            if (protect.kickCheckEnabled) {
                stateMgr.addTickListener(createAbnormalCheckListener(protect.everyTime));
            }
            stateMgr.startImmediately();
        }
    }
}
