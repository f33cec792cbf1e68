/*
 * Shows a floating banner view in the current activity's window through WindowManager, one banner
 * at a time. Callers build it with the chained setters, then call show or showDelayed. While one
 * banner is attached, the static sShowing flag sends later banners to EventQueue. dismiss removes
 * the view and then shows the next queued banner. Countdown helpers drive the negative button's
 * label once per second and end by scheduling dismiss. An optional slide-in moves the window in
 * from the left edge in small steps.
 */
package cn.m4399.operate;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import cn.m4399.operate.provider.SdkCore;

public class BannerWindow {
    /**
     * Upper limit of the stored close counter.
     */
    public static final int MAX_CLOSE_COUNT = 3;
    /**
     * Preference key for a counter that a negative-button click raises, when autoPay is set, until
     * it reaches MAX_CLOSE_COUNT.
     */
    public static final String CLOSE_COUNTER_KEY = "KEY_CLOSE_COUNTER";
    private static final long ONE_SECOND_MS = 1000;
    /**
     * True only between a successful addView in show and the removal in dismiss; dismiss returns
     * early while it is false, so a repeated dismiss does nothing.
     */
    public boolean mAttached;
    /**
     * Set by showDelayed. It stops show from applying the default left margin, and makes a queued
     * banner dismiss itself five seconds after dismiss shows it.
     */
    public boolean mAutoReshow;
    /**
     * Static, so it is shared by every banner; while true, show queues the caller instead of
     * attaching a second view.
     */
    private static boolean sShowing;
    /**
     * The slide choice of the most recent show call, reused by dismiss when it shows the next
     * queued banner.
     */
    private static boolean sSlideIn;
    private View mBannerView;
    private WindowManager mWindowManager;
    private final WindowManager.LayoutParams mLayoutParams = new WindowManager.LayoutParams();

    private BannerWindow() {
        mLayoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        mLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        mLayoutParams.gravity = Gravity.END | Gravity.TOP;
        // Default window animation; setWindowAnimations can replace it before show.
        mLayoutParams.windowAnimations = ResourceHelper2.getStyleId("m4399AnimBanner");
    }

    /**
     * Moves x by offsetX/8 every 20 ms (first step after 10 ms) and snaps to `to` once x reaches
     * -1 or more. For example, width 320 and to 24: x goes -320, -280, and so on to -40, then 0,
     * which snaps to 24 after eight steps.
     */
    private void animateSlide(int offsetX, int to) {
        // Bound to the calling thread's looper, so this is expected to run on the UI thread that
        // called show.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mLayoutParams.x = mLayoutParams.x + offsetX / 8;
                mLayoutParams.x = mLayoutParams.x >= -1 ? to : mLayoutParams.x;
                try {
                    mWindowManager.updateViewLayout(mBannerView, mLayoutParams);
                } catch (Throwable e) {
                    e.printStackTrace();
                }

                if (mLayoutParams.x < -1) {
                    handler.postDelayed(this, 20);
                } else {
                    handler.removeCallbacks(this);
                }
            }
        }, 10);
    }

    public static BannerWindow create() {
        return new BannerWindow();
    }

    public BannerWindow setGravity(int gravity) {
        this.mLayoutParams.gravity = gravity;
        return this;
    }

    /**
     * Does nothing when no banner view is set yet or the id is not found in it, so setBannerView
     * must come first.
     */
    public BannerWindow setViewClickListener(int id, View.OnClickListener listener) {
        if (mBannerView != null) {
            View view = mBannerView.findViewById(id);
            if (view != null) {
                view.setOnClickListener(listener);
            }
        }
        return this;
    }

    public BannerWindow dismissAfter(long timeMillis) {
        // Posts to the main looper so that the removal happens on the UI thread whatever thread
        // calls this.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                BannerWindow.this.dismiss();
            }
        }, timeMillis);

        return this;
    }

    /**
     * Countdown on the negative button of the banner view, which dismisses the banner when it ends.
     * @param milliseconds in milliseconds, the total time for countdown.
     * @param autoPay whether a click on the negative button increments the close counter (up to 3).
     * @return the banner object.
     */
    public BannerWindow setCountdownAction(long milliseconds, final boolean autoPay) {
        // mBannerView is used without a null check here, so setBannerView must run before this
        // method.
        final TextView negativeView = (TextView) mBannerView.findViewById(ResourceHelper2.getId("m4399_ope_id_banner_action_negative"));
        if (negativeView != null) {
            // Whole seconds, rounded down: 5000 ms gives 5, while anything under 1000 ms gives 0,
            // and then the runnable neither updates the label nor dismisses.
            final long seconds = milliseconds / ONE_SECOND_MS;
            negativeView.setText(ResourceHelper2.formatString(ResourceHelper2.getStringId("m4399_ope_close_count"), seconds));

            final Runnable runnable = new Runnable() {
                long remainingSec = seconds;
                @Override
                public void run() {
                    if (remainingSec > 1) {
                        negativeView.setText(ResourceHelper2.formatString(ResourceHelper2.getStringId("m4399_ope_close_count"), --remainingSec));
                        negativeView.postDelayed(this, ONE_SECOND_MS);
                    } else if (remainingSec == 1) {
                        negativeView.removeCallbacks(this);
                        dismissAfter(ONE_SECOND_MS);
                    }
                }
            };
            negativeView.postDelayed(runnable, ONE_SECOND_MS);

            negativeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The counter is read fresh on each click and never raised past
                    // MAX_CLOSE_COUNT.
                    if (autoPay && PreferenceHelper.readInt(CLOSE_COUNTER_KEY, 0) < MAX_CLOSE_COUNT) {
                        PreferenceHelper.writeInt(CLOSE_COUNTER_KEY, PreferenceHelper.readInt(CLOSE_COUNTER_KEY, 0) + 1);
                    }
                    // Stops the pending countdown tick so that it cannot schedule a second dismiss
                    // after this one.
                    negativeView.removeCallbacks(runnable);
                    dismiss();
                }
            });
        }
        return this;
    }

    public BannerWindow setPositiveListener(View.OnClickListener listener) {
        return setViewClickListener(ResourceHelper2.getId("m4399_ope_id_banner_action_positive"), listener);
    }

    public BannerWindow setBannerView(View bannerView) {
        this.mBannerView = bannerView;
        return this;
    }

    /**
     * Show countdown visually on the negative button.
     *
     * @param message format: `negative button text` or `negative button text[%1$d]`
     * @param milliseconds zero or less for no countdown
     * @return the banner
     */
    public BannerWindow setNegativeCountdown(final String message, long milliseconds) {
        // As in setCountdownAction, mBannerView must already be set; a layout without the negative
        // button leaves the banner unchanged.
        final TextView negativeView = (TextView) mBannerView.findViewById(ResourceHelper2.getId("m4399_ope_id_banner_action_negative"));
        if (negativeView == null) {
            return this;
        }

        View.OnClickListener listener;
        if (milliseconds > 0) {
            final long seconds = milliseconds / ONE_SECOND_MS;
            // The message is a format string taking the seconds as its argument and may contain
            // HTML. For example, "Close[%1$d]" with 3000 ms first shows "Close[3]".
            negativeView.setText(Html.fromHtml(String.format(message, seconds)));
            final Runnable runnable = new Runnable() {
                long remainingSec = seconds;

                @Override
                public void run() {
                    if (remainingSec > 1) {
                        negativeView.setText(Html.fromHtml(String.format(message, --remainingSec)));
                        negativeView.postDelayed(this, ONE_SECOND_MS);
                    } else if (remainingSec == 1) {
                        negativeView.removeCallbacks(this);
                        dismissAfter(ONE_SECOND_MS);
                    }
                }
            };
            negativeView.postDelayed(runnable, ONE_SECOND_MS);

            listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    negativeView.removeCallbacks(runnable);
                    dismiss();
                }
            };
        } else {
            // Without a countdown the message is shown as plain text, neither formatted nor parsed
            // as HTML.
            negativeView.setText(message);
            listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            };
        }
        negativeView.setOnClickListener(listener);

        return this;
    }

    @SuppressLint("WrongConstant")
    public BannerWindow show(boolean slideIn) {
        try {
            sSlideIn = slideIn;

            // Nothing is shown when there is no view or the SDK's current activity is no longer
            // alive.
            Activity activity = SdkCore.getInstance().getActivity();
            if (mBannerView == null || !AppCheck.isActivityAlive(activity)) {
                return this;
            }

            // Fetched before the queue check, so a queued banner already has its window manager
            // when it is shown later.
            mWindowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
            if (sShowing) {
                EventQueue.getInstance().add(this);
                return this;
            }

            if (mWindowManager != null) {
                mLayoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
                mLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
                mLayoutParams.format = PixelFormat.TRANSLUCENT;
                // A panel window is attached to the activity's decor view token, so the banner
                // lives and dies with that activity window.
                mLayoutParams.token = activity.getWindow().getDecorView().getWindowToken();

                int width = activity.getResources().getDimensionPixelOffset(ResourceHelper2.getDimenId("m4399_ope_banner_width"));
                // The default left margin is applied only when no x was set through setX and the
                // banner is not a delayed re-show.
                if (mLayoutParams.x == 0 && !mAutoReshow) {
                    mLayoutParams.x = activity.getResources().getDimensionPixelOffset(ResourceHelper2.getDimenId("m4399_ope_banner_margin_left"));
                }
                int to = mLayoutParams.x;
                if (sSlideIn) {
                    // Starts fully off-screen to the left by the banner width; animateSlide then
                    // brings x back to `to`.
                    mLayoutParams.x = -width;
                }
                // The vertical offset is read from the same margin dimension used for x above.
                mLayoutParams.y = activity.getResources().getDimensionPixelOffset(ResourceHelper2.getDimenId("m4399_ope_banner_margin_left"));
                // In notch-compatible mode, the status bar height is added when a navigation bar
                // is reported, or for one specific device model when it is not.
                if (OperateSdk4.getInstance().getAccountCallback().isCompatNotch()) {
                    if (StatusBarHelper.getNavBarHeight() != 0) {
                        mLayoutParams.y += StatusBarHelper.getStatusBarHeight(activity);
                    } else {
                        if (DeviceInfo.model.equals("ZTE A7000")) {
                            mLayoutParams.y += StatusBarHelper.getStatusBarHeight(activity);
                        }
                    }
                }
                // The timestamp gives each banner window a different title.
                mLayoutParams.setTitle("BannerNotification:" + System.currentTimeMillis());
                mWindowManager.addView(mBannerView, mLayoutParams);

                if (sSlideIn) {
                    animateSlide(width, to);
                }

                // Set only after addView succeeds; if addView throws, the catch below leaves both
                // flags false.
                sShowing = true;
                mAttached = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return this;
    }

    public void hideAll() {
        // Empties the queue first, so dismiss finds no next banner and nothing else appears.
        EventQueue.getInstance().clear();
        dismiss();
    }

    /**
     * Set positive button.
     *
     * @param text if empty, the text is left unchanged
     * @param listener click callback
     */
    public void setPositiveButton(Spanned text, View.OnClickListener listener) {
        if (mBannerView != null) {
            TextView action = mBannerView.findViewById(ResourceHelper2.getId("m4399_ope_id_banner_action_positive"));
            if (action != null) {
                if (!TextUtils.isEmpty(text)) {
                    action.setText(text);
                }
                action.setOnClickListener(listener);
            }
        }
    }

    public BannerWindow setWidth(int width) {
        this.mLayoutParams.width = width;
        return this;
    }

    public BannerWindow dismiss() {
        if (!mAttached) {
            return this;
        }

        if (mWindowManager != null && mBannerView != null) {
            try {
                mWindowManager.removeView(mBannerView);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        sShowing = false;
        mAttached = false;
        // Shows the next queued banner with the last slide choice. A queued banner that came
        // through showDelayed is removed after 5000 ms unless it has already been dismissed.
        final BannerWindow next = EventQueue.getInstance().next();
        if (next != null) {
            next.show(sSlideIn);
            if (next.mAutoReshow) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (next.mAttached) {
                            next.dismiss();
                        }
                    }
                }, 5000);

            }
        }

        return this;
    }

    public BannerWindow setX(int x) {
        this.mLayoutParams.x = x;
        return this;
    }

    public BannerWindow setWindowAnimations(int animId) {
        this.mLayoutParams.windowAnimations = animId;
        return this;
    }

    public BannerWindow showDelayed(long delayedMillis) {
        // Marks this banner as a re-show before the delayed show runs; see mAutoReshow.
        mAutoReshow = true;
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                show(false);
            }
        }, delayedMillis);

        return this;
    }
}
