/*
 * Shows the comment prompt built from a CommentConfig and records the user's choices in two
 * preferences, each holding a string of the form day,count. The day is formatted as yyyy-MM-dd in
 * the default locale. The constructor installs a result callback on SdkCore; on a successful
 * upload it adds an experience-again record and closes the dialog, and on either outcome it toasts
 * the configured message. initData binds the close button, the message and up to three buttons,
 * and registers an account observer that dismiss removes again.
 */
package cn.m4399.operate.main.comment;

import android.app.Activity;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import cn.m4399.operate.AppNavigator;
import cn.m4399.operate.ResourceHelper2;
import cn.m4399.operate.PreferenceHelper;
import cn.m4399.operate.ResponseCallback;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.component.UrlActionHandler;
import cn.m4399.operate.provider.SdkCore;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.result.Result;
import cn.m4399.operate.ui.base.AbsActivity;
import cn.m4399.operate.ui.base.BaseDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

public class CommentDialog extends BaseDialog
        implements ResponseCallback<String>, View.OnClickListener, Observer {
    static final String keyNotPromptTimes = "key_comment_not_prompt_times";
    static final String keyExperienceAgainTimes = "key_comment_experience_again_times";
    private final CommentConfig config;

    public CommentDialog(@NonNull Activity ownerActivity, CommentConfig config) {
        super(ownerActivity, new BaseDialog.DialogBuilder()
                .setContentLayout(ResourceHelper2.layoutId("m4399_ope_comment_dialog"))
                .setWidth(ResourceHelper2.dimen("m4399_dialog_width_304")));
        setOwnerActivity(ownerActivity);

        this.config = config;

        // Collect comment results uploading.
        SdkCore.getInstance().resultCallback = new ResponseCallback<Void>() {
            @Override
            public void onResult(Result<Void> result) {
                boolean isSuccess = result.isSuccess();
                if (isSuccess) {
                    checkExperienceAgain();
                    dismiss();
                }
                // Shown for both outcomes; a failed upload leaves the dialog open.
                AppNavigator.showToastText(isSuccess ? config.commentSuccess : config.notComment);
            }
        };
    }

    /**
     * Null or empty text hides the button; otherwise the text is rendered as HTML and clicks go to
     * onClick.
     */
    private void bindButton(Button button, String text) {
        if (TextUtils.isEmpty(text)) {
            button.setVisibility(View.GONE);
        } else {
            button.setText(Html.fromHtml(text));
            button.setOnClickListener(this);
        }
    }

    @Override
    protected void onInitView() {
    }

    @Override
    protected void initData() {
        // Without a config nothing can be bound, so a broken-state toast is shown and the dialog
        // closes at once.
        if (config == null) {
            AppNavigator.showToast(ResourceHelper2.stringId("m4399_error_broken_state"));
            dismiss();
            return;
        }

        // Removed again in dismiss; while registered, a posted UserModel closes the dialog through
        // update.
        SdkCore.getInstance().addAccountObserver(this);

        ImageView closeBtn = findViewById(ResourceHelper2.viewId("m4399_ope_id_iv_close"));
        // Show close button conditionally.
        closeBtn.setVisibility(config.hasCloseButton ? View.VISIBLE : View.GONE);
        closeBtn.setOnClickListener(this);

        AlignTextView content = findViewById(ResourceHelper2.viewId("m4399_ope_id_atv_message"));
        content.setContent(config.content, ResourceHelper2.color("m4399_ope_color_333333"), 3f, 16);
        content.setOnALabelClick(this);

        Button gameBox = findViewById(ResourceHelper2.viewId("m4399_ope_id_btn_top"));
        Button login = findViewById(ResourceHelper2.viewId("m4399_ope_id_btn_negative"));
        Button loginAndRegister = findViewById(ResourceHelper2.viewId("m4399_ope_id_btn_positive"));
        bindButton(gameBox, config.firstButton.name);
        bindButton(login, config.secondButton.name);
        bindButton(loginAndRegister, config.thirdButton.name);
        // The divider is shown only when both the second and third buttons are visible.
        findViewById(ResourceHelper2.viewId("m4399_ope_id_line"))
                .setVisibility(login.getVisibility() == View.VISIBLE && loginAndRegister.getVisibility() == View.VISIBLE
                        ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onResult(Result<String> result) {
        // The string data is handed to the URL action handler together with SdkCore's activity and
        // this dialog.
        UrlActionHandler.handleUrl(SdkCore.getInstance().getActivity(), this, result.getData());
    }

    /**
     * Counts today's records in the experience-again preference.
     * <p>
     * Returns true once today's count has reached the configured times, false otherwise.
     */
    private boolean checkExperienceAgain() {
        String record = PreferenceHelper.readString(keyExperienceAgainTimes, "");

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        String today = sdf.format(new Date());

        if (!TextUtils.isEmpty(record)) {
            // The record is expected in the day,count form written below.
            String prev[] = record.split(",");

            // A record from today is counted up; an older one starts over below.
            if (prev[0].equals(today)) {
                // Example with times 3: today,1 becomes today,2 and returns false. today,2 becomes
                // today,3, calls recordNotPrompt and returns true. today,3 is left unchanged and
                // returns true.
                if (Integer.parseInt(prev[1]) < config.times) {
                    int currentValue = Integer.parseInt(prev[1]) + 1;
                    PreferenceHelper.writeString(keyExperienceAgainTimes, today + "," + currentValue);
                    if (currentValue < config.times) {
                        return false;
                    } else {
                        recordNotPrompt();
                    }
                }
                return true;
            }
        }
        // Reached with no record or with a record from another day; counting restarts at 1 and the
        // method returns false.
        PreferenceHelper.writeString(keyExperienceAgainTimes, today + "," + 1);
        return false;
    }

    /**
     * Adds at most one not-prompt per day, and the count carries over between days instead of
     * resetting. Example with totalTimes 2: yesterday,1 becomes today,2, and a later day finding 2
     * leaves it as is.
     */
    private void recordNotPrompt() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        String today = sdf.format(new Date());
        String record = PreferenceHelper.readString(keyNotPromptTimes, "");

        String current;
        if (!TextUtils.isEmpty(record)) {
            String prev[] = record.split(",");
            if (prev[0].equals(today)) {
                return;
            }
            if (Integer.parseInt(prev[1]) >= config.totalTimes) {
                return;
            }
            int currentValue = Integer.parseInt(prev[1]) + 1;
            current = today + "," + currentValue;
        } else {
            current = today + ",1";
        }
        PreferenceHelper.writeString(keyNotPromptTimes, current);
    }

    @Override
    public void dismiss() {
        // Notify the main module when the cycle is 0.
        if (config != null && config.cycle == 0) {
            SdkCore.getInstance().mainModule.promptPending();
        }
        // Every close path runs through here, so the account observer is removed whenever the
        // dialog is dismissed.
        SdkCore.getInstance().removeAccountObserver(this);
        super.dismiss();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == ResourceHelper2.viewId("m4399_ope_id_iv_close")) {
            // Closing with the X counts as an experience-again record, just as a successful upload
            // does.
            checkExperienceAgain();
            dismiss();
        } else if (id == ResourceHelper2.viewId("m4399_ope_id_btn_top")) {
            // The dialog stays open; the fragment reports back through SdkCore's resultCallback,
            // and that callback dismisses the dialog on success.
            AbsActivity.builder(getOwnerActivity(), OperateActivity.class)
                    .setEntryFragment(GameBoxFragment.class)
                    .setTheme2(ResourceHelper2.styleId("m4399.Operate.Theme.Activity.Translucent"))
                    .start();
        } else if (id == ResourceHelper2.viewId("m4399_ope_id_btn_negative")) {
            // Declining adds to the not-prompt record before closing.
            recordNotPrompt();
            dismiss();
        } else if (id == ResourceHelper2.viewId("m4399_ope_id_btn_positive")) {
            // Dismissed first; showCommentPrompt is reached only when checkExperienceAgain returns
            // false, that is while today's count is still below times.
            dismiss();

            if (checkExperienceAgain()) {
                return;
            }
            SdkCore.getInstance().mainModule.showCommentPrompt(config);
        }
    }

    @Override
    public void update(Observable o, Object arg) {
        // Close the dialog when a user model is posted.
        if (arg instanceof UserModel) {
            // Any throwable raised while dismissing is swallowed.
            try {
                dismiss();
            } catch (Throwable ignored) {
            }
        }
    }
}
