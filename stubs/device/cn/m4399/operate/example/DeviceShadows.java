// Stand-in for the device's part that Robolectric doesn't shadow: screen capture (the projection a consent gives),
// the recorder's file (made by the ffmpeg stand-in's executable) and an animation clock that moves on with time.
package cn.m4399.operate.example;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.display.DisplayManager;
import android.hardware.display.DisplayManagerGlobal;
import android.hardware.display.IVirtualDisplayCallback;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Display;
import android.view.Surface;
import android.view.animation.AnimationUtils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;

import cn.m4399.operate.OperateSdk2;
import cn.m4399.operate.PreferenceHelper;

/** Registered for every run in robolectric.properties. */
public final class DeviceShadows {
    /** Set by the runner: runs the services started so far. */
    static Runnable services;

    private DeviceShadows() {
    }

    /** The device's H.264 encoder, up to 1920x1088 (Robolectric's device has none). */
    public static void install() {
        // The CPU's ABI as the SDK's loader names it (Robolectric's is "unknown")
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", System.getProperty("os.arch").contains("aarch64") ? "arm64-v8a" : "x86");
        MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
        level.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
        level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel51;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.android.avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1088))
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[]{level}).setColorFormats(new int[0]).build())
                .build());
    }

    /** The ffmpeg library installed by the SDK on an earlier run (the stand-in's), as its loader keeps it. */
    public static void installedFfmpeg() throws Exception {
        new OperateSdk2.Options(RuntimeEnvironment.getApplication());
        byte[] library = Files.readAllBytes(new File(System.getProperty("java.library.path"), "libffmpeg.so").toPath());
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(library)));
        File installed = new File(RuntimeEnvironment.getApplication().getFilesDir(), "operate/ffmpeg/ffmpeg_" + Build.CPU_ABI + "_" + md5 + ".so");
        installed.getParentFile().mkdirs();
        Files.write(installed.toPath(), library);
        PreferenceHelper.writeString("ffmpeg_so_path", installed.getPath());
        PreferenceHelper.writeString("ffmpeg_so_md5", md5);
    }

    /** The consent's answer gives a projection only when the user agreed. */
    @Implements(MediaProjectionManager.class)
    public static class ProjectionManager {
        @Implementation
        protected MediaProjection getMediaProjection(int resultCode, Intent data) {
            return resultCode != Activity.RESULT_OK || data == null ? null : ReflectionHelpers.callConstructor(MediaProjection.class,
                    ReflectionHelpers.ClassParameter.from(Context.class, RuntimeEnvironment.getApplication()),
                    ReflectionHelpers.ClassParameter.from(IMediaProjection.class, null));
        }
    }

    @Implements(MediaProjection.class)
    public static class Projection {
        @Implementation
        protected void __constructor__(Context context, IMediaProjection impl) {
        }

        @Implementation
        protected void __constructor__(Context context, IMediaProjection impl, DisplayManager displays) {
        }

        @Implementation
        protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags,
                                                      Surface surface, VirtualDisplay.Callback callback, Handler handler) {
            return ReflectionHelpers.callConstructor(VirtualDisplay.class,
                    ReflectionHelpers.ClassParameter.from(DisplayManagerGlobal.class, null),
                    ReflectionHelpers.ClassParameter.from(Display.class, null),
                    ReflectionHelpers.ClassParameter.from(IVirtualDisplayCallback.class, null),
                    ReflectionHelpers.ClassParameter.from(Surface.class, surface));
        }

        @Implementation
        protected void stop() {
        }
    }

    /** The mirror of the screen that the recorder's surface gets. */
    @Implements(VirtualDisplay.class)
    public static class Mirror {
        @Implementation
        protected void setSurface(Surface surface) {
        }

        @Implementation
        protected void release() {
        }
    }

    /** On stop, the file holds a video as long as the recording ran (test pattern, H.264), with its duration and a frame known to the retriever and the player. */
    @Implements(MediaRecorder.class)
    public static class Recorder extends ShadowMediaRecorder {
        private long startedAt;

        @Implementation
        protected void start() {
            super.start();
            startedAt = SystemClock.uptimeMillis();
        }

        @Implementation
        protected void stop() {
            super.stop();
            record(getOutputPath(), Math.max(1000, SystemClock.uptimeMillis() - startedAt));
        }
    }

    /** Makes a video of durationMs at path with the ffmpeg stand-in's executable. */
    public static void record(String path, long durationMs) {
        ffmpeg("-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=duration=" + durationMs / 1000.0 + ":size=320x240:rate=10",
                "-c:v", "libopenh264", path);
        if (!new File(path).isFile()) {
            throw new IllegalStateException("ffmpeg failed for " + path);
        }
        known(path, durationMs);
    }

    /** The file's duration and a frame known to the retriever and the player, as the device reads them from it. */
    private static void known(String path, long durationMs) {
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
        ShadowMediaMetadataRetriever.addFrame(path, 0, Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo((int) durationMs, 0));
        KNOWN.put(path, new File(path).lastModified());
    }

    private static final java.util.Map<String, Long> KNOWN = new java.util.concurrent.ConcurrentHashMap<>();

    /** A video's length in ms, as the ffmpeg stand-in's executable reads it (-1: no video). */
    public static long probe(String path) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("Duration: (\\d+):(\\d+):([\\d.]+)").matcher(ffmpeg("-i", path));
        return m.find() ? Math.round((Integer.parseInt(m.group(1)) * 3600 + Integer.parseInt(m.group(2)) * 60
                + Double.parseDouble(m.group(3))) * 1000) : -1;
    }

    private static String ffmpeg(String... args) {
        File home = new File(System.getProperty("java.library.path"));
        new File(home, "ffmpeg").setExecutable(true);
        java.util.List<String> command = new java.util.ArrayList<>(java.util.Arrays.asList(args));
        command.add(0, new File(home, "ffmpeg").getPath());
        ProcessBuilder ffmpeg = new ProcessBuilder(command).redirectErrorStream(true);
        ffmpeg.environment().put("LD_LIBRARY_PATH", home.getPath());
        try {
            Process process = ffmpeg.start();
            java.util.Scanner out = new java.util.Scanner(process.getInputStream()).useDelimiter("\\A");
            String text = out.hasNext() ? out.next() : "";
            process.waitFor();
            return text;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The retriever reads a video file that the SDK's ffmpeg wrote (a clip, a draft) as the device would. */
    @Implements(MediaMetadataRetriever.class)
    public static class Retriever extends ShadowMediaMetadataRetriever {
        @Implementation
        protected void setDataSource(String path) {
            Long at = KNOWN.get(path);
            long ms;
            if (new File(path).isFile() && (at == null || at != new File(path).lastModified()) && (ms = probe(path)) > 0) {
                known(path, ms);
            }
            super.setDataSource(path);
        }
    }

    /** The system takes a copy of a service's intent, as it parcels it (Robolectric keeps the caller's object). */
    /** It also runs the service's command on the main thread, as the system does (the runner's {@link #services}). */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class ContextImpl extends ShadowContextImpl {
        @Implementation
        protected ComponentName startForegroundService(Intent service) {
            if (services != null) {
                new Handler(Looper.getMainLooper()).post(services);
            }
            return super.startForegroundService(new Intent(service));
        }
    }

    /** Robolectric's clock stands still between steps: an animation that reposts itself would never end. */
    @Implements(AnimationUtils.class)
    public static class AnimationClock {
        private static final long START = System.nanoTime();

        @Implementation
        protected static long currentAnimationTimeMillis() {
            return SystemClock.uptimeMillis() + (System.nanoTime() - START) / 1000000;
        }
    }
}
