/*
 * Trims a recorded video. A MediaPlayer plays the input on a SurfaceView, the seek bar sets the
 * start and end marks, and a ticker keeps the bar in step with playback. Publish, or a confirmed
 * exit, trims the range with ffmpeg through UploadStep, FfmpegStep, ClipProgressDialog and
 * AssignResultCallback, and skips the work when the range equals lastClip. A shared startGuard
 * lets one publish or exit flow run at a time. finishEditing runs once: it releases the player and
 * clipper and closes the activity after pending ffmpeg work.
 */
package cn.m4399.operate.video.edit.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import cn.m4399.operate.Logger;
import cn.m4399.operate.ClickEventReporter;
import cn.m4399.operate.ResourceIds;
import cn.m4399.operate.ResponseCallback;
import cn.m4399.operate.ScreencapLabels;
import cn.m4399.operate.StorageChecker;
import cn.m4399.operate.StringKit;
import cn.m4399.operate.PreferenceHelper;
import cn.m4399.operate.VideoEditor;
import cn.m4399.operate.VideoRecordHelper;
import cn.m4399.operate.component.OperateBaseFragment;
import cn.m4399.operate.ffmpeg.ResultFlow;
import cn.m4399.operate.result.Result;
import cn.m4399.operate.ui.base.ActionDialog;
import cn.m4399.operate.ui.base.BaseDialog;
import cn.m4399.operate.ui.base.MessageDialog;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

@RequiresApi(api = 21)
public class VideoEditFragment extends OperateBaseFragment {
    // Tolerance for sliding to the end
    private static final int SEEK_TOLERANCE = 100;

    /**
     * Argument keys for the source video path and the trim output path, read in isReady.
     */
    public static final String INPUT_KEY = "input";
    public static final String OUTPUT_KEY = "output";
    /**
     * Preference key saved when the user accepts the tips, so they are not fetched again.
     */
    public static final String TIPS_OKAYED_KEY = "video_edit_tips_okayed";

    /**
     * Created in preparePlayer and set to null in releasePlayer, so it is null while no surface
     * exists.
     */
    private MediaPlayer mediaPlayer;
    private SurfaceView surfaceView;
    private FrameLayout videoContainer;
    private FrameLayout tipsLayout;
    private ImageButton playButton;
    private VideoEditSeekBarView seekBar;
    private ValueAnimator seekAnimator;

    private String inputPath;
    private String outputPath;
    /**
     * Created in isReady, used by ClipProgressDialog to run the trim, and released in
     * finishEditing.
     */
    VideoEditor clipper;
    /**
     * Video size in pixels from the player's size callback; it stays zero until known, and
     * fitVideoSurface then does nothing.
     */
    private int videoWidth;
    private int videoHeight;

    // Position to restore after the player is recreated
    private int resumePosition;
    // Whether playback was started from this screen
    private boolean playing;
    /**
     * Main-thread handler that runs the progress ticker and the delayed guard reset.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    // Tracks pending ffmpeg work of `clipper`
    ResultFlow ffmpegTask;
    // Caches the params for the last ffmpeg clipper operation
    VideoClipParams lastClip;

    /**
     * Held from the start of a publish or exit flow until that flow's end path clears it.
     */
    private final AtomicBoolean startGuard = new AtomicBoolean(false);
    /**
     * Makes the teardown in finishEditing run once, even when several paths call it.
     */
    private final AtomicBoolean finishing = new AtomicBoolean(false);

    // Runnable to update the progress bar
    private final Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            // The ticker stops by itself once the player has been released.
            if (mediaPlayer != null) {
                final int endTime = seekBar.getEndTime();
                final int currentPosition = mediaPlayer.getCurrentPosition();

                // Before the end mark, the bar follows playback and the ticker reposts within 33
                // ms; with endTime 10000 and position 9980 it reposts after 20 ms so that it lands
                // on the end.
                if (currentPosition < endTime) {
                    seekBar.seekTo(currentPosition);
                    // repeat after a few milliseconds
                    handler.postDelayed(this, Math.min(33L, endTime - currentPosition));
                } else if (endTime != mediaPlayer.getDuration()) {
                    // Pause/Stop playback earlier when endTime is not the end of the video
                    pausePlayback();
                }
            }
        }
    };

    /**
     * The back press runs the same exit flow as the back button and is always consumed.
     */
    @Override
    public boolean interceptBack() {
        onExitRequested();
        return true;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    protected int getLayoutId() {
        return ResourceIds.layout("m4399_ope_video_edit");
    }

    @Override
    protected boolean isReady() {
        // A failed result from the ffmpeg flow ends editing.
        ffmpegTask = new ResultFlow(requireActivity());
        ffmpegTask.awaitResult(false, new ResponseCallback<Void>() {
            @Override
            public void onResult(Result<Void> result) {
                if (!result.isSuccess()) {
                    finishEditing();
                }
            }
        });
        clipper = new VideoEditor();

        final Bundle args = getArguments();
        // The fragment must be created with arguments holding both path keys.
        inputPath = args.getString(INPUT_KEY);
        outputPath = args.getString(OUTPUT_KEY);

        return true;
    }

    @Override
    protected void initViews() {
        videoContainer = (FrameLayout) findView(ResourceIds.id("m4399_ope_id_fl_video"));
        surfaceView = (SurfaceView) findView(ResourceIds.id("m4399_ope_id_sv_video"));
        tipsLayout = (FrameLayout) findView(ResourceIds.id("m4399_ope_id_fl_tips"));
        playButton = (ImageButton) findView(ResourceIds.id("m4399_ope_id_ibtn_play"));
        seekBar = (VideoEditSeekBarView) findView(ResourceIds.id("m4399_ope_id_sb_seek_bar"));

        initSeekAnimator();

        setOnClick(ResourceIds.id("m4399_ope_id_ibtn_back"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onExitRequested();
            }
        });
        setOnClick(ResourceIds.id("m4399_ope_id_btn_publish"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPublishClicked();
            }
        });

        // The tips start hidden and appear only if the fetch returns text that is not empty.
        hideTipsLayout();
        if (!isTipsOkayed()) {
            // Show tips only when there are valid tips.
            fetchTips();
        }
        // Don't show the tips after the user knows it.
        setOnClick(ResourceIds.id("m4399_ope_id_btn_tips_ok"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                markTipsOkayed();
                hideTipsLayout();
            }
        });

        seekBar.setPath(inputPath);
        seekBar.setOnChangedListener(new VideoEditSeekBarView.OnChangedListener() {
            @Override
            public void onChanged(int time, boolean isUser) {
                // Only user drags pause playback and move the player; seekTo calls from the ticker
                // are ignored here.
                if (isUser) {
                    pausePlayback();
                    animateSeekTo(time);
                }
            }
        });
        videoContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mediaPlayer != null) {
                    if (mediaPlayer.isPlaying()) {
                        pausePlayback();
                    } else {
                        startPlayback();
                    }
                }
            }
        });
        surfaceView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int l, int t, int r, int b,
                                       int oldl, int oldt, int oldr, int oldb) {
                // Refits the surface only when its bounds actually changed.
                if (l != oldl || t != oldt || r != oldr || b != oldb) {
                    fitVideoSurface();
                }
            }
        });
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(@NonNull SurfaceHolder holder) {
                try {
                    // A new player is built for each surface, so it is recreated each time the
                    // surface comes back.
                    preparePlayer(holder);
                } catch (Exception e) {
                    Logger.errorObject(e);
                    showPlayError();
                }
            }

            @Override
            public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width,
                                       int height) {
            }

            @Override
            public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
                // Releasing here stores the current position in resumePosition for the next
                // preparePlayer.
                pausePlayback();
                releasePlayer();
            }
        });
    }

    /**
     * Moves the player to a position chosen on the seek bar. When the target is the end mark, the
     * animator sweeps from at most 5 s before it: with current 2000 and end 20000 it sweeps 15000
     * to 20000 over 500 ms, so the last frames show. Any other target is a direct seek.
     */
    private void animateSeekTo(int position) {
        cancelSeekAnimation();
        if (mediaPlayer != null) {
            if (seekAnimator != null && position == seekBar.getEndTime()) {
                // Animate to endTime, starting at most 5 seconds before it
                int start = Math.max(mediaPlayer.getCurrentPosition(), position - 5000);
                seekAnimator.setIntValues(start, position);
                seekAnimator.start();
            } else {
                seekPlayerTo(position, null);
            }
        }
    }

    /**
     * Shows the tip text and narrows the video container margins to 16 and 22 dp to make room;
     * hideTipsLayout restores 40 dp top and bottom.
     */
    private void showTips(@NonNull String tips) {
        setText2(ResourceIds.id("m4399_ope_id_tv_tips_text"), tips);
        tipsLayout.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) videoContainer.getLayoutParams();
        layoutParams.topMargin = ResourceIds.dp(16);
        layoutParams.bottomMargin = ResourceIds.dp(22);
        videoContainer.setLayoutParams(layoutParams);
    }

    private void hideTipsLayout() {
        tipsLayout.setVisibility(View.GONE);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) videoContainer.getLayoutParams();
        layoutParams.bottomMargin = layoutParams.topMargin = ResourceIds.dp(40);
        videoContainer.setLayoutParams(layoutParams);
    }

    /**
     * Each animated value is a position in ms, passed to a plain seek with no listener.
     */
    private void initSeekAnimator() {
        seekAnimator = new ValueAnimator();
        seekAnimator.setDuration(500);
        seekAnimator.setInterpolator(new DecelerateInterpolator());
        seekAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                seekPlayerTo((int) animation.getAnimatedValue(), null);
            }
        });
    }

    /**
     * A failed load or empty tips leave the tips layout hidden.
     */
    private void fetchTips() {
        ScreencapLabels.loadTips(new ResponseCallback<ScreencapLabels.ScreencapTips>() {
            @Override
            public void onResult(Result<ScreencapLabels.ScreencapTips> result) {
                if (result.isSuccess()) {
                    String tips = result.getData().videoEditTips;
                    if (StringKit.allNotEmpty(tips)) {
                        showTips(tips);
                    }
                }
            }
        });
    }

    private boolean isTipsOkayed() {
        return PreferenceHelper.readBoolean(TIPS_OKAYED_KEY, false);
    }

    private void markTipsOkayed() {
        PreferenceHelper.writeBoolean(TIPS_OKAYED_KEY, true);
    }

    // Guards against handling repeated clicks at the same time
    private boolean acquireStartGuard() {
        // Returns true only to the first caller until a reset; later callers are refused.
        return startGuard.compareAndSet(false, true);
    }

    // Reset the clicking guard between dialogs
    private void resetStartGuard() {
        startGuard.set(false);
    }

    /**
     * The delayed reset keeps rapid repeated taps blocked for the given delay.
     */
    private void resetStartGuardLater(long delay) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                resetStartGuard();
            }
        }, delay);
    }

    /**
     * With trims, it clips first and publishes the output path; without them, it publishes the
     * input as it is. A failed clip clears the guard at once so the user can try again.
     */
    private void onPublishClicked() {
        if (acquireStartGuard()) {
            if (hasEditsToSave()) {
                clipVideo(new ResponseCallback<Void>() {
                    @Override
                    public void onResult(Result<Void> result) {
                        if (result.isSuccess()) {
                            // The clip has been finished, publish the video
                            publishVideo(outputPath);
                            // Forbidden consecutive clicks in case the user hits the button
                            // repeatedly and continuously.
                            resetStartGuardLater(500);
                        } else {
                            resetStartGuard();
                        }
                    }
                });
            } else {
                publishVideo(inputPath);
                // Forbidden consecutive clicks in case the user hits the button
                // repeatedly and continuously.
                resetStartGuardLater(500);
            }
        }
    }

    /**
     * Editing ends only when saving succeeds; on failure the screen stays open.
     */
    private void publishVideo(@NonNull String path) {
        VideoRecordHelper.saveRecording(requireActivity(), path, new ResponseCallback<Void>() {
            @Override
            public void onResult(Result<Void> result) {
                if (result.isSuccess()) {
                    finishEditing();
                }
            }
        });
    }

    /**
     * With trims, the confirm dialog takes over the guard and each of its buttons clears it;
     * without trims, editing finishes and the guard is cleared here.
     */
    private void onExitRequested() {
        if (acquireStartGuard()) {
            if (hasEditsToSave()) {
                showConfirmToExit();
            } else {
                finishEditing();
                resetStartGuard();
            }
        }
    }

    /**
     * Called by FfmpegStep once earlier ffmpeg work has settled; the dialog starts the clip itself
     * when its data is initialised.
     */
    void showClipProgress(@NonNull VideoClipParams clip, @NonNull ResponseCallback<Void> callback) {
        BaseDialog.DialogBuilder builder = new BaseDialog.DialogBuilder()
                .setContentLayout(ResourceIds.layout("m4399_ope_video_edit_progress_dialog"))
                .setWidth(ResourceIds.dimen("m4399_dialog_width_medium"))
                .setTheme(ResourceIds.style("m4399.Theme.Dialog.Base"))
                .setCancelable2(false)
                .setTitleRes(ResourceIds.string("m4399_ope_video_edit_progress_bar_dialog_title"));
        new ClipProgressDialog(this, requireActivity(), builder, clip, callback).show();
    }

    /**
     * The negative button drops the trims and exits. The positive button clips the range, stores
     * the output path with VideoRecordHelper and exits on success. The close icon only dismisses.
     * Each of the three paths clears startGuard.
     */
    private void showConfirmToExit() {
        BaseDialog.DialogBuilder builder = new BaseDialog.DialogBuilder()
                .setContentLayout(ResourceIds.layout("m4399_ope_video_edit_exit_dialog"))
                .setWidth(ResourceIds.dimen("m4399_dialog_width_medium"))
                .setTitleRes(ResourceIds.string("m4399_ope_video_edit_exit_dialog_title"))
                .setCancelable2(false)
                .setNegativeButton(ResourceIds.string("m4399_ope_video_edit_exit_dialog_negative_text"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finishEditing();
                        resetStartGuard();
                    }
                })
                .setPositiveButton(ResourceIds.string("m4399_ope_video_edit_exit_dialog_positive_text"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        clipVideo(new ResponseCallback<Void>() {
                            @Override
                            public void onResult(Result<Void> result) {
                                if (result.isSuccess()) {
                                    VideoRecordHelper.setOutputPath(outputPath);
                                    finishEditing();
                                }
                                // Runs on failure too, so a failed clip lets the user try again.
                                resetStartGuard();
                            }
                        });
                    }
                });
        new ActionDialog(requireActivity(), builder) {
            @Override
            protected void initData() {
                final ActionDialog dialog = this;
                setOnClick(ResourceIds.id("m4399_ope_id_ib_close"), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        resetStartGuard();
                    }
                });
            }
        }.show();
    }

    /**
     * True when the bar is within 100 ms of the end mark, so play restarts from the start mark
     * instead of stopping at once.
     */
    private boolean needsSeekBeforePlay() {
        return withinSeekTolerance(seekBar.getCurrentTime());
    }

    /**
     * Sends a click event whose JSON payload carries the duration in ms as a string, for example
     * {"duration":"12000"}; a JSON error is only printed.
     */
    void reportDuration(long durationMs) {
        try {
            ClickEventReporter
                    .reportEvent(77,
                            new JSONObject()
                                    .put("duration", Long.toString(durationMs))
                                    .toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Describes one trim with fixed fields; equals compares all four of them, so clipVideo can
     * skip repeating the last successful clip.
     */
    static class VideoClipParams {
        final public String path;
        final public long startMs;
        final public long durationMs;
        final public String outputPath;

        public VideoClipParams(@NonNull String videoPath, long msStart, long msDuration,
                               @NonNull String output) {

            path = videoPath;
            startMs = msStart;
            durationMs = msDuration;
            outputPath = output;
        }

        @Override
        public boolean equals(@Nullable Object obj) {
            if (obj instanceof VideoClipParams) {
                VideoClipParams other = (VideoClipParams) obj;
                // TextUtils.equals counts two nulls as equal.
                return TextUtils.equals(path, other.path)
                        && startMs == other.startMs
                        && durationMs == other.durationMs
                        && TextUtils.equals(outputPath, other.outputPath);
            }
            return false;
        }
    }

    /**
     * Builds params from the seek bar: start 3000 and end 9000 give duration 6000. If they equal
     * lastClip, the output already exists and SUCCESS returns at once; otherwise storage is
     * checked and the UploadStep chain runs.
     */
    private void clipVideo(@NonNull final ResponseCallback<Void> callback) {
        final VideoClipParams clip = new VideoClipParams(inputPath, seekBar.getStartTime(),
                seekBar.getEndTime() - seekBar.getStartTime(), outputPath);
        if (clip.equals(lastClip)) {
            callback.onResult(Result.SUCCESS);
            return;
        }

        // Requires the input size plus 50,000,000 bytes free in the output directory, so a
        // 20,000,000-byte input needs 70,000,000 bytes.
        final long checkSpace = new File(inputPath).length() + 50000000L;
        // Appending "" turns a null parent into the string "null" instead of a null argument.
        final String targetDir = new File(outputPath).getParent() + "";
        // DO check storage before encoding
        new StorageChecker(checkSpace)
                .checkStorage(requireActivity(), targetDir, new UploadStep(this, clip, callback));
    }

    /**
     * A trim at either end counts as an edit.
     */
    private boolean hasEditsToSave() {
        return seekBar.isStartTrimmed() || seekBar.isEndTrimmed();
    }

    /**
     * Its only button is confirm, which ends editing.
     */
    private void showPlayError() {
        BaseDialog.DialogBuilder builder = new BaseDialog.DialogBuilder()
                .setTitleRes(ResourceIds.string("m4399_ope_video_edit_video_error_dialog_title"))
                .setWidth(ResourceIds.dimen("m4399_dialog_width_medium"))
                .setCancelable2(false)
                .setPositiveButton(ResourceIds.string("m4399_action_confirm"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finishEditing();
                    }
                });
        new MessageDialog(requireActivity(), builder,
                ResourceIds.string("m4399_ope_video_edit_video_error_dialog_message"))
                .show();
    }

    /**
     * The compare-and-set lets only the first call stop and release the player and clipper. The
     * activity closes only after the ffmpeg flow reports its pending work, whatever the result.
     */
    private void finishEditing() {
        if (finishing.compareAndSet(false, true)) {
            pausePlayback();
            releasePlayer();
            clipper.release();
            ffmpegTask.awaitResult(new ResponseCallback<Void>() {
                @Override
                public void onResult(Result<Void> result) {
                    finishActivity2();
                }
            });
        }
    }

    /**
     * If the bar is at the end mark, it seeks back to the start mark and starts only when the seek
     * completes; otherwise it starts from the current position. The ticker is posted at once in
     * both cases.
     */
    private void startPlayback() {
        if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
            if (needsSeekBeforePlay()) {
                cancelAndSeek(seekBar.getStartTime(), new MediaPlayer.OnSeekCompleteListener() {
                    @Override
                    public void onSeekComplete(MediaPlayer mp) {
                        hidePlayButton();
                        mediaPlayer.start();
                        playing = true;
                    }
                });
            } else {
                hidePlayButton();
                mediaPlayer.start();
                playing = true;
            }
            startProgressTicker();
        }
    }

    private void startProgressTicker() {
        handler.post(progressTicker);
    }

    /**
     * Cancelling first stops later animator frames from overriding this seek.
     */
    private void cancelAndSeek(int msPosition, @Nullable MediaPlayer.OnSeekCompleteListener listener) {
        cancelSeekAnimation();
        seekPlayerTo(msPosition, listener);
    }

    /**
     * Acts only while playing, so calling it on an idle or released player does nothing.
     */
    private void pausePlayback() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            playing = false;
            // Stop updating the seek bar.
            removeProgressTicker();
            showPlayButton();
        }
    }

    private void removeProgressTicker() {
        handler.removeCallbacks(progressTicker);
    }

    private void cancelSeekAnimation() {
        if (seekAnimator != null && seekAnimator.isStarted()) {
            seekAnimator.cancel();
        }
    }

    /**
     * Each call replaces the seek-complete listener, so a listener set by an earlier seek no
     * longer fires. From Android O on, SEEK_CLOSEST lands on the exact frame; older versions use
     * the default seek mode.
     */
    private void seekPlayerTo(int msPosition, @Nullable MediaPlayer.OnSeekCompleteListener listener) {
        if (mediaPlayer != null) {
            mediaPlayer.setOnSeekCompleteListener(listener);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mediaPlayer.seekTo(msPosition, MediaPlayer.SEEK_CLOSEST);
            } else {
                mediaPlayer.seekTo(msPosition);
            }
        }
    }

    /**
     * Builds a new player for the input on this surface and prepares it asynchronously. onPrepared
     * sets the seek bar range from the duration and returns to resumePosition, which is 0 on the
     * first start.
     */
    private void preparePlayer(@NonNull SurfaceHolder surfaceHolder) throws Exception {
        mediaPlayer = new MediaPlayer();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final AudioAttributes aa = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                    .build();
            mediaPlayer.setAudioAttributes(aa);
        } else {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }

        mediaPlayer.setDisplay(surfaceHolder);
        mediaPlayer.setScreenOnWhilePlaying(true);
        mediaPlayer.setDataSource(inputPath);

        // Adjust video size
        mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                videoWidth = width;
                videoHeight = height;
                fitVideoSurface();
            }
        });

        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Color.alpha(0) is 0, a fully transparent color, so video frames show through the
                // surface.
                surfaceView.setBackgroundColor(Color.alpha(0));
                seekBar.setRange(0, mediaPlayer.getDuration(), 1000);
                // Seek to last position after preparation
                animateSeekTo(resumePosition);
            }
        });

        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Only handle completion while playing
                if (playing) {
                    removeProgressTicker();
                    seekBar.seekTo(seekBar.getEndTime());
                    showPlayButton();
                    playing = false;
                }
            }
        });

        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (Logger.isDebug()) {
                    Logger.error("video error: what %d, extra %d", what, extra);
                }
                showPlayError();
                return true;
            }
        });

        mediaPlayer.prepareAsync();
    }

    /**
     * Saves the position first, so the next preparePlayer can resume there.
     */
    private void releasePlayer() {
        if (mediaPlayer != null) {
            resumePosition = mediaPlayer.getCurrentPosition();
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private void hidePlayButton() {
        playButton.setVisibility(View.INVISIBLE);
    }

    private void showPlayButton() {
        playButton.setVisibility(View.VISIBLE);
        Animation fadeInAnim = new AlphaAnimation(0, 1);
        fadeInAnim.setDuration(300);
        playButton.startAnimation(fadeInAnim);
    }

    /**
     * Fits the video inside the parent and keeps its aspect ratio; it does nothing until both the
     * video size and the parent size are known.
     */
    private void fitVideoSurface() {
        final ViewGroup parent = (ViewGroup) surfaceView.getParent();
        final int parentWidth = parent.getWidth();
        final int parentHeight = parent.getHeight();

        if (videoWidth != 0 && videoHeight != 0 && parentWidth != 0 && parentHeight != 0) {
            final ViewGroup.LayoutParams layoutParams = surfaceView.getLayoutParams();

            // When to fit the screen width & height, keep height: width ratio
            // unchanged.
            if (videoWidth * parentHeight > parentWidth * videoHeight) {
                // Scale video to full width
                layoutParams.width = parentWidth;
                layoutParams.height = parentWidth * videoHeight / videoWidth;
            } else {
                // Scale video to full height
                layoutParams.width = parentHeight * videoWidth / videoHeight;
                layoutParams.height = parentHeight;
            }

            surfaceView.setLayoutParams(layoutParams);
        }
    }

    /**
     * With end 10000 and the 100 ms tolerance, times from 9900 to 10100 count as at the end.
     */
    private boolean withinSeekTolerance(int currentTime) {
        return Math.abs(currentTime - seekBar.getEndTime()) <= SEEK_TOLERANCE;
    }
}
