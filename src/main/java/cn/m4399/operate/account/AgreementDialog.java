/*
 * Shows an agreement dialog built from a LoginNotice and turns its two buttons into an outcome for
 * the caller's callback. Each button passes its notice action flag to handleChoice. "ok" saves the
 * launch config's protocol, clears the need-agree preference and reports the acceptance. "cancel"
 * and "kill_process" dismiss the dialog and return failure codes 1 and 5. Building the dialog sets
 * the need-agree preference, and link taps in the three text views return through onResult to
 * UrlActionHandler.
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
import cn.m4399.operate.PreferenceHelper;
import cn.m4399.operate.ResourceHelper2;
import cn.m4399.operate.ResponseCallback;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.UrlActionHandler;
import cn.m4399.operate.provider.ConfigModel;
import cn.m4399.operate.provider.SdkCore;
import cn.m4399.operate.support.component.MaxHeightScrollView;
import cn.m4399.operate.result.Result;
import cn.m4399.operate.ui.base.ActionDialog;
import cn.m4399.operate.ui.base.BaseDialog;

/**
 * 自定义协议弹窗
 */
class AgreementDialog extends ActionDialog implements ResponseCallback<String> {

    /**
     * Source of the title, content and read texts that initData puts into the layout.
     */
    private final LoginNotice agreement;

    AgreementDialog(Activity activity, final LoginNotice notice, final ResponseCallback<Void> callback) {
        // An empty button name gives the builder null text, but the click listener is attached
        // either way, so what shows then depends on BaseDialog.
        super(
                activity,
                new BaseDialog.DialogBuilder()
                        .setContentLayout(
                                ResourceHelper2.getLayout(
                                        "m4399_ope_account_agreement_dialog"))
                        .setWidth(ResourceHelper2.getDimen("m4399_dialog_width_medium"))
                        .setNegativeButton(
                                TextUtils.isEmpty(notice.cancelName)
                                        ? null
                                        : Html.fromHtml(notice.cancelName),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The negative button is not tied to cancelling: it runs
                                        // whatever flag cancelFunc holds, so it could just as well
                                        // accept or quit.
                                        handleChoice(dialog, notice.cancelFunc, callback);
                                    }
                                })
                        .setPositiveButton(
                                TextUtils.isEmpty(notice.okName)
                                        ? null
                                        : Html.fromHtml(notice.okName),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        handleChoice(dialog, notice.okFunc, callback);
                                    }
                                }));

        // onResult passes the owner activity to UrlActionHandler, so it has to be set before any
        // link can be tapped.
        setOwnerActivity(activity);
        agreement = notice;

        // The flag is raised as soon as the dialog is built, and only the "ok" branch of
        // handleChoice lowers it again. A dialog that is cancelled, quit or never answered leaves
        // it true.
        PreferenceHelper.writeBoolean(AgreementManager.KEY_NEED_AGREE, true);
    }

    /**
     * Maps a notice action flag to an outcome. A flag that matches no case returns without
     * dismissing the dialog or calling back, so the dialog stays open.
     */
    private static void handleChoice(
            DialogInterface dialog, String flag, ResponseCallback<Void> callback) {
        ConfigModel config = SdkCore.getInstance().getLaunchInfo();

        Result<Void> choice;

        switch (flag) {
            case "cancel":
                dialog.dismiss();
                // Cancel calls back here rather than after the switch, so it returns instead of
                // breaking.
                callback.onResult(
                        new Result<Void>(
                                1, false, ResourceHelper2.getString("m4399_ope_account_login_disagreement")));
                return;
            case "ok":
                // With no network, "ok" shows a toast and leaves the dialog open without calling
                // back, so the user can press it again.
                if (!AppCheck.isNetworkAvailable()) {
                    AppNavigator.showToast(ResourceHelper2.getString("m4399_ope_share_pic_down_error"));
                    return;
                }
                dialog.dismiss();

                // Success is chosen before the config check. With no launch config or login
                // section, the caller is still told success, but no protocol is stored and the
                // need-agree flag stays true.
                choice = Result.SUCCESS;

                if (config == null || config.login == null) {
                    break;
                }

                // Storing the accepted protocol lets a later checkAgreement find it equal to the
                // launch protocol and skip the notice request.
                PreferenceHelper.writeString(
                        AgreementManager.KEY_AUTH_PROTOCOL, config.login.protocol);
                PreferenceHelper.writeBoolean(AgreementManager.KEY_NEED_AGREE, false);
                SdkCore.getInstance().clearSettings();

                // The report runs on its own, and its result never reaches this callback, so the
                // caller gets success whatever the server answers.
                AgreementManager.reportAgreement(config.login.protocol);
                break;
            case "kill_process":
                dialog.dismiss();

                // Code 5 tells the caller to quit, while a refusal uses code 1.
                choice = new Result<>(5, false, ResourceHelper2.getString("m4399_ope_quit_game"));
                break;
            default:
                return;
        }

        callback.onResult(choice);
    }

    @Override
    public void onResult(Result<String> result) {
        // The data is the link string from a tapped label. It goes to UrlActionHandler along with
        // this dialog and its owner activity.
        UrlActionHandler.handleUrl(getOwnerActivity(), this, result.getData());
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // 先隐藏占位视图，500ms 后再显示
        final View holder = findViewById(ResourceHelper2.getId("m4399_ope_id_agreement_placeholder"));
        // This runs on every focus change, gained or lost. Each change hides the placeholder and
        // posts another 500 ms runnable that shows it again.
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

        // Caps the read-text scroll area at 70 dp in pixels, cut down to an int. For example, at
        // density 3.0 that is 210 px.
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

        title.setContent(
                agreement.title,
                ResourceHelper2.getColor("m4399_ope_color_333333"),
                4.5f,
                16);
        content.setContent(
                agreement.content,
                ResourceHelper2.getColor("m4399_ope_color_333333"),
                4f,
                14);
        read.setContent(
                agreement.readText,
                ResourceHelper2.getColor("m4399_ope_color_666666"),
                4f,
                10);

        // All three text views send label taps to this dialog's onResult.
        title.setOnALabelClick(this);
        content.setOnALabelClick(this);
        read.setOnALabelClick(this);
    }
}
