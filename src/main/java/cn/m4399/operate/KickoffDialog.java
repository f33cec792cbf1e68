/*
 * Shows a single message dialog whose positive button counts down from a number of seconds. Either
 * a tap or the countdown reaching zero closes the user center through a broadcast and turns
 * account sync off. show6 keeps at most one instance up through the static isShowing flag. The
 * inner CountdownTimer, started in initData, posts one-second ticks on the button's TextView until
 * dismiss cancels them.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.widget.TextView;

import cn.m4399.operate.account.AccountFacade;
import cn.m4399.operate.provider.SdkCore;
import cn.m4399.operate.ui.base.BaseDialog;
import cn.m4399.operate.ui.base.MessageDialog;

class KickoffDialog extends MessageDialog {
    /**
     * Static, so it spans all instances; set after show and cleared by the dismiss listener.
     */
    private static boolean isShowing;

    private final String userName;
    private final int countdownSeconds;
    private CountdownTimer countdown;

    public KickoffDialog(final Activity activity, String title, String user,
                         int countdown) {
        super(activity, new BaseDialog.DialogBuilder().setTitle2(title)
                .setPositiveButton(user, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        UserCenterDialog.sendCloseBroadcast(activity);

                        AccountFacade.setSyncState(false);
                        dialog.dismiss();
                    }
                }));
        this.userName = user;
        this.countdownSeconds = countdown;
        setOwnerActivity(activity);
    }

    synchronized static void show6(String title, String userName, int countdown) {
        Activity activity = SdkCore.getInstance().getActivity();
        // A dead activity or an already visible dialog makes the call do nothing; the method is
        // synchronized, so two calls cannot both pass this check.
        if (AppCheck.isActivityAlive(activity) && !isShowing) {
            KickoffDialog dialog = new KickoffDialog(activity, title, userName, countdown);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    isShowing = false;
                }
            });
            dialog.show();
            isShowing = true;
        }
    }

    @Override
    public void dismiss() {
        // Removes pending ticks so a dismissed dialog is no longer updated or dismissed again by
        // the timer.
        countdown.cancelCountdown();
        super.dismiss();
    }

    @Override
    protected void initData() {
        super.initData();

        TextView textView = (TextView) findViewById(ResourceIds.getId("m4399_id_tv_positive"));
        countdown = new CountdownTimer(textView);
        countdown.startCountdown();
    }

    private class CountdownTimer {
        private final TextView textView;
        private int remaining;

        CountdownTimer(TextView textView) {
            this.textView = textView;
            this.remaining = countdownSeconds;
        }

        void startCountdown() {
            final int fmtRes = ResourceIds.getStringId("m4399_ope_init_kickoff_fmt");
            textView.setText(ResourceIds.formatString(fmtRes, userName, remaining));
            textView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // With 3 seconds, the button shows 3, then 2, then 1, and on the third tick
                    // remaining reaches 0 and the dialog closes. A start value of 0 or less goes
                    // negative on the first tick, matches neither branch and stops the countdown
                    // with the dialog still open.
                    if (--remaining > 0) {
                        textView.setText(ResourceIds.formatString(fmtRes, userName, remaining));
                        textView.postDelayed(this, 1000);
                    } else if (remaining == 0) {
                        dismiss();
                        UserCenterDialog.sendCloseBroadcast(SdkCore.getInstance().getActivity());
                        AccountFacade.setSyncState(false);
                    }
                }
            }, 1000);
        }

        void cancelCountdown() {
            Handler handler = textView.getHandler();
            if (null != handler) {
                // Passing null clears everything queued on the view's handler, not just this
                // timer's runnable.
                handler.removeCallbacksAndMessages(null);
            }
        }
    }
}
