/*
 * Builds an Intent that opens a page in an external app package and launches it, falling back to
 * in-app pages when that intent cannot be resolved. Callers configure one instance with chained
 * with* calls: most replace the single intent field with one made by a private build* helper, and
 * many also set pageSource, the text handed to GameCenterLauncher on fallback, so the last call of
 * each kind wins. The helpers read user credentials and launch info from SdkCore when the with*
 * call runs. launchOnUiThread and launchWithCallback then choose between startGameBoxActivity, a
 * GameCenterLauncher fallback, or a web page or dialog showing dialogContent.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.net.URLEncoder;
import java.util.Locale;

import cn.m4399.operate.component.SupportDialog;
import cn.m4399.operate.extension.index.LandscapeWebPage;
import cn.m4399.operate.provider.SdkCore;
import cn.m4399.operate.result.Result;
import cn.m4399.operate.ui.base.BaseDialog;

public class GameBoxLauncher {
    /**
     * Only these four actions are public; the four below are used solely by this class's builders.
     */
    public static final String ACTION_ROUTER = "com.m4399.gamecenter.action.ROUTER";
    public static final String ACTION_SHARE = "com.m4399.gamecenter.action.SHARE";
    public static final String ACTION_OAUTH = "com.m4399.gamecenter.action.OAUTH";
    public static final String ACTION_SWITCH_USER = "com.m4399.gamecenter.action.SWITCH_USER";

    private static final String ACTION_GAME_DETAILS =
            "com.m4399.gamecenter.action.GAME_DETAILS";
    private static final String ACTION_ZONE_TOPIC =
            "com.m4399.gamecenter.action.ZONE_TOPIC";
    private static final String ACTION_ZONE_PUBLISH =
            "com.m4399.gamecenter.action.ZONE_PUBLISH";
    private static final String ACTION_FORUMS_DETAILS =
            "com.m4399.gamecenter.action.FORUMS_DETAILS";

    /**
     * Tab indexes sent as the current-item extra by buildTabIntent.
     */
    private static final int TAB_HOME = 0;
    private static final int TAB_STRATEGY = 1;
    private static final int TAB_COMMUNITY = 3;
    private static final int TAB_GIFT = 4;

    /**
     * Taken per instance from GameCenterLauncher config; overwritten by several with* methods and
     * by launchGameBox, and used only on the fallback paths.
     */
    private String pageSource = GameCenterLauncher.getConfig().downMsgAsk;
    /**
     * The one pending target; each with* call that builds an intent replaces the previous one, and
     * null leads to the fallback paths.
     */
    private Intent intent;
    /**
     * Set only by withToolWebview; checked before htmlDialog in launchOnUiThread.
     */
    private boolean toolHtmlDialog;
    private boolean htmlDialog;
    /**
     * Empty unless withTraceBuilder or withGameDetail(rid) set it; added as an extra by
     * launchOnUiThread and passed to its GameCenterLauncher fallback.
     */
    private String externalTrace = "";
    /**
     * Title for the fallback web page or dialog; stays null when no with* call sets it.
     */
    private CharSequence dialogMessage;
    /**
     * Body for the fallback web page or dialog; when empty, launchOnUiThread goes to
     * GameCenterLauncher instead.
     */
    private String dialogContent;

    /**
     * No package is set, so this is an implicit intent that any app resolving ACTION_ROUTER can
     * take, unlike the builders that call setPackage.
     */
    private Intent buildGameDetailTabIntent(int tab, int id) {
        Intent intent = new Intent(ACTION_ROUTER);
        intent.putExtra("routerUrl", "gamedetail/activity");
        intent.putExtra("game_id", id);
        intent.putExtra("com.m4399.gamecenter.tab.current.item", tab);
        return intent;
    }

    /**
     * Token, uid and client id are read from SdkCore when the with* method runs, not when the
     * intent is launched.
     */
    private Intent buildCreatorCenterIntent() {
        Intent intent = new Intent(ACTION_ROUTER);
        intent.setPackage("com.m4399.gamecenter");
        intent.putExtra("routerUrl", "creator/center");
        intent.putExtra("intent.from", "game_sdk");
        intent.putExtra("access_token", getProvider().getUser().accessToken);
        intent.putExtra("uid", getProvider().getUser().uid);
        intent.putExtra("client_id", getProvider().getLaunchInfo().basic.clientId);
        return intent;
    }

    /**
     * Carries the full credential set plus the caller's coupon id; device_id comes from
     * getStoredSecret.
     */
    private Intent buildCouponIntent(String couponId) {
        Intent intent = new Intent(ACTION_ROUTER);
        intent.setPackage("com.m4399.gamecenter");
        intent.putExtra("routerUrl", "coupon/center");
        intent.putExtra("client_id", getProvider().getLaunchInfo().basic.clientId);
        intent.putExtra("game_id", getProvider().getLaunchInfo().gameBox.boxId);
        intent.putExtra("uid", getProvider().getUser().uid);
        intent.putExtra("access_token", getProvider().getUser().accessToken);
        intent.putExtra("device_id", getProvider().getStoredSecret());
        intent.putExtra("coupon_id", couponId);
        return intent;
    }

    /**
     * Uses the FORUMS_DETAILS action rather than the router, with circle and forum ids from launch
     * info plus credentials.
     */
    private Intent buildGameForumIntent() {
        Intent intent = new Intent(ACTION_FORUMS_DETAILS);
        intent.setPackage("com.m4399.gamecenter");
        intent.putExtra("circle_id", getProvider().getLaunchInfo().gameBox.circleId);
        intent.putExtra("forums_id", getProvider().getLaunchInfo().gameBox.forumsId);
        intent.putExtra("uid", getProvider().getUser().uid);
        intent.putExtra("access_token", getProvider().getUser().accessToken);
        intent.putExtra("game_id", getProvider().getLaunchInfo().gameBox.boxId);
        intent.putExtra("device_id", getProvider().getStoredSecret());
        intent.putExtra("client_id", getProvider().getLaunchInfo().basic.clientId);
        return intent;
    }

    /**
     * Same extras as buildCreatorCenterIntent; only the router path differs.
     */
    private Intent buildVipIntent() {
        Intent intent = new Intent(ACTION_ROUTER);
        intent.setPackage("com.m4399.gamecenter");
        intent.putExtra("routerUrl", "box/vip");
        intent.putExtra("intent.from", "game_sdk");
        intent.putExtra("access_token", getProvider().getUser().accessToken);
        intent.putExtra("uid", getProvider().getUser().uid);
        intent.putExtra("client_id", getProvider().getLaunchInfo().basic.clientId);
        return intent;
    }

    private Intent buildPostPublishIntent() {
        Intent intent = new Intent(ACTION_ROUTER);
        intent.setPackage("com.m4399.gamecenter");
        intent.putExtra("routerUrl", "gamehub/post_publish");
        // An exception while reading the circle id is printed and skipped, so the intent is
        // returned without that extra; the forums id lookup below runs outside this try.
        try {
            intent.putExtra("intent.extra.gamehub.id",
                    getProvider().getLaunchInfo().gameBox.circleId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        intent.putExtra("intent.extra.game.forums.id",
                getProvider().getLaunchInfo().gameBox.forumsId);
        intent.putExtra("intent.extra.is.selected.qa", true);
        intent.putExtra("intent.extra.gamehub.publish.from", 3);
        return intent;
    }

    /**
     * Sets no package, so the action is resolved implicitly.
     */
    private Intent buildZoneTopicIntent() {
        Intent intent = new Intent(ACTION_ZONE_TOPIC);
        intent.putExtra("game_id", getProvider().getLaunchInfo().gameBox.boxId);
        return intent;
    }

    /**
     * sharePath is passed through as given in the image path extra.
     */
    private Intent buildZonePublishIntent(String sharePath) {
        Intent intent = new Intent(ACTION_ZONE_PUBLISH);
        intent.setPackage("com.m4399.gamecenter");
        intent.putExtra("uid", getProvider().getUser().uid);
        intent.putExtra("game_id", getProvider().getLaunchInfo().gameBox.boxId);
        intent.putExtra("client_id", getProvider().getLaunchInfo().basic.clientId);
        intent.putExtra("access_token", getProvider().getUser().accessToken);
        intent.putExtra("device_id", getProvider().getStoredSecret());
        intent.putExtra("share_img_path", sharePath);
        return intent;
    }

    @NonNull
    private Intent buildViewIntent(@NonNull String url) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        return intent;
    }

    private Intent buildActivityDetailIntent(int id, String url) {
        Intent intent = new Intent(ACTION_ROUTER);
        intent.putExtra("routerUrl", "activities/detail");
        intent.putExtra("intent.extra.activity.id", id);
        intent.putExtra("intent.extra.activity.url", url);
        return intent;
    }

    private Intent buildPostDetailIntent(int id, int forumsId, String from) {
        Intent intent = new Intent(ACTION_ROUTER);
        intent.putExtra("routerUrl", "gamehub/post_detail");
        intent.putExtra("intent.extra.gamehub.post.id", id);
        intent.putExtra("intent.extra.gamehub.forums.id", forumsId);
        // The forum-from extra is added only when from is non-empty per StringKit.allNotEmpty.
        if (StringKit.allNotEmpty(from)) {
            intent.putExtra("intent.extra.gamehub.forum.from", from);
        }
        return intent;
    }

    private Intent buildActivityDeepLinkIntent(int id, String url) {
        // The url is form-encoded before it goes into the query, so id 7 and url "a b" give
        // id=7&url=a+b.
        String format = String.format(Locale.CHINA, "m4399://activityDetail?id=%d&url=%s", id,
                URLEncoder.encode(url));
        return new Intent(Intent.ACTION_VIEW, Uri.parse(format));
    }

    /**
     * A tool of -1 omits the tool id extra and a null title omits the title extra; url is always
     * set.
     */
    private Intent buildWebviewToolIntent(int tool, String title, String url) {
        Intent intent = new Intent(ACTION_ROUTER);
        intent.setPackage("com.m4399.gamecenter");
        intent.putExtra("routerUrl", "game/tool/webview");
        if (tool != -1) {
            intent.putExtra("intent.extra.game.tool.id", tool);
        }
        if (title != null) {
            intent.putExtra("intent.extra.webview.title", title);
        }
        intent.putExtra("intent.extra.webview.url", url);
        return intent;
    }

    /**
     * Combines the caller's video file details with game id, name, circle and forum ids from
     * SdkCore launch info.
     */
    private Intent buildVideoPublishIntent(String icon, String path, String cover, long size,
            int duration) {
        Intent intent = new Intent(ACTION_ROUTER);
        intent.setPackage("com.m4399.gamecenter");
        intent.putExtra("routerUrl", "playervideo/publish");
        intent.putExtra("intent.extra.game.id", getProvider().getLaunchInfo().gameBox.boxId);
        intent.putExtra("intent.extra.game.name", getProvider().getLaunchInfo().basic.gameName);
        intent.putExtra("intent.extra.game.icon", icon);
        intent.putExtra("intent.extra.gamehub.id", getProvider().getLaunchInfo().gameBox.circleId);
        intent.putExtra("intent.extra.game.forums.id",
                getProvider().getLaunchInfo().gameBox.forumsId);
        intent.putExtra("intent.extra.show.contribute", true);
        intent.putExtra("video_path", path);
        intent.putExtra("video_cover", cover);
        intent.putExtra("video_size", size);
        intent.putExtra("video_duration", duration);
        intent.putExtra("intent_open_home", 0);
        return intent;
    }

    /**
     * Opens the current game's detail page at the given tab, using the box id from launch info.
     */
    private Intent buildTabIntent(int tab) {
        return buildGameDetailTabIntent(tab, getProvider().getLaunchInfo().gameBox.boxId);
    }

    @NonNull
    private Intent buildGiftDetailIntent(int g) {
        Intent intent = new Intent(ACTION_ROUTER);
        intent.setPackage("com.m4399.gamecenter");
        intent.putExtra("routerUrl", "gift/detail");
        intent.putExtra("intent.extra.gift.id", g);
        intent.putExtra("uid", getProvider().getUser().uid);
        intent.putExtra("access_token", getProvider().getUser().accessToken);
        intent.putExtra("client_id", getProvider().getLaunchInfo().basic.clientId);
        return intent;
    }

    @NonNull
    private Intent buildGameDetailIntentById(@NonNull String id) {
        Intent intent = new Intent(ACTION_GAME_DETAILS);
        intent.setPackage("com.m4399.gamecenter");
        intent.putExtra("game_id", id);
        intent.putExtra("device_id", getProvider().getStoredSecret());
        return intent;
    }

    /**
     * Wraps a caller-given action with the standard credential extras; withGiftAction supplies the
     * action.
     */
    private Intent buildActionIntent(String intentAction) {
        Intent intent = new Intent(intentAction);
        intent.setPackage("com.m4399.gamecenter");
        intent.putExtra("client_id", getProvider().getLaunchInfo().basic.clientId);
        intent.putExtra("game_id", getProvider().getLaunchInfo().gameBox.boxId);
        intent.putExtra("uid", getProvider().getUser().uid);
        intent.putExtra("access_token", getProvider().getUser().accessToken);
        intent.putExtra("device_id", getProvider().getStoredSecret());
        return intent;
    }

    @NonNull
    public GameBoxLauncher withUrl(@NonNull String url) {
        intent = buildViewIntent(url);
        return this;
    }

    @NonNull
    public GameBoxLauncher withGiftId(int g) {
        intent = buildGiftDetailIntent(g);
        return this;
    }

    /**
     * Only a flag; it matters when the intent cannot resolve, dialogContent is non-empty and
     * toolHtmlDialog is false.
     */
    public GameBoxLauncher withHtmlDialog(boolean force) {
        htmlDialog = force;
        return this;
    }

    /**
     * Also sets toolHtmlDialog, so if this intent cannot resolve and dialogContent is set, the
     * fallback web page uses the tool variant.
     */
    public GameBoxLauncher withToolWebview(int tool, String title, String url) {
        toolHtmlDialog = true;
        intent = buildWebviewToolIntent(tool, title, url);
        return this;
    }

    public GameBoxLauncher withDialogMessage(CharSequence msg) {
        dialogMessage = msg;
        return this;
    }

    /**
     * The trace string is built now; a later withGameDetail(rid) call replaces it.
     */
    public GameBoxLauncher withTraceBuilder(EventKeyBuilder trace) {
        externalTrace = trace.build();
        return this;
    }

    public GameBoxLauncher withCreatorCenter() {
        intent = buildCreatorCenterIntent();
        return this;
    }

    public GameBoxLauncher withVipTab() {
        intent = buildVipIntent();
        return this;
    }

    public GameBoxLauncher withZoneTopic() {
        pageSource = GameCenterLauncher.getConfig().forumMsg;
        intent = buildZoneTopicIntent();
        return this;
    }

    public GameBoxLauncher withZonePublish(String sharePath) {
        intent = buildZonePublishIntent(sharePath);
        return this;
    }

    public GameBoxLauncher withVideoPublish(String icon, String path, String cover, long size,
            int duration) {
        intent = buildVideoPublishIntent(icon, path, cover, size, duration);
        return this;
    }

    /**
     * Sets only externalTrace, from the string resource rid; intent and pageSource are left
     * unchanged.
     */
    public GameBoxLauncher withGameDetail(int rid) {
        externalTrace = new EventKeyBuilder().addPart(ResourceIds.getString(rid)).build();
        return this;
    }

    /**
     * Targets the GAME_DETAILS action with the box id read from SdkCore at call time.
     */
    public GameBoxLauncher withGameDetail() {
        intent = buildGameDetailIntentById(
                String.valueOf(getProvider().getLaunchInfo().gameBox.boxId));
        return this;
    }

    public GameBoxLauncher withCoupon(String couponId) {
        intent = buildCouponIntent(couponId);
        pageSource = GameCenterLauncher.getConfig().couponTip;
        return this;
    }

    /**
     * Hook for subclasses; launchOnUiThread calls it with false after starting the intent, true
     * after showing a fallback web page or dialog, and not at all on the GameCenterLauncher path;
     * launchWithCallback never calls it.
     */
    protected void onLaunchFinished(boolean backToApp) {
    }

    public GameBoxLauncher withGiftAction(String action) {
        // The toast is shown immediately when the action contains GAME_DETAILS, before anything is
        // launched; the title, pageSource and intent below are set in every case.
        if (action.contains("GAME_DETAILS")) {
            AppNavigator.showToast(ResourceIds.getIdByName("m4399_ope_game_box_no_gift"));
        }
        dialogMessage = ResourceIds.getString(ResourceIds.getIdByName("m4399_ope_game_box_gift"));
        pageSource = GameCenterLauncher.getConfig().giftBagMsg;
        intent = buildActionIntent(action);
        return this;
    }

    public GameBoxLauncher withPostPublish() {
        intent = buildPostPublishIntent();
        pageSource = GameCenterLauncher.getConfig().qa;
        return this;
    }

    /**
     * Opens the current game's detail page on TAB_GIFT (4) with the gift message as fallback text.
     */
    public GameBoxLauncher withGameTab() {
        pageSource = GameCenterLauncher.getConfig().giftBagMsg;
        intent = buildTabIntent(TAB_GIFT);
        return this;
    }

    public GameBoxLauncher withDialogContent(String content) {
        dialogContent = content;
        return this;
    }

    /**
     * Uses tab 0, the TAB_HOME value, for the given game id rather than the current box id.
     */
    public GameBoxLauncher withGameDetailTab(int id) {
        pageSource = GameCenterLauncher.getConfig().websiteMsg;
        intent = buildGameDetailTabIntent(0, id);
        return this;
    }

    public GameBoxLauncher withGameForumTab() {
        dialogMessage = ResourceIds.getString(
                ResourceIds.getIdByName("m4399_ope_game_box_game_forum"));
        pageSource = GameCenterLauncher.getConfig().forumMsg;
        intent = buildGameForumIntent();
        return this;
    }

    public GameBoxLauncher withHomeTab() {
        pageSource = GameCenterLauncher.getConfig().websiteMsg;
        intent = buildTabIntent(TAB_HOME);
        return this;
    }

    public GameBoxLauncher withPostDetail(int id, int forumsId, String from) {
        pageSource = GameCenterLauncher.getConfig().forumMsg;
        intent = buildPostDetailIntent(id, forumsId, from);
        return this;
    }

    public GameBoxLauncher withActivityDetail(int id, String url) {
        intent = buildActivityDetailIntent(id, url);
        return this;
    }

    /**
     * pageSource keeps whatever it held, initially downMsgAsk.
     */
    public GameBoxLauncher withCommunityTab() {
        intent = buildTabIntent(TAB_COMMUNITY);
        return this;
    }

    public GameBoxLauncher withStrategyTab() {
        dialogMessage = ResourceIds.getString(
                ResourceIds.getIdByName("m4399_ope_game_box_strategy"));
        pageSource = GameCenterLauncher.getConfig().raidersMsg;
        intent = buildTabIntent(TAB_STRATEGY);
        return this;
    }

    /**
     * Static, so it ignores instance state and only checks whether the action resolves within the
     * fixed package.
     */
    public static boolean isGameBoxAction(String intentAction) {
        return AppCheck.canResolveForPackage(intentAction, "com.m4399.gamecenter");
    }

    private SdkCore getProvider() {
        return SdkCore.getInstance();
    }

    /**
     * When called off the UI thread, the Runnable reads the fields when it runs, not when this is
     * called. Order of choice: a resolvable intent first, then GameCenterLauncher if dialogContent
     * is empty, then the tool web page, the html web page, and finally a SupportDialog.
     */
    public void launchOnUiThread(final Activity currentActivity) {
        currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                boolean launched = false;
                // A null intent, as from launchGameBox when getLaunchIntentForPackage finds
                // nothing, or one no app resolves falls through to the fallbacks.
                if (intent != null && AppCheck.canResolve(intent)) {
                    // Puts the trace set by the last withTraceBuilder or withGameDetail(rid) call,
                    // or an empty one if neither was called.
                    intent.putExtra("intent_external_trace", externalTrace);
                    // The result is ignored here; startGameBoxActivity already shows toasts and
                    // reports errors itself.
                    startGameBoxActivity(currentActivity, new ResponseCallback<Void>() {
                        @Override
                        public void onResult(Result<Void> result) {
                        }
                    });
                } else if (TextUtils.isEmpty(dialogContent)) {
                    // An empty or null dialogContent leaves nothing to show locally, so
                    // GameCenterLauncher gets pageSource and the trace, and the return skips
                    // onLaunchFinished.
                    new GameCenterLauncher().launch(currentActivity, pageSource, false,
                            externalTrace);
                    return;
                } else if (toolHtmlDialog) {
                    // toolHtmlDialog wins when both flags are set; the last argument is the only
                    // difference between the two web page branches.
                    LandscapeWebPage.openLandscape(currentActivity, dialogMessage, dialogContent,
                            "toolHtmlDialogOrientation");
                    launched = true;
                } else if (htmlDialog) {
                    LandscapeWebPage.openLandscape(currentActivity, dialogMessage, dialogContent,
                            "htmlDialogOrientation");
                    launched = true;
                } else {
                    // Used when neither web page flag is set, with dialogMessage passed through
                    // setTitle2.
                    new SupportDialog(currentActivity, dialogContent,
                            new BaseDialog.DialogBuilder().setTitle2(dialogMessage)).show();
                    launched = true;
                }
                onLaunchFinished(launched);
            }
        });
    }

    public void launchGameBox(Activity currentActivity) {
        // Any intent set earlier is replaced by the app's launcher intent, which is null when the
        // package has none, so launchOnUiThread then falls back with switchText as pageSource.
        this.pageSource = GameCenterLauncher.getConfig().switchText;
        intent = (currentActivity.getPackageManager().getLaunchIntentForPackage(
                "com.m4399.gamecenter"));
        launchOnUiThread(currentActivity);
    }

    /**
     * Unlike launchOnUiThread, this runs on the calling thread, adds no trace extra, ignores
     * dialogContent and the web page flags, and passes a resource id to GameCenterLauncher instead
     * of the trace; the callback is not called on that fallback path.
     */
    public void launchWithCallback(Activity currentActivity,
            ResponseCallback<Void> resultCallback) {
        if (intent != null && AppCheck.canResolve(intent)) {
            startGameBoxActivity(currentActivity, resultCallback);
        } else {
            int gbName = ResourceIds.getIdByName("m4399_ope_game_box_from_publish");
            new GameCenterLauncher().launch(currentActivity, pageSource, false, gbName);
        }
    }

    private void startGameBoxActivity(Activity currentActivity,
            ResponseCallback<Void> resultCallback) {
        // Only the extra keys are logged, the values carry the access token
        Bundle extras = intent.getExtras();
        Logger.verbose("Use GameBox Intent, action=[%s], extra=[%s]", intent.getAction(),
                extras == null ? null : extras.keySet());
        try {
            Result<Void> result;
            // When AppCheck.isActivityAlive reports false, nothing is started: a toast is shown
            // and FAILED goes to the callback.
            if (AppCheck.isActivityAlive(currentActivity)) {
                currentActivity.startActivity(intent);
                OperateSdk2.Options options = OperateSdk2.getOptions();
                // The two option values are passed as the enter and exit animation resources of
                // the transition.
                currentActivity.overridePendingTransition(options.buildCode, options.cacheSize);
                result = Result.SUCCESS;
            } else {
                int errorInfo = ResourceIds.getIdByName(
                        "m4399_ope_game_box_start_error_activity");
                AppNavigator.showToast(errorInfo);
                Logger.error("page error, retry later");
                result = Result.FAILED;
            }
            resultCallback.onResult(result);
        } catch (Exception e) {
            AppNavigator.showToast(ResourceIds.getIdByName("m4399_ope_game_box_start_error"));
            e.printStackTrace();
            new ErrorReporter().withAction("operate.gamebox.launch_app").withIntent(intent)
                    .withThrowable(e).withEntry(currentActivity.getClass().getSimpleName()).send();
            resultCallback.onResult(Result.FAILED);
        }
    }
}
