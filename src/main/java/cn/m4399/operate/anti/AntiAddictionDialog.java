/*
 * Shows the anti-addiction notice dialog, built from either a NoticeInfo or an AddictionModel,
 * with a title, a content text, an optional remaining-time area and an optional detail row. Texts
 * may hold the %before_start% placeholder. It is replaced with a formatted count of seconds and,
 * when that count is positive, refreshed on each tick by countdowns that share one
 * AppStateMonitor. When a countdown reaches its threshold, ticking stops and the user is rechecked
 * through the anti-cheat service, which may log accounts out before the dialog closes. Links in
 * button texts and label clicks in the aligned views are passed to UrlActionHandler.
 */
package cn.m4399.operate.anti;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cn.m4399.operate.AddictionModel;
import cn.m4399.operate.AppNavigator;
import cn.m4399.operate.ForumLink;
import cn.m4399.operate.Logger;
import cn.m4399.operate.NoticeInfo;
import cn.m4399.operate.PopupConfig2;
import cn.m4399.operate.ResourceIds;
import cn.m4399.operate.ResponseCallback;
import cn.m4399.operate.account.AccountFacade;
import cn.m4399.operate.account.AccountStatusChecks;
import cn.m4399.operate.assist.AssistController;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.UrlActionHandler;
import cn.m4399.operate.provider.AppStateMonitor;
import cn.m4399.operate.provider.SdkCore;
import cn.m4399.operate.result.Result;
import cn.m4399.operate.ui.base.ActionDialog;
import cn.m4399.operate.ui.base.BaseDialog;

/**
 * The dialog passes itself to the aligned views' label-click hooks in initData, and as a
 * ResponseCallback it receives the clicked URL string in onResult.
 */
public class AntiAddictionDialog extends ActionDialog
        implements ResponseCallback<String> {

    /**
     * 标题
     */
    public String titleText;
    /**
     * 内容
     */
    private final String contentText;
    /**
     * 查询详情
     */
    private final String detailText;
    /**
     * Attached to the detail row in initData, and only when detailText is non-empty.
     */
    private final View.OnClickListener detailClickListener;
    /**
     * 距离开始游戏的时间
     */
    public long beforeStartSec;
    /**
     * 剩余时间临界条件
     */
    public long thresholdSec;
    /**
     * 距离开始游戏的时间格式
     */
    public String timeFormat;
    /**
     * 剩余时间格式
     */
    public String remainingFormat;
    /**
     * 剩余时间title
     */
    public String remainingDoneTitle;
    /**
     * 剩余时间标题
     */
    public String remainingTitle;
    /**
     * 剩余时间文本
     */
    public String remainingTime;
    /**
     * Kept so onInitView and initData can decide whether button links are rewritten and whether
     * the bottom padding is added.
     */
    private final CharSequence negativeText;
    private final CharSequence positiveText;

    /**
     * Applied to the window background at the end of initData through setDimAmount.
     */
    private final float dimAmount;

    /**
     * Monitor shared by every countdown this dialog schedules; scheduleCountdown creates it when
     * it is null, and cancelCountdown sets it back to null.
     */
    private AppStateMonitor conditionTask;
    /**
     * Latest callback added to conditionTask; each scheduleCountdown call replaces it, and
     * cancelCountdown removes only this one.
     */
    private AppStateMonitor.AbsoluteConditionTask conditionCallback;

    /**
     * Builds the dialog from a NoticeInfo, with caller-supplied handlers for both buttons; the
     * wider width resource is chosen whenever the notice has tips text.
     */
    AntiAddictionDialog(
            Activity activity,
            NoticeInfo noticeInfo,
            View.OnClickListener detailClickListener,
            DialogInterface.OnClickListener cancelClick,
            DialogInterface.OnClickListener sureClick
    ) {
        super(
                activity,
                new BaseDialog.DialogBuilder().setContentLayout(
                        ResourceIds.layout("m4399_ope_aga_dialog")
                ).setWidth(ResourceIds.dimen(
                                TextUtils.isEmpty(noticeInfo.tips)
                                ? "m4399_dialog_width_normal"
                                : "m4399_ope_dialog_width_big")
                ).setNegativeButton(
                        noticeInfo.getFirstButtonText(),
                        cancelClick
                ).setPositiveButton(
                        noticeInfo.getSecondButtonText(),
                        sureClick));
        // Taps outside don't close the dialog, and the owner activity is set because link and URL
        // handling read getOwnerActivity().
        setCanceledOnTouchOutside(false);
        setOwnerActivity(activity);

        negativeText = noticeInfo.getFirstButtonText();
        positiveText = noticeInfo.getSecondButtonText();
        this.titleText = noticeInfo.content;
        this.contentText = noticeInfo.tips;
        ForumLink forumLink = noticeInfo.link;
        // A missing forum link leaves detailText empty, which keeps the detail row hidden.
        this.detailText = (forumLink == null) ? "" : forumLink.name;
        this.detailClickListener = detailClickListener;
        this.beforeStartSec = noticeInfo.beforeStart;
        this.thresholdSec = noticeInfo.beforeStartCountdown;
        this.timeFormat = noticeInfo.beforeStartFormat;
        this.remainingFormat = noticeInfo.beforeStartCountdownFormat;
        this.remainingDoneTitle = noticeInfo.beforeStartTitle;
        this.remainingTitle = noticeInfo.beforeStartCountdownTitle;
        this.remainingTime = noticeInfo.beforeStartText;
        this.dimAmount = noticeInfo.transparency;
        //账号同步退出
        if (SdkCore.getInstance().getLaunchInfo().fcm.doLogout && noticeInfo.doLogout) {
            AccountFacade.resetSync();
        }
    }

    /**
     * Builds the dialog from an AddictionModel. Button texts are parsed as HTML, the negative
     * button only cancels the dialog, and the width is always the normal one.
     */
    public AntiAddictionDialog(
            Activity activity,
            AddictionModel result,
            String title,
            View.OnClickListener detailClickListener,
            DialogInterface.OnClickListener sureClick
    ) {
        super(
                activity,
                new BaseDialog.DialogBuilder().setContentLayout(
                        ResourceIds.layout("m4399_ope_aga_dialog")
                ).setWidth(
                        ResourceIds.dimen("m4399_dialog_width_normal")
                ).setNegativeButton(
                        Html.fromHtml(result.button1Content),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        }
                ).setPositiveButton(
                        Html.fromHtml(result.button2Content),
                        sureClick));
        setCanceledOnTouchOutside(false);
        setOwnerActivity(activity);

        this.negativeText = Html.fromHtml(result.button1Content);
        this.positiveText = Html.fromHtml(result.button2Content);
        this.titleText = title;
        this.contentText = result.tips;
        // The detail label comes from a string resource and is used only when the model carries a
        // detail URL.
        this.detailText = TextUtils.isEmpty(result.detailUrl)
                ? ""
                : ResourceIds.string(
                        ResourceIds.stringId("m4399_ope_remain_time_check_detail"));
        this.detailClickListener = detailClickListener;
        this.beforeStartSec = result.beforeStart;
        this.thresholdSec = result.beforeStartCountdown;
        this.timeFormat = result.beforeStartFormat;
        this.remainingFormat = result.beforeStartCountdownFormat;
        this.remainingDoneTitle = result.beforeStartTitle;
        this.remainingTitle = result.beforeStartCountdownTitle;
        this.remainingTime = result.beforeStartText;
        this.dimAmount = result.transparency;
    }

    /**
     * 按天、时、分、秒
     */
    private String formatTime(long sec, String timeFormat) {
        // Each unit is the remainder left after the larger ones. For example, 90061 gives day 1,
        // hour 1, minute 1, second 1, so '%hour%:%min%' becomes '1:1', and whole days are dropped
        // unless %day% is in the format.
        long day = sec / (24 * 60 * 60);
        long hour = (sec % (24 * 60 * 60)) / (60 * 60);
        long minute = (sec % (60 * 60)) / 60;
        long second = sec % 60;

        // An empty format gives an empty string, and a format with none of the four placeholders
        // is returned unchanged.
        String time = "";
        if (TextUtils.isEmpty(timeFormat)) {
            return time;
        }
        if (timeFormat.contains("%day%") || timeFormat.contains("%hour%")
                || timeFormat.contains("%min%") || timeFormat.contains("%sec%")) {

            // Placeholders are replaced in day, hour, min, sec order; the first one present starts
            // from timeFormat, and each later one works on the partial result.
            if (timeFormat.contains("%day%")) {
                time = timeFormat.replace("%day%", day + "");
            }
            if (timeFormat.contains("%hour%")) {
                if (time.isEmpty()) {
                    time = timeFormat.replace("%hour%", hour + "");
                } else {
                    time = time.replace("%hour%", hour + "");
                }
            }
            if (timeFormat.contains("%min%")) {
                if (time.isEmpty()) {
                    time = timeFormat.replace("%min%", minute + "");
                } else {
                    time = time.replace("%min%", minute + "");
                }
            }
            if (timeFormat.contains("%sec%")) {
                if (time.isEmpty()) {
                    time = timeFormat.replace("%sec%", second + "");
                } else {
                    time = time.replace("%sec%", second + "");
                }
            }
            return time;

        } else {
            return timeFormat;
        }
    }

    /**
     * Writes the dim level into the window's layout params and passes them back, because changes
     * to the params take effect only through setAttributes.
     */
    private void setDimAmount(float dimAmount) {
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.dimAmount = dimAmount;
        window.setAttributes(params);
    }

    /* 将链接替换为不带下划线的可点击文本*/
    private void replaceUrlSpan(SpannableStringBuilder strBuilder, final URLSpan span) {
        // The new span keeps the URL span's start, end and flags, so the same text range stays
        // clickable; a click sends the span's URL to UrlActionHandler with the owner activity, and
        // no underline is drawn.
        int flags = strBuilder.getSpanFlags(span);
        ClickableSpan clickable = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                UrlActionHandler.handleUrl(getOwnerActivity(), this, span.getURL());
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false);
            }
        };
        strBuilder.setSpan(clickable, strBuilder.getSpanStart(span), strBuilder.getSpanEnd(span), flags);
        strBuilder.removeSpan(span);
    }

    /**
     * Rewrites every URLSpan in the view's text through replaceUrlSpan; text without any URLSpan
     * is left as it is, click listener included.
     */
    private void makeLinksClickable(TextView textView) {
        CharSequence text = textView.getText();
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(text);
        URLSpan[] spans = strBuilder.getSpans(0, text.length(), URLSpan.class);
        int spanNum = spans.length;
        if (spanNum > 0) {
            for (URLSpan span: spans) {
                replaceUrlSpan(strBuilder, span);
            }
            textView.setText(strBuilder);
            // Set font background color to transparent.
            textView.setHighlightColor(
                    ResourceIds.color(android.R.color.transparent)
            );
            // Make span-link in the TextView be clickable or hold pointer to do something.
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            // Remove the view's own click listener.
            textView.setOnClickListener(null);
        }
    }

    /**
     * Counts up toward threshold seconds and rewrites contentView with the time left, clamped at
     * zero. A title view is passed only for the remaining-time area; the text then stays unchanged
     * while at least thresholdSec seconds are left and uses remainingFormat after that.
     */
    private void scheduleCountdown(final TextView titleView, final View contentView, final long threshold, final String target, final String replacement) {
        if (conditionTask == null) {
            conditionTask = new AppStateMonitor(1L);
        }
        conditionCallback = new AppStateMonitor.AbsoluteConditionTask(threshold) {

            @Override
            public void onTick(boolean all, long passed, long curSec, long thisSec) {

                Logger.verbose(
                        "====== AbsoluteConditionTask %s: Do task when threshold(%s sec) reached, now sleepSec: %s sec",
                        hashCode(), threshold, curSec);
                // The null check lets the stop-and-verify step run once, since cancelCountdown
                // nulls conditionTask and later ticks skip this branch.
                if (curSec >= threshold && conditionTask != null) {
                    cancelCountdown();
                    verifyAccount();
                }
                // The display is still refreshed on the tick that reaches the threshold, showing
                // zero once curSec is past it.
                long left = threshold - curSec;
                if (contentView instanceof AlignTextView) {
                    AlignTextView contentTV = (AlignTextView) contentView;
                    if (target.contains(replacement)) {
                        contentTV.showText(
                                target.replaceAll(replacement, formatTime((left < 0) ? 0 : left, timeFormat)),
                                ResourceIds.colorOf("m4399_ope_color_666666"),
                                4f,
                                14
                        ); // 刷新显示
                    }
                } else if (contentView instanceof TextView) {
                    TextView contentTV = (TextView) contentView;
                    String time = "";
                    if (titleView != null) {
                        // Example with threshold 600 and thresholdSec 60: ticks with 60 or more
                        // seconds left change nothing; at 59 left, the title switches to
                        // remainingTitle and the text starts showing remainingFormat.
                        if (left == thresholdSec - 1) {
                            // 倒计时进入临界值时切换标题
                            titleView.setText(remainingTitle);
                        }
                        if (left >= thresholdSec) {
                            return;
                        }
                        time = formatTime((left < 0) ? 0 : left, remainingFormat);
                    } else if (target.contains(replacement)) {
                        time = target.replaceAll(replacement, formatTime((left < 0) ? 0 : left, timeFormat));
                    } else {
                        return;
                    }
                    contentTV.setText(Html.fromHtml(time)); // 刷新显示
                }
            }
        };

        // Registration and start happen on every call, so the title, content and remaining-time
        // countdowns all tick on the same monitor.
        conditionTask.addTickListener(conditionCallback);
        conditionTask.startImmediately();
    }

    /**
     * Rechecks the current user after a countdown ends. An invalid session only shows the server
     * message and leaves the dialog open. Any other result first logs all accounts out if the
     * check reports completion, then closes the dialog and resets the anti-cheat state.
     */
    private void verifyAccount() {
        SdkCore.getInstance().getAntiCheat().checkUser(
                SdkCore.getInstance().getUser(), true, false,
                new ResponseCallback<PopupConfig2>() {
                    @Override
                    public void onResult(Result<PopupConfig2> result) {
                        if (AccountStatusChecks.isSessionInvalid(result)) {
                            AppNavigator.showToastText(result.getMessage());
                        } else {
                            if (AccountStatusChecks.isCompleted(result)) {
                                AccountStatusChecks.logoutAll();
                            }
                            dismiss();
                            SdkCore.getInstance().getAntiCheat().reset();
                        }
                    }
                });
    }

    /**
     * Does nothing unless both the monitor and the callback are set; otherwise it stops ticking,
     * removes the callback and clears both fields, so a second call is a no-op.
     */
    private void cancelCountdown() {
        if (conditionTask == null || conditionCallback == null) {
            return;
        }
        conditionTask.stopTicking();
        conditionTask.removeTickListener(conditionCallback);
        conditionTask = null;
        conditionCallback = null;
    }

    @Override
    protected void onInitView() {
        // Runs after the base setup so the button TextViews exist; a button with empty text is
        // skipped.
        super.onInitView();
        if (!TextUtils.isEmpty(negativeText)) {
            makeLinksClickable(
                    (TextView) findViewById(ResourceIds.id("m4399_id_tv_negative"))
            );
        }
        if (!TextUtils.isEmpty(positiveText)) {
            makeLinksClickable(
                    (TextView) findViewById(ResourceIds.id("m4399_id_tv_positive"))
            );
        }
    }

    @Override
    public void onResult(Result<String> result) {
        // Opens the URL that a label click delivers, using the owner activity set in the
        // constructors.
        UrlActionHandler.handleUrl(getOwnerActivity(), this, result.getData());
    }

    @Override
    public void dismiss() {
        // Close after a short delay, stopping the countdown first.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                cancelCountdown();
                // Any Throwable raised by the base dismissal is caught and dropped.
                try {
                    AntiAddictionDialog.super.dismiss();
                } catch (Throwable ignored) { }
            }
        }, 800);
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        // Touches go to the account wrapper first; the base handling still decides the return
        // value.
        SdkCore.getInstance().getAccountWrapper()
                .dispatchTouch(event);
        return super.onTouchEvent(event);
    }

    @Override
    protected void initData() {
        // When both button texts are empty, 20 dp of bottom padding is added to the parent layout.
        if (TextUtils.isEmpty(negativeText) && TextUtils.isEmpty(positiveText)) {
            findViewById(ResourceIds.id("m4399_ope_id_fll_aga_parent")).setPadding(
                    0, 0, 0, ResourceIds.dp(20.0F)
            );
        }

        AlignTextView titleTV = (AlignTextView) findViewById(
                ResourceIds.id("m4399_ope_id_atv_title")
        );
        // The first render uses the full beforeStartSec, and the countdown scheduled below keeps
        // updating the same view.
        String title = titleText;
        if (!TextUtils.isEmpty(titleText) && titleText.contains("%before_start%")) {
            title = titleText.replaceAll(
                    "%before_start%", formatTime(beforeStartSec, timeFormat)
            );
        }
        titleTV.setContent(
                title,
                ResourceIds.colorOf("m4399_ope_color_666666"),
                4f,
                15
        );

        // A countdown starts only when time is left and the text actually holds the placeholder.
        if (beforeStartSec > 0 && !TextUtils.isEmpty(titleText) && titleText.contains(
                "%before_start%")) {
            scheduleCountdown(null, titleTV, beforeStartSec, titleText, "%before_start%");
        }

        AlignTextView contentTV = (AlignTextView) findViewById(
                ResourceIds.id("m4399_ope_id_atv_content")
        );
        String content = contentText;
        if (!TextUtils.isEmpty(contentText) && contentText.contains("%before_start%")) {
            content = contentText.replaceAll(
                    "%before_start%", formatTime(beforeStartSec, timeFormat)
            );
        }
        contentTV.setContent(
                content,
                ResourceIds.colorOf("m4399_ope_color_888888"),
                3f,
                12
        );

        if (beforeStartSec > 0 && !TextUtils.isEmpty(contentText) && contentText.contains(
                "%before_start%")) {
            scheduleCountdown(null, contentTV, beforeStartSec, contentText, "%before_start%");
        }
        // Enable link click on the aligned-textview.
        titleTV.setOnALabelClick(this);
        contentTV.setOnALabelClick(this);

        // The remaining-time area is filled only when both beforeStartSec and thresholdSec are
        // positive; otherwise it keeps the visibility set in the layout.
        if (beforeStartSec > 0 && thresholdSec > 0) {
            TextView remainingTitleTV = findViewById(ResourceIds.id("m4399_ope_id_tv_remaining_title"));
            TextView remainingTimeTV = findViewById(ResourceIds.id("m4399_ope_id_tv_remaining_time"));
            // Example: beforeStartSec 600 and thresholdSec 60 give canCheck true, so
            // remainingDoneTitle shows first, and the title view is handed to the countdown, which
            // switches it to remainingTitle once under 60 seconds are left. With beforeStartSec
            // 30, remainingTitle shows from the start and no title view is passed.
            boolean canCheck = beforeStartSec >= thresholdSec;
            String finalTittle = (canCheck) ? remainingDoneTitle : remainingTitle;
            remainingTitleTV.setVisibility(
                    TextUtils.isEmpty(finalTittle) ? View.GONE : View.VISIBLE
            );
            remainingTitleTV.setText(Html.fromHtml(finalTittle));

            // The time text is scheduled even without the placeholder; when a title view is
            // passed, the countdown still rewrites it through remainingFormat.
            boolean hasRemaining = !TextUtils.isEmpty(remainingTime);
            remainingTimeTV.setVisibility(hasRemaining ? View.VISIBLE : View.GONE);
            if (hasRemaining) {
                String remaining = remainingTime;
                if (remainingTime.contains("%before_start%")) {
                    remaining = remainingTime.replaceAll(
                            "%before_start%", formatTime(beforeStartSec, timeFormat)
                    );
                }
                remainingTimeTV.setText(Html.fromHtml(remaining));
                scheduleCountdown(
                        (canCheck) ? remainingTitleTV : null, remainingTimeTV, beforeStartSec, remainingTime, "%before_start%"
                );
            }
            // The container is hidden only when both of its child views are gone.
            boolean remainingAreaVisibility = (remainingTitleTV.getVisibility() == View.VISIBLE || remainingTimeTV.getVisibility() == View.VISIBLE);
            findViewById(ResourceIds.id("m4399_ope_id_ll_remaining")).setVisibility(
                    remainingAreaVisibility ? View.VISIBLE : View.GONE
            );
        }

        TextView detailBtn = (TextView) findViewById(
                ResourceIds.id("m4399_ope_id_tv_detail")
        );
        // The detail row appears only with non-empty detailText, and a click anywhere on the row
        // runs detailClickListener.
        if (!TextUtils.isEmpty(detailText)) {
            detailBtn.setText(detailText);
            View parent = findViewById(ResourceIds.id("m4399_ope_id_ll_detail"));
            parent.setVisibility(View.VISIBLE);
            parent.setOnClickListener(detailClickListener);
        }

        // Set dim amount of the dialog background.
        setDimAmount(dimAmount);

        // Reports the ANTI show reason as cleared to the account wrapper once all views are filled
        // in.
        SdkCore.getInstance().getAccountWrapper().onReasonCleared(
                AssistController.ShowReason.ANTI
        );
    }
}
