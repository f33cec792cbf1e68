/*
 * Decides when to offer the user a comment prompt, and asks the comment-check endpoint before each
 * decision; a successful check stops the flow. showCommentIfNeeded fetches config type "2",
 * applies two limits stored in preferences, and arms an AppStateMonitor that shows CommentDialog
 * once actual time spent reaches config.cycle. showCommentDialog fetches type "1" and shows the
 * dialog at once, cancelling any armed timer. The timer, its task and the pending config are
 * instance state; releaseTimer clears them and stops observing the account, and an account change
 * reaching update does the same. promptShown keeps the automatic prompt from being armed after the
 * manual dialog until promptPending resets it.
 */
package cn.m4399.operate.main.comment;

import android.app.Activity;
import android.text.TextUtils;

import cn.m4399.operate.AppNavigator;
import cn.m4399.operate.PreferenceHelper;
import cn.m4399.operate.ResourceIds;
import cn.m4399.operate.ResponseCallback;
import cn.m4399.operate.result.Result;
import cn.m4399.operate.ui.base.ProgressDialog;
import cn.m4399.operate.provider.AppStateMonitor;
import cn.m4399.operate.provider.SdkCore;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.network.ApiRequest;
import cn.m4399.operate.support.network.NetworkResponse;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

public class CommentPrompt implements Observer {
    private static final String commentUrl = "https://m.api.example/openapiv2/comment.html";
    private static final String commentCheckUrl = "https://m.api.example/openapiv2/comment-check.html";

    /**
     * Set when a prompt is armed or qualifies, and cleared when the timer fires; promptPending
     * re-arms from it.
     */
    private CommentConfig pendingInfo;
    private AppStateMonitor timer;
    private AppStateMonitor.AbsoluteConditionTask timerTask;
    /**
     * Set true only when the dialog is opened by hand, and set false only in promptPending.
     */
    private boolean promptShown;
    private ResponseCallback<Void> commentCallback;

    /**
     * Puts state and type into the map from getSavedPair, then posts it; the typed result goes to
     * the caller unchanged. Type "1" is used for the manual dialog and "2" for the automatic
     * prompt.
     */
    private void fetchComment(String from, ResponseCallback<CommentConfig> or) {
        Map<String, String> info = SdkCore.getInstance().getSavedPair();
        info.put("state", SdkCore.getInstance().getUser().state);
        info.put("type", from);

        ApiRequest.post()
                .setUrl(commentUrl)
                .addBodyParams(info)
                .executeAsyncTyped(CommentConfig.class, new ResponseCallback<CommentConfig>() {
                    @Override
                    public void onResult(Result<CommentConfig> r) {
                        or.onResult(r);
                    }
                });
    }

    /**
     * Determine whether the popup threshold is reached.
     */
    private boolean isPromptLimitReached(CommentConfig info) {
        // The stored value must hold at least two comma-separated fields, a date and a count. A
        // first field equal to today blocks for the rest of the day. Otherwise a count such as 3
        // against a totalTimes of 3 blocks on any day. An empty value never blocks.
        String timesJson = PreferenceHelper.readString("key_comment_not_prompt_times", "");
        boolean isLimitReached = false;

        if (!TextUtils.isEmpty(timesJson)) {
            String[] arr = timesJson.split(",");

            String todayStr = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
            if (arr[0].equals(todayStr)) {
                // Already hid the prompt today, so don't prompt again today.
                isLimitReached = true;
            } else if (Integer.parseInt(arr[1]) >= info.totalTimes) {
                // The prompt has been hidden too many times.
                isLimitReached = true;
            }
        }
        return isLimitReached;
    }

    /**
     * Determine whether the experience threshold is reached.
     */
    private boolean isExperienceLimitReached(CommentConfig config) {
        if (null == config) {
            return false;
        }
        // Same format, but the count only matters when the date is today: today's count of 2
        // against config.times 2 blocks, while any other date never blocks.
        String timesJson = PreferenceHelper.readString("key_comment_experience_again_times", "");
        boolean isLimitReached = false;

        if (!TextUtils.isEmpty(timesJson)) {
            String[] arr = timesJson.split(",");

            String todayStr = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
            if (arr[0].equals(todayStr)) {
                if (Integer.parseInt(arr[1]) >= config.times) {
                    // Reached today's limit, don't show the prompt.
                    isLimitReached = true;
                }
            }
        }
        return isLimitReached;
    }

    public void showCommentIfNeeded() {
        // Check the switch of comment.
        if (!SdkCore.getInstance().getLaunchInfo().operate.commentSwitch) {
            return;
        }
        // Type "2" is only fetched when the check does not succeed.
        queryCommentState(new ResponseCallback<Void>() {
            @Override
            public void onResult(Result<Void> r) {
                if (r.isSuccess()) {
                    return;
                }
                fetchComment("2", new ResponseCallback<CommentConfig>() {
                    @Override
                    public void onResult(Result<CommentConfig> r) {
                        // The user is checked again after the async fetch, since the account may
                        // have changed in the meantime.
                        if (!SdkCore.getInstance().getUser().isValid()) {
                            return;
                        }

                        if (!r.isSuccess()) {
                            return;
                        }
                        CommentConfig config = r.getData();

                        if (isPromptLimitReached(config)) {
                            return;
                        }

                        if (isExperienceLimitReached(config)) {
                            return;
                        }

                        // Stored even while promptShown is true, so promptPending can arm it
                        // later.
                        pendingInfo = config;

                        // The prompt is showing, don't show again.
                        if (!promptShown) {
                            showCommentPrompt(config);
                        }
                    }
                });

            }
        });
    }

    public void showCommentDialog(final Activity activity) {
        // Every path below dismisses this: the check's success branch, and the fetch's reply
        // otherwise.
        final ProgressDialog loading = ProgressDialog.show3(activity, ResourceIds.idOf("m4399_ope_loading"));

        queryCommentState(new ResponseCallback<Void>() {
            @Override
            public void onResult(Result<Void> r) {
                if (r.isSuccess()) {
                    loading.dismiss();
                    AppNavigator.showToastText(r.getMessage());
                    return;
                }
                fetchComment("1", new ResponseCallback<CommentConfig>() {
                    @Override
                    public void onResult(Result<CommentConfig> r) {
                        loading.dismiss();
                        if (!SdkCore.getInstance().getUser().isValid()) {
                            return;
                        }

                        if (r.isSuccess()) {
                            // Cancels any armed automatic prompt before the manual dialog is
                            // shown.
                            releaseTimer();
                            promptShown = true;
                            new CommentDialog(activity, r.getData()).show();
                        } else {
                            AppNavigator.showToastText(r.getMessage());
                        }
                    }
                });
            }
        });
    }

    /**
     * Show comment prompt once the time spent reaches the configured threshold.
     *
     * @param config the prompt settings
     */
    void showCommentPrompt(final CommentConfig config) {
        // Drops any earlier timer so only one runs; it also removes the observer, which is why it
        // is added again just after.
        releaseTimer();

        // Observe the account.
        SdkCore.getInstance().addAccountObserver(this);

        pendingInfo = config;
        // Start the timer, prompt once the actual time spent reaches the threshold.
        timer = new AppStateMonitor(1L);
        // The task's threshold comes from config.cycle, and onTick compares it with the actual
        // time spent.
        timerTask = new AppStateMonitor.AbsoluteConditionTask(config.cycle) {
            @Override
            public void onTick(boolean inApp, long passedSecond, long actualSpent, long totalSpent) {
                if (!SdkCore.getInstance().getUser().isValid()) {
                    releaseTimer();
                    return;
                }
                if (actualSpent >= threshold) {
                    // Released before the async check, so one arming shows the dialog at most
                    // once. pendingInfo is cleared right away, without waiting for the check.
                    releaseTimer();

                    queryCommentState(new ResponseCallback<Void>() {
                        @Override
                        public void onResult(Result<Void> r) {
                            if (!r.isSuccess()) {
                                // The dialog uses SdkCore's current activity, since no activity is
                                // passed into this path.
                                new CommentDialog(SdkCore.getInstance().getActivity(), config).show();
                            }
                        }
                    });
                    pendingInfo = null;
                }
            }
        };
        timer.addTickListener(timerTask);
        timer.startImmediately();
    }

    /**
     * Builds a Result from the JSON code, result and message. A network failure becomes
     * Result.FAILED, so callers go on as if the check had not succeeded.
     */
    void queryCommentState(ResponseCallback<Void> or) {
        Map<String, String> info = SdkCore.getInstance().getSavedPair();
        info.put("state", SdkCore.getInstance().getUser().state);

        ApiRequest.post()
                .setUrl(commentCheckUrl)
                .addBodyParams(info)
                .executeAsync(new ResponseCallback<NetworkResponse>() {
                    @Override
                    public void onResult(Result<NetworkResponse> r) {
                        if (r.isSuccess()) {
                            JSONObject json = r.getData().getJson();
                            int code = json.optInt("code");

                            boolean result = json.optBoolean("result");
                            String message = json.optString("message");
                            Result<Void> rt = new Result<>(code, result, message);
                            or.onResult(rt);
                        } else {
                            or.onResult(Result.FAILED);
                        }
                    }
                });
    }

    /**
     * Registered as an account observer in showCommentPrompt; only a UserModel argument releases
     * the timer.
     */
    @Override
    public void update(Observable o, Object arg) {
        if (arg instanceof UserModel) {
            // Account message changed, release the timer.
            releaseTimer();
        }
    }

    /**
     * Works when nothing is armed: the observer is still removed, and the null check skips the
     * timer steps.
     */
    void releaseTimer() {
        SdkCore.getInstance().removeAccountObserver(this);
        // Comment timer and its interval task.
        if (null != timer && null != timerTask) {
            timer.stopTicking();
            timer.removeTickListener(timerTask);
            timer = null;
            timerTask = null;
        }
    }

    /**
     * Keeps the callback for the outcome of a comment made in the game center, which reports it to
     * the server: the comment check that follows answers success once the comment is there.
     */
    public void setCommentCallback(ResponseCallback<Void> callback) {
        // The callback is taken and the field cleared before it is invoked, so each stored
        // callback is answered once. If a second call comes before the first check returns, the
        // first reply goes to the newer callback, and the second reply finds null.
        commentCallback = callback;
        queryCommentState(new ResponseCallback<Void>() {
            @Override
            public void onResult(Result<Void> r) {
                ResponseCallback<Void> callback = commentCallback;
                commentCallback = null;
                if (callback != null) {
                    callback.onResult(r.isSuccess() ? Result.SUCCESS : Result.FAILED);
                }
            }
        });
    }

    /**
     * A null pendingInfo passes the limit check as not reached, then skips the re-arm below.
     * promptShown is reset right away, before the async check answers.
     */
    void promptPending() {
        if (isExperienceLimitReached(pendingInfo)) {
            return;
        }

        if (null != pendingInfo) {
            queryCommentState(new ResponseCallback<Void>() {
                @Override
                public void onResult(Result<Void> r) {
                    if (!r.isSuccess()) {
                        // Reads pendingInfo when the reply arrives, so a value set or cleared
                        // meanwhile is the one used.
                        showCommentPrompt(pendingInfo);
                    }
                }
            });
        }
        promptShown = false;
    }
}
