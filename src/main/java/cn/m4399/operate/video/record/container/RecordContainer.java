/*
 * Shared state machine for screen recording. canStartRecording gates entry. startRecording shows
 * the permission guide and registers activity lifecycle callbacks, and prepareRecording sends
 * start and then resume to RecordService. When the watched app pauses in the suspended state,
 * suspendRecording saves through saveVideo. saveVideo pauses the service, reads the file duration,
 * reports events, then either trims the video or makes its thumbnail. The int state is read and
 * written directly by the package's callback classes, and every timed step runs in order on one
 * main-looper Handler.
 */
package cn.m4399.operate.video.record.container;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.RequiresApi;

import cn.m4399.operate.ClickEventReporter;
import cn.m4399.operate.DeviceInfo;
import cn.m4399.operate.EmptyActivityLifecycleCallbacks;
import cn.m4399.operate.FileUtils;
import cn.m4399.operate.AppNavigator;
import cn.m4399.operate.ResourceHelper2;
import cn.m4399.operate.ResponseCallback;
import cn.m4399.operate.StorageChecker;
import cn.m4399.operate.provider.SdkCore;
import cn.m4399.operate.result.Result;
import cn.m4399.operate.ui.video.share.SharePublishDialog;
import cn.m4399.operate.ui.video.share.VideoCache;
import cn.m4399.operate.video.record.sus.SuspensionController;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 录屏总控类(Singleton)，负责录屏控制与状态维护。
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class RecordContainer {

    // 所有状态，负到正
    public static final int STATE_IDLE = -1; // 初始空闲状态
    /**
     * Only STATE_IDLE and STATE_FINISHED let canStartRecording return true; every other value
     * counts as a recording in progress.
     */
    public static final int STATE_PREPARING = 1;
    public static final int STATE_STARTED = 2; // 开始录制
    /**
     * SuspensionLifecycleCallbacks resumes recording in this state once the starting activity
     * comes back to the foreground.
     */
    public static final int STATE_RESUME_WAIT = 3;
    /**
     * suspendRecording and the lifecycle teardown in stopRecording act only in this state, and a
     * pause of any activity in it calls suspendRecording.
     */
    public static final int STATE_RECORDING_SUSPENDED = 4;
    public static final int STATE_SAVING = 5; // 保存录屏文件
    public static final int STATE_FINISHED = 6; // 完成录制

    /**
     * Created on first use, once the app context is there; every caller shares this one state
     * machine and its video cache.
     */
    private static RecordContainer INSTANCE;

    /**
     * Holds the video directory and paths and generates thumbnails; the cut task, its callback and
     * the dynamic-load callback all reach it through this field.
     */
    public final VideoCache recordStorage = new VideoCache();
    /**
     * Bound to the main looper, so every task sent through postDelayed runs on the UI thread,
     * ordered by its due time.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Non-null only while registered: startRecording registers when it is null, and stopRecording
     * unregisters it and sets it back to null.
     */
    private EmptyActivityLifecycleCallbacks lifecycleCallbacks;
    // 是否处于悬浮窗录制
    /* package */boolean suspendEnabled;
    /* package */ int state = STATE_IDLE;

    private RecordContainer() {
    }

    /**
     * 异步截取视频文件
     *
     * @param src      源文件
     * @param start    开始的时间
     * @param duration 持续的时间
     */
    private void scheduleCut(String src, long start, long duration) {
        // The destination path is created now, and the source is cut one second later;
        // VideoCutCallback deletes the source only if the cut succeeds.
        String dest = recordStorage.createVideoPath();
        Runnable task = new VideoCutTask(this, src, start, duration, dest);
        postDelayed(task, 1000L);
    }

    public static synchronized RecordContainer getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new RecordContainer();
        }
        return INSTANCE;
    }

    /**
     * 在保存视频之后，继续执行录屏动作。
     */
    /* package */ final void sendResumeAction(Activity activity) {
        // Only floating-window recording continues after a save; the service is sent ACTION_STOP.
        if (suspendEnabled) {
            Intent intent = new Intent(activity, RecordService.class);
            intent.putExtra("RecordService.KEY_ACTION", RecordService.ACTION_STOP);
            RecordService.startServiceCompat(activity, intent);
        }
    }

    private void registerLifecycle(Activity activity) {
        // The callbacks keep this activity, and resuming a recording only happens when this same
        // activity comes back.
        lifecycleCallbacks = new SuspensionLifecycleCallbacks(this, activity);
        activity.getApplication().registerActivityLifecycleCallbacks(lifecycleCallbacks);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    /* package */ final void startSuspendedRecording(final Activity activity) {
        // After 10 ms it shows the floating window according to suspendEnabled and then sends
        // ACTION_RESUME to the service.
        postDelayed(new Runnable() {
            public void run() {
                SuspensionController.getInstance().show(suspendEnabled);

                Intent intent = new Intent(activity, RecordService.class);
                intent.putExtra("RecordService.KEY_ACTION", RecordService.ACTION_RESUME);
                RecordService.startServiceCompat(activity, intent);
            }
        }, 10);
    }

    /**
     * 中断录屏
     *
     * @param activity 当前 Activity
     */
    public void suspendRecording(Activity activity) {
        // Outside the suspended state, the only thing this does is hide the floating window.
        if (state == STATE_RECORDING_SUSPENDED) {

            if (suspendEnabled) {
                String videoPath = recordStorage.prepareVideoPath(false);
                saveVideo(activity, videoPath);

                // 先保存录屏，再发送下一次录屏的 action
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendResumeAction(activity);
                    }
                }, 200L);
            } else {
                stopRecording(activity, false);
            }
            AppNavigator.showToast(ResourceHelper2.getStringId("m4399_record_suspension_interrupt_save"));
        }

        // Runs in every state, so the floating window is hidden even when nothing was saved.
        SuspensionController.getInstance().hide();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void saveVideo(final Activity activity, final String path) {
        // STATE_SAVING lets startRecording go on without a reset, and it makes onActivityPaused
        // send the resume action.
        state = STATE_SAVING;

        Intent intent = new Intent(activity, RecordService.class);
        // The service is paused first, and the file's metadata is read 100 ms later.
        intent.putExtra("RecordService.KEY_ACTION", RecordService.ACTION_PAUSE);
        RecordService.startServiceCompat(activity, intent);
        postDelayed(new Runnable() {
            @Override
            public void run() {
                long duration;

                MediaMetadataRetriever mRetriever = new MediaMetadataRetriever();
                try {
                    mRetriever.setDataSource(path);

                    String timer = mRetriever.extractMetadata(MediaMetadataRetriever
                            .METADATA_KEY_DURATION);

                    // A missing or non-numeric duration throws here; the catch turns that into 0.
                    duration = Long.parseLong(timer);
                } catch (Exception e) {
                    e.printStackTrace();
                    duration = 0L;
                } finally {
                    try {
                        mRetriever.release();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // A zero duration ends the task with no events, no thumbnail and no cut, and the
                // state stays STATE_SAVING.
                if (duration <= 0L) {// 异常情况直接返回
                    return;
                }

                // 视频录制完成
                JSONObject data = new JSONObject();
                try {
                    data.put("duration", String.valueOf(duration));
                    // Event 74 carries the full recorded length, which can be longer than what is
                    // kept.
                    ClickEventReporter.reportEvent(74, data.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // 超过设定时长时只保留末尾的部分
                long selected = RecordSettings.getSelectedDuration() * 1000L;
                if (duration > selected) {
                    scheduleCut(path, duration - selected, selected);
                } else {
                    recordStorage.generateThumbnail(path, 0);
                }
                try {
                    // Event 75 reuses the same object, overwriting the duration with the length
                    // actually kept.
                    data.put("duration", duration > selected ? String.valueOf(selected) : String.valueOf(duration));
                    ClickEventReporter.reportEvent(75, data.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, 100L);
    }

    /**
     * 请求录屏文件
     *
     * @param activity 当前 Activity
     * @param path     录屏文件路径
     * @param callback 请求回调
     */
    public void requestFile(Activity activity, String path, ResponseCallback<Void> callback) {
        SharePublishDialog.showShareDialog(activity, path, callback);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void stopRecording(Activity activity, boolean removeFileIfStillExists) {

        // The pending file is deleted before the state check, so it goes even when the service is
        // not stopped.
        if (removeFileIfStillExists) {
            FileUtils.deleteFile(recordStorage.prepareVideoPath(false));
        }

        // This method never changes state; callers set it themselves, for example through
        // markFinished.
        if (state == STATE_RECORDING_SUSPENDED) {
            // 卸载生命周期回调
            if (lifecycleCallbacks != null) {
                activity.getApplication().unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
                lifecycleCallbacks = null;
            }

            activity.stopService(new Intent(activity, RecordService.class));
        }
    }

    /**
     * 开始录制
     *
     * @param activity       当前 Activity
     * @param suspendEnabled 是否启用悬浮窗录制
     * @param resetState     是否先将状态重置为开始录制
     */
    public void startRecording(Activity activity, boolean suspendEnabled, boolean
            resetState) {
        // Below API 21 the call is ignored, and state and lifecycle callbacks stay unchanged.
        if (!isSupported()) {
            return;
        }

        if (resetState) {
            this.state = STATE_STARTED;
        }

        // Without resetState, only a started or saving recording may go on; for example,
        // STATE_IDLE returns here.
        if (this.state != STATE_STARTED && this.state != STATE_SAVING) {
            return;
        }

        this.suspendEnabled = suspendEnabled;
        new PermissionGuideDialog().show7(activity);

        // Registers only once, so repeated starts do not add duplicate lifecycle callbacks.
        if (lifecycleCallbacks == null) {
            registerLifecycle(activity);
        }
    }

    /**
     * 在 UI 线程上执行延迟任务
     *
     * @param r          任务
     * @param delayMilli 延迟时间，毫秒
     */
    public void postDelayed(Runnable r, long delayMilli) {
        this.handler.postDelayed(r, delayMilli);
    }

    public void showToast(String videoPath) { // 生成视频缩略图
        recordStorage.generateThumbnail(videoPath, 1);
    }

    public boolean canStartRecording() {
        String msg = null;
        // Recording is allowed only when the SDK's current activity is the same one the account
        // wrapper holds; otherwise an "unsupported" toast is shown.
        if (SdkCore.getInstance().getActivity() != SdkCore.getInstance().getAccountWrapper().getActivity()) {
            msg = "m4399_record_msg_current_not_support";
        } else if (state == STATE_IDLE || state == STATE_FINISHED) {
            return true;
        } else {
            msg = "m4399_record_msg_already_started";
        }
        AppNavigator.showToast(ResourceHelper2.getStringId(msg));
        return false;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void prepareRecording(Activity activity) {
        // The floating window is always shown here, whatever suspendEnabled says.
        SuspensionController.getInstance().show(true);

        Intent intent = new Intent(activity, RecordService.class);
        intent.putExtra("RecordService.KEY_ACTION", RecordService.ACTION_START);
        RecordService.startServiceCompat(activity, intent);

        // The same intent is reused with its action overwritten, so the service receives START and
        // then RESUME.
        intent.putExtra("RecordService.KEY_ACTION", RecordService.ACTION_RESUME);
        RecordService.startServiceCompat(activity, intent);
    }

    public boolean isFirstEnter() {
        // Passing false reads the first-enter flag without clearing it.
        return RecordHelpDialog.checkAndMarkFirstEnter(false);
    }

    public void markFinished() {
        state = STATE_FINISHED;
    }

    public void showHelpDialog(final Activity activity) {
        // The record menu opens only if the storage check on the video directory succeeds; on
        // failure nothing more happens here.
        new StorageChecker().checkStorage(activity, recordStorage.getVideoDir(), new ResponseCallback<Void>() {
            @Override
            public void onResult(Result<Void> result) {
                if (result.isSuccess()) {
                    RecordMenu.showMenu(activity);
                }
            }
        });
    }

    public synchronized int getState() {
        return state;
    }

    public boolean isSupported() {
        return DeviceInfo.sdkInt >= 21;
    }
}
