/*
 * Dispatches a link string by its text prefix. Copy links go to the clipboard with a toast, and
 * feedback links open the complaint page. The game-box prefixes launch through GameBoxLauncher and
 * return. The auth prefix opens BindIdCardFragment. Customer-service links and everything else
 * become an HtmlFragment shown in OperateActivity. Parameters ride inside the link as marker
 * strings such as &title=, and these are cut out by plain string search rather than URI parsing.
 */
package cn.m4399.operate.component;

import android.app.Activity;
import android.net.Uri;

import cn.m4399.operate.AppNavigator;
import cn.m4399.operate.BannerWindow;
import cn.m4399.operate.DeviceInfo;
import cn.m4399.operate.GameBoxLauncher;
import cn.m4399.operate.ResourceIds;
import cn.m4399.operate.ResponseCallback;
import cn.m4399.operate.StringKit;
import cn.m4399.operate.provider.SdkCore;
import cn.m4399.operate.extension.ics.CustomerServiceFragment;
import cn.m4399.operate.extension.ics.CustomerServiceInputFragment;
import cn.m4399.operate.extension.person.BindIdCardFragment;
import cn.m4399.operate.result.Result;
import cn.m4399.operate.ui.base.HtmlFragment;

public class UrlActionHandler {
    /**
     * Only customonclick: links reach the callback, with SUCCESS; every other link goes to
     * handleUrl and the callback is not called.
     */
    public static void handleWithCallback(
        Activity activity,
        BannerWindow floatBall, String url, ResponseCallback<Void> callback
    ) {
        if (url.startsWith("customonclick:")) {
            callback.onResult(new Result<Void>(Result.SUCCESS));
            return;
        }

        handleUrl(activity, floatBall, url);
    }

    public static void handleUrl(Activity activity, Object floatBall, String url) {
        if (url.startsWith("copy:")) {
            // replace removes every occurrence of copy:, not only the prefix.
            StringKit.copyToClipboard(url.replace("copy:", ""));
            AppNavigator.showToast(ResourceIds.getStringId("m4399_ope_auth_copy_success"));
        } else if (url.startsWith("jump-to-feedback")) {
            // Fullscreen when the word fullscreen appears anywhere in the link.
            ComplaintFragment.openComplaint(activity, url.contains("fullscreen"));
        } else {
            // Assigned only by the customer-service and default branches; every other branch
            // returns before the show call below.
            HtmlFragment.HtmlFragmentBuilder builder;
            if (url.startsWith("jump-to-server:") || url.startsWith("jump-to-54-server:")) {
                builder = handleCustomerService(url);
            } else if (url.startsWith("jump-to-circle")) {
                new GameBoxLauncher()
                    .withGameDetail(ResourceIds.getStringId("m4399_ope_game_box_from_a_label"))
                    .withGameForumTab()
                    .launchOnUiThread(activity);
                return;
            } else if (url.startsWith("jump-to-strategy")) {
                new GameBoxLauncher()
                    .withGameDetail(ResourceIds.getStringId("m4399_ope_game_box_from_a_label"))
                    .withStrategyTab()
                    .launchOnUiThread(activity);
                return;
            } else if (url.startsWith("jump-to-dynamic")) {
                new GameBoxLauncher()
                    .withGameDetail(ResourceIds.getStringId("m4399_ope_game_box_from_a_label"))
                    .withZoneTopic()
                    .launchOnUiThread(activity);
                return;
            } else if (url.startsWith("jump-to-gift")) {
                new GameBoxLauncher()
                    .withGameDetail(ResourceIds.getStringId("m4399_ope_game_box_from_a_label"))
                    .withGiftAction(SdkCore.getInstance().getLaunchInfo().gameBox.giftAction)
                    .launchOnUiThread(activity);
                return;
            } else if (url.startsWith("jump-to-website")) {
                new GameBoxLauncher()
                    .withGameDetail(ResourceIds.getStringId("m4399_ope_game_box_from_a_label"))
                    .withHomeTab()
                    .launchOnUiThread(activity);
                return;
            } else if (url.startsWith("jump-to-post-detail:")) {
                // The rest of the link after the prefix is parsed as a decimal int, so
                // jump-to-post-detail:42 gives 42; a non-numeric rest throws NumberFormatException
                // to the caller.
                int articleId = Integer.parseInt(url.replace("jump-to-post-detail:", ""));
                new GameBoxLauncher()
                    .withGameDetail(ResourceIds.getStringId("m4399_ope_game_box_from_a_label"))
                    .withPostDetail(articleId, SdkCore.getInstance().getLaunchInfo().gameBox.boxId, "extra_a_label_click")
                    .launchOnUiThread(activity);
                return;
            } else if (url.startsWith("jump-to-post-coupon:")) {
                String couponContent = url.replace("jump-to-post-coupon:", "");
                new GameBoxLauncher()
                    .withGameDetail(ResourceIds.getStringId("m4399_ope_game_box_from_a_label"))
                    .withCoupon(couponContent)
                    .launchOnUiThread(activity);
                return;

            } else if (url.startsWith("jump-to-game-box-activies:")) {
                String activityUrl = url.replace("jump-to-game-box-activies:", "");
                String lastSegment = Uri.parse(activityUrl).getLastPathSegment();
                if (lastSegment == null) {
                    return;
                }
                String activityId = lastSegment.replace(".html", "");
                int parsedActivityId;
                try {
                    parsedActivityId = Integer.parseInt(activityId);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    return;
                }
                new GameBoxLauncher()
                    .withGameDetail(ResourceIds.getStringId("m4399_ope_game_box_from_a_label"))
                    .withActivityDetail(parsedActivityId, activityUrl)
                    .launchOnUiThread(activity);
                return;
            } else if (url.startsWith("jump-to-game-box-tool:")) {
                try {
                    String content = url.replace("jump-to-game-box-tool:", "");
                    String toolUrl;
                    String toolId = "-1";
                    String toolName = null;
                    // &game-box-tool-id= is 18 characters and &game-box-tool-title= is 21, so the
                    // offsets skip exactly the marker. Example: content
                    // page&game-box-tool-id=12&game-box-tool-title=Map gives toolUrl page, toolId
                    // 12 (cut at the next &) and toolName Map. Without an id marker, toolId stays
                    // -1. Any failure, including a non-numeric id, ends the call after printing
                    // the stack trace.
                    if (url.contains("&game-box-tool-id=")) {
                        toolUrl = content.substring(0, content.indexOf("&game-box-tool-id="));
                        toolId = content.substring(content.indexOf("&game-box-tool-id=") + 18);
                        if (toolId.contains("&")) {
                            toolId = toolId.substring(0, toolId.indexOf("&"));
                        }
                    } else if (url.contains("&game-box-tool-title=")) {
                        toolUrl = content.substring(0, content.indexOf("&game-box-tool-title="));
                    } else {
                        toolUrl = content;
                    }

                    if (url.contains("&game-box-tool-title=")) {
                        toolName = content.substring(content.indexOf("&game-box-tool-title=") + 21);
                    }

                    new GameBoxLauncher()
                        .withGameDetail(ResourceIds.getStringId("m4399_ope_game_box_from_a_label"))
                        .withDialogMessage(toolName)
                        .withDialogContent(toolUrl)
                        .withToolWebview(Integer.parseInt(toolId), toolName, toolUrl)
                        .launchOnUiThread(activity);
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            } else if (url.startsWith("jump-to-auth-H5:")) {
                String auth = url.replace("jump-to-auth-H5:", "");
                String title = null;
                // themeStyle is 0 for the landscape marker, 1 for portrait and -1 when neither is
                // present; the matched marker is removed from auth.
                int themeStyle = -1;
                if (auth.contains("&bindIdCardFragmentOrientation=landscape")) {
                    auth = auth.replace("&bindIdCardFragmentOrientation=landscape", "");
                    themeStyle = 0;
                } else if (auth.contains("&bindIdCardFragmentOrientation=portrait")) {
                    auth = auth.replace("&bindIdCardFragmentOrientation=portrait", "");
                    themeStyle = 1;
                }


                // The title runs from its marker to the end of the string; for example,
                // x&jump-to-auth-H5-title=Verify gives title Verify and auth x.
                if (auth.contains("&jump-to-auth-H5-title=")) {
                    title = auth.substring(auth.indexOf("&jump-to-auth-H5-title="));
                    title = title.replace("&jump-to-auth-H5-title=", "");
                    auth = auth.replace("&jump-to-auth-H5-title=", "").replace(title, "");
                }

                // The result callback is empty, so the outcome of the binding page is ignored
                // here.
                BindIdCardFragment.launch(activity, true, themeStyle, title, auth, new ResponseCallback<Void>() {
                    @Override
                    public void onResult(Result<Void> result) {
                    }
                });
                return;
            } else {
                String title = null;
                // Everything after &android-custom-title= is the title and is cut from the url, so
                // page&android-custom-title=Help gives title Help and url page; navigation is 1
                // without a title and 0 with one.
                if (url.contains("&android-custom-title=")) {
                    title = url.substring(url.indexOf("&android-custom-title="));
                    title = title.replace("&android-custom-title=", "");
                }

                url = title != null ? url.replace("&android-custom-title=" + title, "") : url;
                builder = HtmlFragment.newBuilder()
                    .setFragmentClass(BaseTranslucentPage.class)
                    .setNavigation(title == null ? 1 : 0)
                    .setTitle(title)
                    .setEntryUrl(url);
            }
            builder
                .show(activity, OperateActivity.class);
        }
    }

    /**
     * A link starting with jump-to-server: counts as the default server, and anything else is
     * treated as jump-to-54-server:. The title defaults to a string resource, and &title=
     * overrides it up to the next & after its first character. Example:
     * jump-to-server:path&title=Help&x=1 gives title Help and path path&x=1, while a 54-server
     * path keeps its &title= part. CustomerServiceFragment is chosen only for the 54 server on API
     * 23 or later; all others get CustomerServiceInputFragment.
     */
    static HtmlFragment.HtmlFragmentBuilder handleCustomerService(String url) {
        final boolean isDefaultServer = url.startsWith("jump-to-server:");
        String title = ResourceIds.getString(ResourceIds.getStringId("m4399_ope_index_customer_service_web_title"));

        String path = url.replace(isDefaultServer ? "jump-to-server:" : "jump-to-54-server:", "");
        if (url.contains("&title=")) {
            title = url.substring(url.indexOf("&title="));
            title = title.replace("&title=", "");
            title = title.indexOf("&") > 0 ? title.substring(0, title.indexOf("&")) : title;

            path = isDefaultServer ? path.replace("&title=" + title, "") : path;
        }

        return ServiceLauncher.builder()
            .setFragmentClass(!isDefaultServer && DeviceInfo.sdkInt >= 23
                ? CustomerServiceFragment.class
                : CustomerServiceInputFragment.class)
            .setTitle(title)
            .setEntryUrl(path);
    }
}
