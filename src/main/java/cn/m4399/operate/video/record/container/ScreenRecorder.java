/*
 * Records the screen into an MP4 with a MediaRecorder fed by a MediaProjection virtual display.
 * The constructor picks a target size from the real screen metrics, and selectVideoSize fits it to
 * an H.264 encoder the device lists, giving width, height and frame rate. Callers set the output
 * path, call start with a projection, and later call stop, which releases the virtual display
 * before stopping the recorder. Microphone audio is included only when RecordSettings reports the
 * voice switch on.
 */
package cn.m4399.operate.video.record.container;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecInfo.VideoCapabilities;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import androidx.annotation.RequiresApi;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
class ScreenRecorder {
    /**
     * Caps the frame rate and is also the divisor in the bitrate formula in start.
     */
    private static final int MAX_FRAME_RATE = 30;
    private static final int BITRATE_MULTIPLIER = 6;
    /**
     * Holds {width, height, fps} from selectVideoSize, fixed for the life of this instance.
     */
    private final int[] videoSize;
    private final int densityDpi;
    VirtualDisplay virtualDisplay;
    MediaRecorder recorder;
    String outputPath;

    public ScreenRecorder(Context context) {
        this.densityDpi = context.getResources().getDisplayMetrics().densityDpi;

        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowService = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowService.getDefaultDisplay();
        display.getRealMetrics(metrics);
        // The shorter output side is 480 below Android P and 720 from P onward.
        int targetOutHeight = 480;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            targetOutHeight = 720;
        }

        // The shorter side gets the target size, the longer one keeps the screen's aspect ratio
        int outHeight = 0;
        int outWidth = 0;
        // Example on P with a 1080x2340 portrait screen: width 720, height 2340 / 1080 × 720 =
        // 1560.
        if (metrics.heightPixels > metrics.widthPixels) {
            outWidth = targetOutHeight;
            outHeight = (int) (((float)metrics.heightPixels / (float)metrics.widthPixels) * (float) outWidth);
        } else {
            outHeight = targetOutHeight;
            outWidth = (int) (((float)metrics.widthPixels / (float)metrics.heightPixels) * (float) outHeight);
        }

        this.videoSize = selectVideoSize(outWidth, outHeight);
    }

    /**
     * The first AVC codec whose limits accept the target rounded down to its alignment wins, with
     * its top frame rate capped at 30. Otherwise the codec allowing the largest shrink factor is
     * kept, both sides are scaled and aligned down. With no AVC codec at all, matchScale stays 0
     * and the result is {0, 0, 30}.
     */
    private int[] selectVideoSize(int destWidth, int destHeight) {
        double matchScale = 0;
        VideoCapabilities matchVideoAttr = null;

        MediaCodecList mediaCodecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
        MediaCodecInfo[] mediaCodecInfoList = mediaCodecList.getCodecInfos();
        for (MediaCodecInfo mediaCodecInfo : mediaCodecInfoList) {
            String[] types = mediaCodecInfo.getSupportedTypes();
            for (String type : types) {
                if (type.equalsIgnoreCase(MediaFormat.MIMETYPE_VIDEO_AVC)) {
                    CodecCapabilities codecCapabilities = mediaCodecInfo.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC);
                    if (codecCapabilities != null && codecCapabilities.getVideoCapabilities() != null) {
                        VideoCapabilities videoCapabilities = codecCapabilities.getVideoCapabilities();
                        int maxWidth = videoCapabilities.getSupportedWidths().getUpper();
                        int maxHeight = videoCapabilities.getSupportedHeights().getUpper();
                        int outScaleWidth = destWidth;
                        // Rounds down to the codec's alignment, e.g. 1560 with alignment 16 leaves
                        // remainder 8 and becomes 1552.
                        if (destWidth % videoCapabilities.getWidthAlignment() != 0) {
                            outScaleWidth = destWidth - (destWidth % videoCapabilities.getWidthAlignment());
                        }
                        int outScaleHeight = destHeight;
                        if (destHeight % videoCapabilities.getHeightAlignment() != 0) {
                            outScaleHeight = destHeight - (destHeight % videoCapabilities.getHeightAlignment());
                        }

                        if (maxWidth >= outScaleWidth && maxHeight >= outScaleHeight && videoCapabilities.isSizeSupported(outScaleWidth, outScaleHeight)) {
                            int fps = videoCapabilities.getSupportedFrameRatesFor(outScaleWidth, outScaleHeight).getUpper().intValue();
                            return new int[]{outScaleWidth, outScaleHeight, fps < MAX_FRAME_RATE ? fps : MAX_FRAME_RATE};
                        }

                        // Factor by which the unaligned target must shrink to fit this codec's
                        // maximum; taking the smaller of the two keeps the aspect ratio.
                        double widthScale = (double) maxWidth / (double) destWidth;
                        double heightScale = (double) maxHeight / (double) destHeight;
                        double scale = Math.min(widthScale, heightScale);
                        if (scale > matchScale) {
                            // The stored factor is capped at 1.0 so the size is never scaled up,
                            // while the comparison uses the uncapped factor.
                            matchScale = Math.min(1.0, scale);
                            matchVideoAttr = videoCapabilities;
                        }
                    }
                }
            }
        }

        // Example: target 720x1560 on a codec with maximum 1920x1280 gives factor 1280 / 1560 ≈
        // 0.82, so width ≈ 590, then aligned down to 576 with alignment 16.
        int outWidth = (int) (destWidth * matchScale);
        int outHeight = (int) (destHeight * matchScale);
        int outFps = MAX_FRAME_RATE;
        if (matchVideoAttr != null) {
            if (outWidth % matchVideoAttr.getWidthAlignment() != 0) {
                outWidth -= (outWidth % matchVideoAttr.getWidthAlignment());
            }
            if (outHeight % matchVideoAttr.getHeightAlignment() != 0) {
                outHeight -= (outHeight % matchVideoAttr.getHeightAlignment());
            }
            // The frame rate is queried for the final aligned size and then capped at 30.
            outFps = matchVideoAttr.getSupportedFrameRatesFor(outWidth, outHeight).getUpper().intValue();
            if (outFps > MAX_FRAME_RATE) {
                outFps = MAX_FRAME_RATE;
            }
        }
        return new int[]{outWidth, outHeight, outFps};
    }

    ScreenRecorder start(MediaProjection mediaProjection) {
        // Read once per start, so a change to the switch applies only to the next recording.
        boolean voiceSwitchOn = RecordSettings.isVoiceSwitchOn();

        recorder = new MediaRecorder();
        // MediaRecorder requires sources before setOutputFormat and encoders after it, so the
        // audio source and audio encoder are both added or both skipped under the same flag.
        if (voiceSwitchOn) {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        }
        recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        // outputPath must have been set through setOutputPath before this call.
        recorder.setOutputFile(outputPath);
        recorder.setVideoSize(videoSize[0], videoSize[1]);
        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        if (voiceSwitchOn) {
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        }
        // Bitrate is width × height × fps / 30 × 6; for 720x1560 at 30 fps that is 6,739,200 bits
        // per second.
        recorder.setVideoEncodingBitRate(videoSize[0] * videoSize[1] * videoSize[2] / MAX_FRAME_RATE * BITRATE_MULTIPLIER
        );
        recorder.setVideoFrameRate(videoSize[2]);
        try {
            // On failure the recorder is released and nulled before rethrowing, so a later stop
            // skips it.
            recorder.prepare();
        } catch (Exception e) {
            e.printStackTrace();
            recorder.release();
            recorder = null;
            throw new IllegalStateException(e);
        }
        // The virtual display renders into the recorder's input surface, which is only available
        // after prepare succeeded.
        virtualDisplay = mediaProjection.createVirtualDisplay(
                "op-recorder",
                videoSize[0], videoSize[1],
                densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                recorder.getSurface(),
                null, null);
        return this;
    }

    ScreenRecorder setOutputPath(String outputPath) {
        this.outputPath = outputPath;
        return this;
    }

    /**
     * The display is detached and released first so no frames reach the surface after the recorder
     * stops.
     */
    void stop() {
        if (virtualDisplay != null) {
            virtualDisplay.setSurface(null);
            virtualDisplay.release();
            virtualDisplay = null;
        }
        if (recorder != null) {
            try {
                // If stop throws, the recorder is released and replaced by a fresh instance so the
                // release below still has an object to act on.
                recorder.stop();
            } catch (Exception e) {
                e.printStackTrace();
                recorder.release();
                recorder = null;
                recorder = new MediaRecorder();
            }
            recorder.release();
            recorder = null;
        }
    }
}
