/*
 * Runs an app upgrade dialog through a series of Action objects that rewrite the same state text,
 * progress area, title and positive button. initData performs CheckUpdateAction, whose button
 * calls Upgrader.checkUpgrade. On success the dialog moves to InstallAction if a local package
 * exists, or to PatchSizeAction otherwise, which starts a download through trafficWarningListener
 * and startUpgrade. downloadCallback feeds a ProgressUpdater and, on success, hands over to
 * InstallAction(true), which calls Upgrader.installUpgrade with installCallback. upgradeInfo,
 * retryCounter and sShowDownloadedSize are shared by these stages, and a compulsory upgrade drops
 * the negative button and needs a double back press to exit the app.
 */
package cn.m4399.operate.main.upgrade;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cn.m4399.operate.AccountInfo;
import cn.m4399.operate.ActionCallback;
import cn.m4399.operate.AppNavigator;
import cn.m4399.operate.AppUtils;
import cn.m4399.operate.ClickEventReporter;
import cn.m4399.operate.DeviceInfo;
import cn.m4399.operate.GameBoxLauncher;
import cn.m4399.operate.ImageLoader;
import cn.m4399.operate.Logger;
import cn.m4399.operate.ResourceIds;
import cn.m4399.operate.DujiaTracker;
import cn.m4399.operate.StringKit;
import cn.m4399.operate.provider.SdkCore;
import cn.m4399.operate.ui.base.BaseDialog;
import cn.m4399.operate.ui.base.MessageDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Keeps one mutable UpgradeModel and switches the views of a single dialog from stage to stage;
 * the only other window it opens is the mobile-traffic confirmation.
 */
class DownloadUpgradeDialog extends BaseDialog {

    // Whether the downloaded size is shown again when the window regains focus.
    private boolean sShowDownloadedSize = false;

    // The interval between back presses to exit on a forced upgrade.
    private static final long BACK_PRESS_INTERVAL_MS = 2 * 1000;
    // Limits retries for downloading and installing.
    private final RetryCounter retryCounter = new RetryCounter();
    /**
     * Set by the constructor and replaced by the check result on code 200; later actions and
     * callbacks read this field rather than a captured copy, so they see the newest model.
     */
    private UpgradeModel upgradeInfo;
    /**
     * Starts at 0, so the first back press always falls outside the interval and only shows the
     * hint.
     */
    private long lastBackPressTime = 0L;

    public DownloadUpgradeDialog(@NonNull Activity context, final UpgradeModel upgradeInfo) {
        // Passes !isCompel() to setCancelable2, so optional and compulsory upgrades build the
        // dialog differently, while back presses are still handled in onBackPressed.
        super(context,
                new DialogBuilder().setCancelable2(!upgradeInfo.isCompel())
                        .setWidth(ResourceIds.dimenId("m4399_dialog_width_medium"))
                        .setContentLayout(ResourceIds.layoutId("m4399_ope_upgrade_dialog_native")));
        // Makes getOwnerActivity return this activity, which the traffic warning dialog and the
        // game box launcher depend on.
        setOwnerActivity(context);

        this.upgradeInfo = upgradeInfo;
    }

    private String formatString(String fmt, Object... args) {
        // Uses the default locale, so in locales with a comma decimal separator "%.1fM" gives text
        // such as "1,5M".
        return String.format(Locale.getDefault(), fmt, args);
    }

    private void performAction(Action action) {
        action.perform();
    }

    // Set and enable positive button
    private void setPositiveButton(int res, View.OnClickListener listener) {
        // Every call re-enables the button and replaces its listener, so only the listener of the
        // latest stage reacts to a click.
        TextView positive = (TextView) findViewById(ResourceIds.viewId("m4399_id_tv_positive"));
        positive.setEnabled(true);
        positive.setText(res);
        positive.setOnClickListener(listener);
    }

    private void setDownloading(boolean downloading) {
        // Show positive button or not.
        setInvisible(ResourceIds.viewId("m4399_id_tv_positive"), !downloading);

        final ImageView imgComplete = (ImageView) findViewById(ResourceIds.viewId("m4399_id_iv_cpb"));
        if (downloading) {
            ImageLoader.startAnimation(imgComplete);
            setInvisible(ResourceIds.viewId("m4399_id_iv_cpb"), true);
        } else {
            setInvisible(ResourceIds.viewId("m4399_id_iv_cpb"), false);
            // Clearing the drawable as well as passing false to setInvisible leaves nothing for
            // onWindowFocusChanged to animate.
            imgComplete.setImageDrawable(null);
        }
    }

    /**
     * Reached only through trafficWarningListener, either directly or after the user confirms the
     * mobile-traffic warning.
     */
    private void startUpgrade() {
        ClickEventReporter.reportClick(68);
        Upgrader.downloadUpgrade(upgradeInfo, downloadCallback);

        // The progress container is switched before any download callback arrives, so
        // ProgressUpdater writes into views that are already set up.
        setInvisible(ResourceIds.viewId("m4399_ope_upd_ll_container_progress"), true);
        setDownloading(true);
    }

    @Override
    protected void onInitView() {
        setCanceledOnTouchOutside(false);

        // Necessary widget
        inflateStub(ResourceIds.viewId("m4399_id_stub_positive_container"));
        // Show negative button if update optionally.
        if (!upgradeInfo.isCompel()) {
            // The negative button and its divider exist only for optional upgrades; the else
            // branch gives the lone positive button a single-button background instead.
            inflateStub(ResourceIds.viewId("m4399_id_stub_negative_container"));
            inflateStub(ResourceIds.viewId("m4399_id_stub_vertical_divider"));

            final TextView negative = (TextView) findViewById(ResourceIds.viewId("m4399_id_tv_negative"));
            negative.setText(ResourceIds.stringId("m4399_ope_upd_action_next_time"));
            negative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismiss the dialog if negative button was clicked
                    dismiss();
                }
            });
        } else {
            // Single button background if compel.
            findViewById(ResourceIds.viewId("m4399_id_tv_positive"))
                    .setBackgroundResource(ResourceIds.drawableId("m4399_ope_support_dialog_btn_single_bg"));
        }
    }

    @Override
    public void onBackPressed() {
        if (upgradeInfo.isCompel()) {
            long now = System.currentTimeMillis();
            // Example: a press at 10,000 ms shows the hint and records 10,000; a press at 11,500
            // (gap 1,500 < 2,000) exits, but a press at 12,500 only shows the hint again and
            // records 12,500.
            if (now - lastBackPressTime < BACK_PRESS_INTERVAL_MS) {
                // Exit the app on a second press within the interval.
                dismiss();

                // The app is exited through the activity held by SdkCore, not through this
                // dialog's owner activity.
                Activity activity = SdkCore.getInstance().getActivity();
                AppUtils.exitApp(activity);
            } else {
                AppNavigator.showToast(ResourceIds.stringId("m4399_ope_upd_force_hint"));
                lastBackPressTime = now;
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // For animating
        ImageView imgComplete = findViewById(ResourceIds.viewId("m4399_id_iv_cpb"));
        // The spinner animation is restarted only when the image is visible, so a dialog that is
        // not downloading is left alone.
        if (imgComplete != null && imgComplete.getVisibility() == View.VISIBLE) {
            ImageLoader.startAnimation(imgComplete);
        }

        // Re-renders the downloaded size on every focus change once this dialog's InstallAction has
        // been created, until the install is ready. The text is the same as the one
        // InstallAction.perform builds.
        if (sShowDownloadedSize) {
            int primaryColor = ResourceIds.resolveColor(ResourceIds.colorId("m4399_ope_color_primary"));
            // Example: 15,728,640 downloaded bytes divided by 1,048,576 give "15.0M".
            String apkSize = formatString("%.1fM", upgradeInfo.getDownloadedBytes() / 1048576F);

            CharSequence spanned = StringKit.formatWithStyles(ResourceIds.stringId("m4399_ope_upd_fmt_apk_size_downloaded"),
                    new Pair<>(apkSize, new CharacterStyle[]{new ForegroundColorSpan(primaryColor)}),
                    new Pair<>(ResourceIds.getString(ResourceIds.stringId("m4399_ope_upd_fmt_downloaded")), new CharacterStyle[]{new ForegroundColorSpan(primaryColor)})
            );
            setText3(ResourceIds.viewId("m4399_ope_upd_tv_state"), spanned);
        }
    }

    @Override
    protected void initData() {
        final View box = findViewById(ResourceIds.viewId("m4399_ope_id_ll_box_upgrade"));
        // The game box entry is shown only when the model asks for it, but its click listener is
        // attached either way.
        box.setVisibility(upgradeInfo.isBoxShown() ? View.VISIBLE : View.GONE);
        box.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DujiaTracker.sendStat(DujiaTracker.UPDATE_YXH_LABEL);
                ClickEventReporter.reportClick(68);
                new GameBoxLauncher()
                        .withGameDetail(ResourceIds.stringId("m4399_ope_upd_check_external_update_trace"))
                        .withGameDetail()
                        .launchOnUiThread(getOwnerActivity());
            }
        });

        // Message
        final TextView message = findViewById(ResourceIds.viewId("m4399_ope_upd_tv_message"));
        // Windows line breaks become <br/> before HTML parsing, because parsed HTML otherwise
        // folds raw line breaks into spaces.
        message.setText(Html.fromHtml(upgradeInfo.getUpgradeMsg().replaceAll("\r\n", "<br/>")));

        // Release time
        final TextView dateStamp = findViewById(ResourceIds.viewId("m4399_ope_upd_tv_time"));
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        // getDateline is passed to Date as milliseconds since the epoch and shown as yyyy-MM-dd.
        String date = dateFormat.format(new Date(upgradeInfo.getDateline()));
        dateStamp.setText(ResourceIds.formatString(ResourceIds.stringId("m4399_ope_upd_time"), date));

        // Only sets up the check stage; no network call happens until the user presses the
        // positive button.
        performAction(new CheckUpdateAction());
    }

    // Listens to the downloading.
    private final ActionCallback<Void> downloadCallback = new ActionCallback<Void>() {
        // Created on the first progress report and kept for the lifetime of this callback, so
        // later downloads reuse the same updater.
        private ProgressUpdater updater;

        @Override
        public void onStart() {
            setInvisible(ResourceIds.viewId("m4399_ope_upd_ll_container_info"), false);
        }

        @Override
        public void onResult(int code, String message, Void data) {
            // Both 0 and -1 go to automatic install; any other code counts as a download failure.
            if (code == 0 || code == -1) {
                performAction(new InstallAction(true));
                return;
            }

            setDownloading(false);
            AppNavigator.showToastText(message);
            // Offer a retry while the limit is not reached.
            if (retryCounter.canRetry()) {
                retryCounter.recordRetry();

                // The retry goes back through the traffic warning, so a retry on a mobile network
                // asks again.
                setPositiveButton(ResourceIds.stringId("m4399_action_retry"), trafficWarningListener);
            } else {
                // Retries exhausted.
                setPositiveButton(ResourceIds.stringId("m4399_action_retry"), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppNavigator.showToast(ResourceIds.stringId("m4399_ope_upd_retry_exceed"));
                    }
                });
            }
        }

        @Override
        public void onProgress(long... values) {
            if (updater == null) {
                // values[0] is taken as the bytes downloaded so far and values[1] as the total
                // size.
                updater = new ProgressUpdater(values[0], values[1]);
                updater.start();
            }
            updater.setCurrentSize(values[0]);
        }
    };

    // Warns about mobile traffic before downloading.
    private final View.OnClickListener trafficWarningListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // Only a mobile network triggers the confirmation dialog; any other network starts the
            // download at once.
            if (DeviceInfo.isMobileNetwork()) {
                MessageDialog dialog = new MessageDialog(getOwnerActivity(),
                        new DialogBuilder()
                                .setTitleRes(ResourceIds.stringId("m4399_ope_warning"))
                                .setNegativeButton(ResourceIds.stringId("m4399_action_cancel"), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Upgrading has been canceled, to be retried.
                                        dialog.dismiss();
                                    }
                                })
                                .setPositiveButton(ResourceIds.stringId("m4399_action_goon"), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Start downloading & upgrading.
                                        dialog.dismiss();
                                        startUpgrade();
                                    }
                                }),
                        ResourceIds.stringId("m4399_ope_upd_traffic_tip")
                );

                dialog.show();
            } else {
                startUpgrade();
            }
        }
    };

    private final ActionCallback<Void> installCallback = new ActionCallback<Void>() {
        @Override
        public void onStart() {
            setTextRes(ResourceIds.viewId("m4399_ope_upd_tv_state"), ResourceIds.stringId("m4399_ope_upd_install_state_preparing"));
        }

        @Override
        public void onResult(int code, String message, Void data) {
            // Install failures check canRetry but never call recordRetry, so a reinstall is
            // offered as long as download failures have not used up the counter.
            if (code != 0) {
                AppNavigator.showToastText(message);
                if (retryCounter.canRetry()) {
                    setDownloading(false);
                    setPositiveButton(ResourceIds.stringId("m4399_ope_upd_install_now"), installClickListener);
                }
            }
        }

        @Override
        public void onProgress(long... values) {
            final long status = values[0];
            // Other status values leave the views unchanged.
            if (status == 4L) {
                // Merging the patch
                setTextRes(ResourceIds.viewId("m4399_ope_upd_tv_state"), ResourceIds.stringId("m4399_ope_upd_state_merge"));
            } else if (status == 5L) {
                // Ready to install
                setDownloading(false);
                setText3(ResourceIds.viewId("m4399_ope_upd_tv_state"), "");
                // Clearing the flag stops onWindowFocusChanged from writing the downloaded-size
                // text over the emptied state line on the next focus change.
                sShowDownloadedSize = false;
                setPositiveButton(ResourceIds.stringId("m4399_ope_upd_install_now"), installClickListener);
            }
        }
    };

    private final View.OnClickListener installClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Shared by the ready state and the install retry, so both start the same install with
            // installCallback.
            Upgrader.installUpgrade(upgradeInfo, installCallback);
        }
    };

    private interface Action {
        void perform();
    }

    // Lets the user check for an update.
    private class CheckUpdateAction implements Action {
        /**
         * The start callback shows the spinner and check text before any result arrives.
         */
        private void checkUpdate() {
            Upgrader.checkUpgrade(new ActionCallback<AccountInfo>() {
                @Override
                public void onStart() {
                    setDownloading(true);
                    setTextRes(ResourceIds.viewId("m4399_ope_upd_tv_state"), ResourceIds.stringId("m4399_ope_upd_check_state"));
                }

                @Override
                public void onResult(int code, String message, AccountInfo info) {
                    // For these two codes the spinner and check text stay as onStart left them.
                    if (code == 10501
                            || code == 610) {
                        // Only log these codes.
                        Logger.wtf(message);
                    } else if (code == 200) {
                        // The AccountInfo result is cast to UpgradeModel, which throws
                        // ClassCastException if it is of another type.
                        upgradeInfo = (UpgradeModel) info;
                        // If update package has been downloaded, offer to install it.
                        // Or else show the package size.
                        performAction(upgradeInfo.hasLocalPackage() ? new InstallAction(false) : new PatchSizeAction());
                    } else {
                        AppNavigator.showToastText(message);
                        // Only the label changes; the listener set in perform still calls
                        // checkUpdate, so pressing it checks again.
                        setTextRes(ResourceIds.viewId("m4399_id_tv_positive"), ResourceIds.stringId("m4399_action_retry"));
                        setDownloading(false);
                    }
                }
            });

        }

        @Override
        public void perform() {
            // Setup the updating dialog
            setInvisible(ResourceIds.viewId("m4399_ope_upd_ll_container_info"), true);
            // Clear state which may be filled already
            setText3(ResourceIds.viewId("m4399_ope_upd_tv_state"), "");
            setInvisible(ResourceIds.viewId("m4399_ope_upd_ll_container_progress"), false);

            setTitle(ResourceIds.formatString(ResourceIds.stringId("m4399_ope_upd_title"), upgradeInfo.getVersionName()));

            setPositiveButton(ResourceIds.stringId("m4399_ope_upd_now"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkUpdate();
                }
            });
        }
    }

    // Show APK size and patch size
    private class PatchSizeAction implements Action {
        private CharSequence buildSizeText() {
            // Example: 31,457,280 APK bytes divided by 1,048,576 give "30.0M".
            String apk = formatString("%.1fM", upgradeInfo.getApkSizeBytes() / 1048576F);

            int primaryColor = ResourceIds.resolveColor(ResourceIds.colorId("m4399_ope_color_primary"));

            // Both APK size and patch file size if patched, else APK size only.
            if (upgradeInfo.isPatchUpgrade()) {
                String patch = formatString("%.1fM", upgradeInfo.getPatchSizeBytes() / 1048576F);
                return StringKit.formatWithStyles(ResourceIds.stringId("m4399_ope_upd_fmt_patch_size"),
                        new Pair<>(patch, new CharacterStyle[]{new ForegroundColorSpan(primaryColor)}),
                        new Pair<>(apk, new CharacterStyle[]{new ForegroundColorSpan(primaryColor), new StrikethroughSpan()})
                );
            } else {
                return StringKit.formatWithStyles(ResourceIds.stringId("m4399_ope_upd_fmt_apk_size"),
                        new Pair<>(apk, new CharacterStyle[]{new ForegroundColorSpan(primaryColor)})
                );
            }
        }

        @Override
        public void perform() {
            // Setup the updating dialog
            setTitle(ResourceIds.formatString(ResourceIds.stringId("m4399_ope_upd_title"), upgradeInfo.getVersionName()));
            setInvisible(ResourceIds.viewId("m4399_ope_upd_ll_container_info"), true);
            setInvisible(ResourceIds.viewId("m4399_ope_upd_ll_container_progress"), false);

            final TextView state = (TextView) findViewById(ResourceIds.viewId("m4399_ope_upd_tv_state"));
            state.setText(buildSizeText());

            // Stops the spinner left by the check stage and shows the positive button again.
            setDownloading(false);
            // Downloading starts through the same traffic check that the retry button uses.
            setPositiveButton(ResourceIds.stringId("m4399_ope_upd_action_download"), trafficWarningListener);
        }
    }

    /**
     * The downloading updater.
     * <p>
     * This should be initialized with {@link TextView} of speed, completed size and a
     * {@link ProgressBar}.
     * Then call the {@link #start()} to start update KB/s and completed of total size.
     * The updating interval is {@link #UPDATE_INTERVAL_MS}.
     * All the updating actions should be sent to the view's message queue.
     */
    private class ProgressUpdater {
        /**
         * Both the repost delay and the speed calculation use this value, so changing it keeps the
         * KB/s figure consistent.
         */
        public static final int UPDATE_INTERVAL_MS = 600;
        private final float totalSize;
        private final TextView speedView;
        private final TextView sizeView;
        private final ProgressBar progressBar;
        private long lastSize;
        private long currentSize;

        /**
         * lastSize starts equal to currentSize, so the first refresh reports a speed of 0.0 KB/S.
         */
        public ProgressUpdater(long currentSize, float totalSize) {
            this.totalSize = totalSize;
            speedView = (TextView) findViewById(ResourceIds.viewId("m4399_ope_upd_tv_speed"));
            sizeView = (TextView) findViewById(ResourceIds.viewId("m4399_ope_upd_tv_completed_size"));
            progressBar = (ProgressBar) findViewById(ResourceIds.viewId("m4399_ope_upd_progress"));

            lastSize = currentSize;
            this.currentSize = currentSize;
        }

        /**
         * Refresh completed size, speed and percentage on progressbar.
         */
        private void refresh() {
            speedView.setText(speedText());
            sizeView.setText(formatString("%.1fM / %.1fM",
                    currentSize / 1048576F, totalSize / 1048576F));

            // Example: 5,242,880 of 20,971,520 bytes gives 0.25 × 100 = 25; with a total of 0 the
            // float division gives Infinity or NaN, which the int cast turns into
            // Integer.MAX_VALUE or 0.
            progressBar.setProgress((int) (currentSize / totalSize * 100));
        }

        private String speedText() {
            // The divisor 600 × 1024 / 1000 = 614.4 turns bytes per interval into KB/s; example:
            // 307,200 bytes give "500.0 KB/S", and 1,228,800 bytes give 2,000 KB/s, shown as "2.0
            // M/S".
            float speedKbs = (float) (currentSize - lastSize) / (UPDATE_INTERVAL_MS * 1024 / 1000F);
            return (speedKbs < 1024) ?
                    formatString("%.1f KB/S", speedKbs) :
                    formatString("%.1f M/S", speedKbs / 1024);
        }

        void start() {
            // Post the first refresh to the view's message queue
            speedView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refresh();

                    // Updated after refresh, so the next speed covers only the bytes that arrived
                    // during the following interval.
                    lastSize = currentSize;
                    // Reposting stops once the current size reaches the total, and each refresh
                    // reads whatever setCurrentSize stored last.
                    if (currentSize < totalSize) {
                        // Repeat updating
                        speedView.postDelayed(this, UPDATE_INTERVAL_MS);
                    }
                }
            }, 0);
        }

        /**
         * The current downloaded size.
         */
        void setCurrentSize(long currentSize) {
            this.currentSize = currentSize;
        }
    }

    /**
     * Install the upgrade APK to update current version of game.
     */
    private class InstallAction implements Action {
        // Whether to install automatically.
        private final boolean autoInstall;

        public InstallAction(boolean autoInstall) {
            this.autoInstall = autoInstall;
            // Creating any InstallAction turns on the focus-change re-render of the downloaded
            // size; it is cleared only when installCallback reports status 5.
            sShowDownloadedSize = true;
        }

        @Override
        public void perform() {
            setTitle(ResourceIds.formatString(ResourceIds.stringId("m4399_ope_upd_install_title"), upgradeInfo.getVersionName()));

            setInvisible(ResourceIds.viewId("m4399_ope_upd_ll_container_info"), true);
            setInvisible(ResourceIds.viewId("m4399_ope_upd_ll_container_progress"), false);

            // Downloaded size in the primary color
            TextView state = findViewById(ResourceIds.viewId("m4399_ope_upd_tv_state"));
            String apkSize = formatString("%.1fM", upgradeInfo.getDownloadedBytes() / 1048576F);

            int primaryColor = ResourceIds.resolveColor(ResourceIds.colorId("m4399_ope_color_primary"));
            CharSequence spanned = StringKit.formatWithStyles(ResourceIds.stringId("m4399_ope_upd_fmt_apk_size_downloaded"),
                    new Pair<>(apkSize, new CharacterStyle[]{new ForegroundColorSpan(primaryColor)}),
                    new Pair<>(ResourceIds.getString(ResourceIds.stringId("m4399_ope_upd_fmt_downloaded")), new CharacterStyle[]{new ForegroundColorSpan(primaryColor)})
            );
            state.setText(spanned);

            if (autoInstall) {
                // Start install.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Upgrader.installUpgrade(upgradeInfo, installCallback);
                    }
                }, 1000);
            } else {
                // Let the user start the install.
                setDownloading(false);
                // Manual install goes straight to installUpgrade without the traffic check, since
                // the package is already local.
                setPositiveButton(ResourceIds.stringId("m4399_ope_upd_install_now"), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Upgrader.installUpgrade(upgradeInfo, installCallback);
                    }
                });
            }
        }
    }

    /**
     * Counts retries up to a limit.
     */
    private static class RetryCounter {
        private static final int MAX_RETRIES = 5;
        private int retries;

        public boolean canRetry() {
            // Starting from 0, canRetry stays true while retries is 0 through 5, so recordRetry
            // can be called six times before it turns false.
            return retries <= MAX_RETRIES;
        }

        public void recordRetry() {
            retries++;
        }
    }
}
