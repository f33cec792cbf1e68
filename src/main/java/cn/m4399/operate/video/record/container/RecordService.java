/*
 * Runs screen recording as a foreground service, steered by start intents whose KEY_ACTION selects
 * start, resume, pause or stop. ACTION_START, sent by start with the capture permission result,
 * builds a MediaProjection and a ScreenRecorder writing to a freshly prepared video path.
 * ACTION_RESUME checks storage, starts the MediaRecorder and schedules periodic space checks;
 * ACTION_PAUSE detaches and stops it; ACTION_STOP releases everything and stops the service.
 * Recording state lives in the RecordContainer singleton and moves between its STATE_ constants
 * along the way. When a periodic check finds too little space, pendingStop makes onDestroy
 * finalize the file and show a storage-full dialog.
 */
package cn.m4399.operate.video.record.container;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.IBinder;
import android.text.Html;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import cn.m4399.operate.AppNavigator;
import cn.m4399.operate.FileUtils;
import cn.m4399.operate.Logger;
import cn.m4399.operate.ResourceHelper2;
import cn.m4399.operate.ResponseCallback;
import cn.m4399.operate.StorageChecker;
import cn.m4399.operate.provider.SdkCore;
import cn.m4399.operate.result.Result;
import cn.m4399.operate.ui.base.ActionDialog;
import cn.m4399.operate.ui.base.BaseDialog;
import cn.m4399.operate.video.record.sus.SuspensionController;

import java.util.Random;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * RecordService is an adapter that converts service's start and stop to
 * initializing and releasing an MediaProjection object.
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class RecordService extends Service {
    /**
     * These extras carry the screen-capture permission result code and data, which getProjection
     * hands to MediaProjectionManager.
     */
    private static final String KEY_PERMISSION_CODE = "RecordService.KEY_PERMISSION_CODE";
    private static final String KEY_PERMISSION_DATA = "RecordService.KEY_PERMISSION_DATA";
    /**
     * Selects the branch of onStartCommand that runs; a missing value reads as -1 and matches no
     * action.
     */
    static final String KEY_ACTION = "RecordService.KEY_ACTION";
    static final int ACTION_START = 1;
    static final int ACTION_RESUME = 2;
    static final int ACTION_PAUSE = 3;
    static final int ACTION_STOP = 4;
    /**
     * Static, so onDestroy cancels the same id that ensureForeground picked.
     */
    private static int notificationId;

    private NotificationManager notificationManager;
    private MediaProjection projection;
    /**
     * Null before ACTION_START, after ACTION_STOP, and once onDestroy has finalized it.
     */
    ScreenRecorder recorder;
    /**
     * Single-thread scheduler for the storage checks. It is created on each ACTION_START and shut
     * down by pause, stop and destroy.
     */
    ScheduledThreadPoolExecutor executor;
    // Set when recording is stopped for lack of storage space
    boolean pendingStop;
    /**
     * Set by ACTION_PAUSE and cleared by a successful resume. It decides whether a later start or
     * stop releases the recorder instead of stopping it.
     */
    boolean paused;

    /**
     * The state is held by the RecordContainer singleton and shared with the rest of the recording
     * UI, not by the service.
     */
    final RecordContainer getState() {
        return RecordContainer.getInstance();
    }

    /**
     * Called after the user grants screen capture; the result code and data travel as extras until
     * getProjection uses them.
     */
    static void start(Activity activity, int permissionCode, Intent permissionData) {
        Intent starter = new Intent(activity, RecordService.class);
        starter.putExtra(KEY_PERMISSION_CODE, permissionCode);
        starter.putExtra(KEY_PERMISSION_DATA, permissionData);
        starter.putExtra(KEY_ACTION, ACTION_START);
        startServiceCompat(activity, starter);
    }

    /**
     * 显示空间不足弹窗
     * @param activity 上下文
     * @param content 提示信息
     */
    private void showStorageFullDialog(@NonNull Activity activity, final String content) {
        BaseDialog.DialogBuilder builder = new BaseDialog.DialogBuilder()
                .setWidth(ResourceHelper2.dimenId("m4399_dialog_width_medium"))
                .setContentLayout(ResourceHelper2.layoutId("m4399_ope_insufficient_storage_space_dialog"))
                .setCancelable2(false)
                .setPositiveButton(ResourceHelper2.stringId("m4399_record_insufficient_storage_space_positive_continue"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

        ActionDialog dialog = new ActionDialog(activity, builder) {
            @Override
            protected void initData() {
                // content is parsed as HTML, so the font tag that onDestroy wraps around the size
                // is rendered rather than shown as text.
                setText3(ResourceHelper2.viewId("m4399_record_id_check_content"), Html.fromHtml(content));
                setTextRes(ResourceHelper2.viewId("m4399_record_id_check_tip"),
                        ResourceHelper2.stringId("m4399_record_insufficient_storage_space_tip"));
                setOnClick(ResourceHelper2.viewId("m4399_ope_id_ib_close"), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });
            }
        };
        dialog.show();
    }

    static void startServiceCompat(Context context, Intent intent) {
        // From API 29 the service is started as a foreground service, which obliges it to call
        // startForeground soon after; ensureForeground does so at the top of startRecording.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * 检查存储空间是否足够，通过 ResponseCallback#onResult 可以知晓结果。
     *
     * @param storageChecker 存储空间检查器
     * @param callback       如果空间不足则失败
     */
    private void replyWithPermission(StorageChecker storageChecker,
                                     @NonNull final ResponseCallback<Void> callback) {
        // This is a synchronous check of the video directory, unlike StorageChecker.checkStorage
        // used on resume. Both branches answer through callback, with SUCCESS or FAILED.
        if (storageChecker.hasEnoughSpace(getState().recordStorage.getVideoDir())) {
            callback.onResult(Result.SUCCESS);
        } else {
            callback.onResult(Result.FAILED);
        }
    }

    /**
     * 启动录屏任务
     */
    private boolean startRecording(Intent intent) {
        // The service goes foreground before anything can fail, so startForegroundService is
        // matched by startForeground even when the projection turns out to be missing.
        ensureForeground();

        MediaProjection projection = getProjection(intent);
        // A null projection, for example from an absent or refused permission result, returns
        // false; onStartCommand then leaves the state unchanged.
        if (projection == null) {
            return false;
        }
        // After a pause (quick cut) the old display and recorder give way to the new ones.
        if (recorder != null && paused) {
            recorder.virtualDisplay.release();
            recorder.recorder.release();
        }

        // Any exception while building or starting the recorder stops the service and returns
        // false, so the state does not move to STATE_RESUME_WAIT.
        try {
            // Create recorder and set the output file path
            recorder = new ScreenRecorder(this.getApplicationContext())
                    // Start recording
                    .setOutputPath(getState().recordStorage.prepareVideoPath(true))
                    .start(projection);

            // Report errors occurring on the recorder
            recorder.recorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
                @Override
                public void onError(MediaRecorder mr, int what, int extra) {
                    AppNavigator.showToast(ResourceHelper2.stringId("m4399_record_msg_error_recording"));
                    Logger.debug(ResourceHelper2.formatString(ResourceHelper2.stringId("m4399_record_msg_cap_error_recording"),
                            new Object[]{what, extra}));
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
            stopSelf();
            return false;
        }
        return true;
    }

    /**
     * Return a new or exists one.
     */
    @Nullable
    private MediaProjection getProjection(Intent source) {
        // The projection is created once per service instance and then reused. A start after a
        // pause keeps the existing capture session and ignores the new intent's extras.
        if (projection == null) {
            Intent answerData = source.getParcelableExtra(KEY_PERMISSION_DATA);
            // -1 is used when the code extra is absent.
            int answerCode = source.getIntExtra(KEY_PERMISSION_CODE, -1);
            MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) getSystemService(Context
                    .MEDIA_PROJECTION_SERVICE);
            projection = mediaProjectionManager.getMediaProjection(answerCode, answerData);
        }
        return projection;
    }

    private void ensureForeground() {
        // The body runs once per service instance, since notificationManager is cleared only in
        // onDestroy.
        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // This fallback title is kept if reading the application label throws.
            CharSequence label = getString(ResourceHelper2.stringId("m4399_record_ntf_title_fallback"));
            try {
                label = getPackageManager().getApplicationLabel(getApplicationInfo());
            } catch (Throwable ignored) {
            }

            // A random id from 4399 to 13397, which on API 26 and later also serves as the channel
            // id.
            notificationId = 4399 + new Random().nextInt(8999);
            String managerId = String.valueOf(notificationId);
            Notification notification = null;
            // From API 26 a notification must name a channel, so one is created with the same id
            // and with the app label as its name.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notification = new Notification.Builder(this, managerId)
                        .setSmallIcon(ResourceHelper2.drawableId("m4399_ope_share_gamebox_icon"))
                        .setContentTitle(label)
                        .setContentText(getString(ResourceHelper2.stringId("m4399_record_ntf_content")))
                        .build();

                // Create notification channel
                NotificationChannel channel = new NotificationChannel(managerId, label, NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(channel);
            }
            if (notification == null) {
                // Below API 26 a notification has no channel.
                notification = new Notification.Builder(this)
                        .setSmallIcon(ResourceHelper2.drawableId("m4399_ope_share_gamebox_icon"))
                        .setContentTitle(label)
                        .setContentText(getString(ResourceHelper2.stringId("m4399_record_ntf_content")))
                        .build();
            }

            // Required after startForegroundService; keeps the service in the foreground while
            // capturing.
            startForeground(notificationId, notification);
        }
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        // Non-binding.
        return null;
    }

    @Override
    public void onDestroy() {
        // finalize recorder
        if (recorder != null) {
            // This block runs only when a recorder is still set at destroy, as after a storage
            // stop; ACTION_STOP clears recorder first, so a normal stop skips it. The path is read
            // first because the thumbnail and the delayed dialog still need it.
            final String path = recorder.outputPath;
            recorder.stop();
            recorder = null;
            // finalize projection
            projection.stop();
            projection = null;
            executor.shutdownNow();
            // A thumbnail is made at time 0 only when the output file is readable.
            if (FileUtils.isReadable(path)) {
                getState().recordStorage.generateThumbnail(path, 0);
            }
            if (pendingStop) {
                // The dialog is posted 400 ms later through RecordContainer and shown on SdkCore's
                // current activity, since the service has no window of its own.
                getState().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        SuspensionController.getInstance().hide();

                        // 格式化显示的空间大小
                        Object fileSize = getState().recordStorage.fileSize(path);
                        // The shown size stays 0 unless fileSize returns non-null for the path;
                        // otherwise it is the byte count from getSpaceInfo.
                        long showSize = 0;
                        if (fileSize != null) {
                            showSize = getState().recordStorage.getSpaceInfo().getBytes();
                        }
                        String hintSize = "<font color='#27c089'>" + getState().recordStorage.formatSize(showSize) + "</font>";

                        showStorageFullDialog(SdkCore.getInstance().getActivity(),
                                getString(ResourceHelper2.stringId("m4399_record_insufficient_storage_space_content"), hintSize));
                    }
                }, 400);
            }
        }
        if (notificationManager != null) {
            // Removes the foreground notification and clears the manager, so the next service
            // instance posts a new one.
            notificationManager.cancel(notificationId);
            notificationManager = null;
        }
        // Any end other than STATE_FINISHED returns the shared state to STATE_STARTED, ready for
        // another start.
        if (getState().state != RecordContainer.STATE_FINISHED) {
            getState().state = RecordContainer.STATE_STARTED;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no action, so no branch runs.
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }

        int actionCode = intent.getIntExtra(KEY_ACTION, -1);
        // Every start makes a new executor. Only a successful startRecording moves the state to
        // STATE_RESUME_WAIT, where it waits for ACTION_RESUME.
        if (actionCode == ACTION_START) {
            boolean viaBuiltinRecorder = startRecording(intent);
            executor = new ScheduledThreadPoolExecutor(1);
            if (viaBuiltinRecorder) {
                getState().state = RecordContainer.STATE_RESUME_WAIT;
            }
        } else if (actionCode == ACTION_RESUME) {
            final StorageChecker storageChecker = new StorageChecker();
            // The storage check is asynchronous and needs the current activity. recorder is tested
            // for null inside the callback because an ACTION_STOP can clear it before the answer
            // arrives.
            storageChecker.checkStorage(SdkCore.getInstance().getActivity(),
                    getState().recordStorage.getVideoDir(), new ResponseCallback<Void>() {
                @Override
                public void onResult(Result<Void> result) {
                    if (result.isSuccess() && RecordService.this.recorder != null) {
                        try {
                            recorder.recorder.start();
                            paused = false;
                            getState().state = RecordContainer.STATE_RECORDING_SUSPENDED;
                            // 定期检查存储空间是否足够，不足时停止录屏
                            executor.scheduleAtFixedRate(new Runnable() {
                                @Override
                                public void run() {
                                    // The first check runs 5 minutes after resume and then every
                                    // 10 minutes, at 5, 15, 25 and so on, until a pause, stop or
                                    // destroy shuts the executor down.
                                    replyWithPermission(storageChecker, new ResponseCallback<Void>() {
                                        @Override
                                        public void onResult(Result<Void> result) {
                                            if (!result.isSuccess()) {
                                                // pendingStop is set before stopSelf so that
                                                // onDestroy, which still finds recorder set,
                                                // finalizes the file and shows the storage dialog.
                                                pendingStop = true;
                                                stopSelf();
                                            }
                                        }
                                    });
                                }
                            }, 5, 10, TimeUnit.MINUTES);
                        } catch (Exception ex) {
                            // If starting fails, the floating control is hidden and a toast is
                            // shown; the state and paused keep their old values.
                            SuspensionController.getInstance().hide();
                            AppNavigator.showToast(ResourceHelper2.stringId("m4399_record_msg_error_recording"));
                            ex.printStackTrace();
                        }
                    } else {
                        // Recording cannot be resumed, hide the suspension view.
                        SuspensionController.getInstance().hide();
                    }
                }
            });
        } else if (actionCode == ACTION_PAUSE) {
            try {
                // The virtual display is detached from the recorder's surface before the
                // MediaRecorder is stopped, and the storage checks are cancelled for the length of
                // the pause.
                recorder.virtualDisplay.setSurface(null);
                recorder.recorder.stop();
                paused = true;
                executor.shutdownNow();
            } catch (Exception ex) {
                // On failure paused stays false, so a later stop calls recorder.stop rather than
                // only releasing.
                paused = false;
                ex.printStackTrace();
            }
        } else if (actionCode == ACTION_STOP) {
            if (recorder != null) {
                // A paused MediaRecorder is already stopped, so it and the display are only
                // released; otherwise ScreenRecorder.stop finalizes them.
                if (paused) {
                    recorder.virtualDisplay.release();
                    recorder.recorder.release();
                } else {
                    recorder.stop();
                }
                // Clearing recorder here makes onDestroy skip its finalize block, so a user stop
                // produces no thumbnail there and no storage dialog.
                recorder = null;
                // finalize projection
                projection.stop();
                projection = null;
                executor.shutdownNow();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
