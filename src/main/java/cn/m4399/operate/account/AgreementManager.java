/*
 * Decides before login whether the player must accept a new protocol. checkAgreement compares the
 * stored accepted protocol with the launch config's. If they differ, it fetches notice content,
 * parses it into AgreementContent and shows AuthAgreementDialog, whose buttons feed handleChoice
 * and then the caller's callback. Accepting stores the protocol and calls reportAgreement, which
 * posts it with the user id. The static agreed and retryCount fields let retryReport re-send the
 * stored protocol a bounded number of times. These statics are shared by every caller in the
 * process.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;

import cn.m4399.operate.AppCheck;
import cn.m4399.operate.AppNavigator;
import cn.m4399.operate.JsonChecker;
import cn.m4399.operate.PreferenceHelper;
import cn.m4399.operate.ResourceHelper2;
import cn.m4399.operate.ResponseParser;
import cn.m4399.operate.ResponseCallback;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.UrlActionHandler;
import cn.m4399.operate.provider.ConfigModel;
import cn.m4399.operate.provider.SdkCore;
import cn.m4399.operate.support.component.MaxHeightScrollView;
import cn.m4399.operate.support.network.ApiRequest;
import cn.m4399.operate.support.network.NetworkResponse;
import cn.m4399.operate.result.Result;
import cn.m4399.operate.ui.base.ActionDialog;
import cn.m4399.operate.ui.base.BaseDialog;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class AgreementManager {
    /**
     * Preference key for the last accepted protocol string. checkAgreement compares it with the
     * launch config, and retryReport re-sends it.
     */
    static final String KEY_AUTH_PROTOCOL = "key_auth_agreement_protocol";

    /**
     * Preference key set true whenever an agreement dialog is built and false only after the user
     * accepts.
     */
    public static final String KEY_NEED_AGREE = "key_need_agree";

    private static final String NOTICE_URL = "https://sdk.example/openapiv2/protocol-notice.html";

    private static final String AGREE_URL = "https://sdk.example/openapiv2/protocol-agree.html";

    /**
     * Counts re-sends by retryReport; once it reaches 3, retryReport stops.
     */
    private static int retryCount = 0;
    /**
     * Set true when the last report came back with a special code, and false when a report
     * succeeded. retryReport only sends while it is true.
     */
    private static boolean agreed = false;

    /**
     * Calls back with success when no dialog is needed, code 1 when the launch config lacks login
     * data, and success or failure from the fetch when it gives nothing to show. Otherwise it
     * hands the callback to the dialog, which answers once the user picks a choice.
     */
    public static void checkAgreement(final Activity activity, final ResponseCallback<Void> callback) {
        final String readDefault = "";
        String protocolRead =
                PreferenceHelper.readString(KEY_AUTH_PROTOCOL, readDefault);
        ConfigModel config = SdkCore.getInstance().getLaunchInfo();

        // 缺少启动配置时按未同意处理
        if (config == null) {
            callback.onResult(
                    new Result<Void>(1, false, ResourceHelper2.getString("m4399_ope_account_login_disagreement")));
            return;
        } else if (config.login == null) {
            callback.onResult(
                    new Result<Void>(1, false, ResourceHelper2.getString("m4399_ope_account_login_disagreement")));
            return;
        }

        String protocolNew = config.login.protocol;

        // 与已阅读的相同，不再做拉取
        if (!TextUtils.isEmpty(protocolRead) && protocolRead.equals(protocolNew)) {
            callback.onResult(Result.SUCCESS);
            return;
        }

        HashMap<String, String> extra = SdkCore.getInstance().getSavedPair();
        // The request sends the previously accepted protocol (empty if none), not the new one, in
        // the map from getSavedPair.
        extra.put("type", "1");
        extra.put("protocol", protocolRead);

        ApiRequest.post()
                .setUrl(NOTICE_URL)
                .addBodyParams(extra)
                .executeAsyncTyped(
                        AgreementContent.class,
                        new ResponseCallback<AgreementContent>() {
                            @Override
                            public void onResult(Result<AgreementContent> result) {
                                if (result.isSuccess()) {
                                    new AuthAgreementDialog(activity, result.getData(), callback)
                                            .show();
                                } else {
                                    // isSuccess also requires a non-empty result, so a reply whose
                                    // code is 200 but whose result is empty has nothing to show
                                    // and counts as success. Any other code counts as failure.
                                    callback.onResult(result.getCode() == 200 ? Result.SUCCESS : Result.FAILED);
                                }
                            }
                        });
    }

    /**
     * Posts the protocol and the current user's uid. The response only updates the static agreed
     * and retryCount state and never reaches a caller.
     */
    static void reportAgreement(String protocol) {
        HashMap<String, String> extra = SdkCore.getInstance().getSavedPair();
        extra.put("protocol", protocol);
        extra.put("uid", SdkCore.getInstance().getUser().uid);

        ApiRequest.post()
                .setUrl(AGREE_URL)
                .addBodyParams(extra)
                .executeAsync(
                        new ResponseCallback<NetworkResponse>() {
                            @Override
                            public void onResult(Result<NetworkResponse> result) {
                                if (result.isSuccess()) {
                                    agreed = false;
                                } else if (result.isSpecialCode()) {
                                    agreed = true;
                                    // While retryCount is still 0, nothing starts a retry from
                                    // here. Once retryReport has run, each special-code reply
                                    // chains another retryReport until the cap.
                                    if (retryCount > 0) {
                                        retryReport();
                                    }
                                }
                            }
                        });
    }

    /**
     * For example, with agreed true and retryCount at 0, calls raise the count 1, 2, 3 and then
     * stop. At most three re-sends happen.
     */
    static void retryReport() {
        if (!agreed || retryCount >= 3) {
            return;
        }

        // This re-sends the stored protocol, not the launch config's, so it repeats what the user
        // last accepted.
        reportAgreement(PreferenceHelper.readString(KEY_AUTH_PROTOCOL, ""));
        retryCount += 1;
    }

    /**
     * Parses the notice reply into the texts and the two button name and action pairs the dialog
     * shows.
     */
    private static class AgreementContent implements ResponseParser {
        private String title;
        private String content;
        /**
         * Names default to empty so a missing button gives the dialog null text. The matching func
         * stays null.
         */
        private String firstName = "";
        private String firstFunc;
        private String secondName = "";
        private String secondFunc;
        private String read;

        @Override
        public boolean isSuccess(int code, JSONObject content) {
            // The code field must equal 200 and result must be non-empty; if either check fails,
            // the reply is treated as failed.
            return new JsonChecker()
                    .requireEqual(200, "code")
                    .requireNonEmpty("result")
                    .check(content);
        }

        @Override
        public void parse(JSONObject content) {
            this.title = content.optString("title");
            this.content = content.optString("content");
            this.read = content.optString("read");

            JSONArray buttons = content.optJSONArray("buttons");
            if (buttons != null) {
                JSONObject button;

                // With two or more buttons, index 0 fills the second (negative) pair and index 1
                // the first (positive) pair, and any others are ignored. With exactly one, it
                // becomes the positive button and the second pair keeps its defaults. With none,
                // both names stay empty.
                if (buttons.length() > 1) {
                    JSONObject button1 = buttons.optJSONObject(0);
                    button = buttons.optJSONObject(1);

                    this.secondName = button1.optString("name");
                    this.secondFunc = button1.optString("func");
                } else if (buttons.length() > 0) {
                    button = buttons.optJSONObject(0);
                } else {
                    return;
                }

                this.firstName = button.optString("name");
                this.firstFunc = button.optString("func");
            }
        }
    }

    /**
     * 自定义协议弹窗
     */
    private static class AuthAgreementDialog extends ActionDialog
            implements ResponseCallback<String> {
        private final AgreementContent info;

        /**
         * The negative button takes the second pair and the positive button the first, matching
         * the index swap in parse.
         */
        private AuthAgreementDialog(
                Activity activity, final AgreementContent content, final ResponseCallback<Void> callback) {
            super(
                    activity,
                    new BaseDialog.DialogBuilder()
                            .setContentLayout(
                                    ResourceHelper2.getLayout("m4399_ope_account_agreement_dialog"))
                            .setWidth(ResourceHelper2.getDimen("m4399_dialog_width_medium"))
                            .setNegativeButton(
                                    TextUtils.isEmpty(content.secondName)
                                            ? null
                                            : Html.fromHtml(content.secondName),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            handleChoice(content.secondFunc, dialog, callback);
                                        }
                                    })
                            .setPositiveButton(
                                    TextUtils.isEmpty(content.firstName)
                                            ? null
                                            : Html.fromHtml(content.firstName),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            handleChoice(content.firstFunc, dialog, callback);
                                        }
                                    }));

            setOwnerActivity(activity);
            info = content;

            // As in AgreementDialog, building the dialog raises the flag, and only acceptance
            // lowers it.
            PreferenceHelper.writeBoolean(AgreementManager.KEY_NEED_AGREE, true);
        }

        /**
         * A flag that matches no case returns without dismissing the dialog or calling back.
         */
        private static void handleChoice(
                String flag, DialogInterface dialog, ResponseCallback<Void> callback) {
            Result<Void> choice;

            switch (flag) {
                case "cancel":
                    dialog.dismiss();
                    choice =
                            new Result<>(
                                    1,
                                    false,
                                    ResourceHelper2.getString("m4399_ope_account_login_disagreement"));
                    break;
                case "ok":
                    // With no network, "ok" leaves the dialog open and does not call back, so it
                    // can be pressed again.
                    if (!AppCheck.isNetworkAvailable()) {
                        AppNavigator.showToast(ResourceHelper2.getString("m4399_ope_share_pic_down_error"));
                        return;
                    }
                    dialog.dismiss();

                    // The protocol is read from the launch config again at click time. Saving it
                    // lets the next checkAgreement skip the fetch while it still matches.
                    PreferenceHelper.writeString(
                            AgreementManager.KEY_AUTH_PROTOCOL,
                            SdkCore.getInstance().getLaunchInfo().login.protocol);
                    PreferenceHelper.writeBoolean(AgreementManager.KEY_NEED_AGREE, false);
                    SdkCore.getInstance().clearSettings();
                    // The report runs on its own, so success goes to the caller whatever the
                    // server replies.
                    AgreementManager.reportAgreement(
                            SdkCore.getInstance().getLaunchInfo().login.protocol);

                    choice = Result.SUCCESS;
                    break;
                case "kill_process":
                    dialog.dismiss();

                    // Code 5 asks the caller to quit, while a refusal uses code 1.
                    choice =
                            new Result<>(5, false, ResourceHelper2.getString("m4399_ope_quit_game"));
                    break;
                default:
                    return;
            }

            // Only "cancel", "ok" with network and "kill_process" get this far; the other paths
            // returned earlier.
            callback.onResult(choice);
        }

        @Override
        public void onResult(Result<String> result) {
            // The data is the tapped link string, handled with this dialog and its owner activity.
            UrlActionHandler.handleUrl(getOwnerActivity(), this, result.getData());
        }

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            super.onWindowFocusChanged(hasFocus);
            // 先隐藏占位视图，500ms 后再显示
            final View holder = findViewById(ResourceHelper2.getId("m4399_ope_id_agreement_placeholder"));
            // Each focus change, gained or lost, hides the placeholder and queues another 500 ms
            // reveal.
            holder.setVisibility(View.GONE);
            holder.postDelayed(new Runnable() {
                @Override
                public void run() {
                    holder.setVisibility(View.VISIBLE);
                }
            }, 500);
        }

        @Override
        protected void initData() {
            MaxHeightScrollView sv =
                    findViewById(
                            ResourceHelper2.getId("m4399_ope_id_msv_read"));

            // Limits the read area to 70 dp in pixels, cut down to an int. For example, at density
            // 2.0 that is 140 px.
            sv.setMaxHeightIntValue(
                    (int)
                            TypedValue.applyDimension(
                                    TypedValue.COMPLEX_UNIT_DIP,
                                    70,
                                    ResourceHelper2.getResources().getDisplayMetrics()));

            AlignTextView title =
                    findViewById(
                            ResourceHelper2.getId("m4399_ope_id_atv_title"));
            AlignTextView content =
                    findViewById(
                            ResourceHelper2.getId("m4399_ope_id_atv_content"));
            AlignTextView read =
                    findViewById(
                            ResourceHelper2.getId("m4399_ope_id_atv_read"));

            // The title, content and read texts come straight from the parsed reply. A field
            // missing from the JSON reaches setContent as an empty string.
            title.setContent(
                    info.title,
                    ResourceHelper2.getColor("m4399_ope_color_333333"),
                    4.5f,
                    16);
            content.setContent(
                    info.content,
                    ResourceHelper2.getColor("m4399_ope_color_333333"),
                    4f,
                    14);
            read.setContent(
                    info.read,
                    ResourceHelper2.getColor("m4399_ope_color_666666"),
                    4f,
                    10);

            // All three views send label taps to this dialog's onResult.
            title.setOnALabelClick(this);
            content.setOnALabelClick(this);
            read.setOnALabelClick(this);
        }
    }
}
