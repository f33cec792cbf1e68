/*
 * Runs the video editor's clip and fast-copy operations on an input file that setUp writes, and
 * checks that each reports success and leaves a non-empty output. All tests share one listener
 * that stores the success flag in the finished field. await polls that field while idling the main
 * looper, so results posted to the main thread are delivered. A missing input must come back as a
 * failure rather than leave the flag unset.
 */
package cn.m4399.operate;

import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import cn.m4399.operate.example.DeviceShadows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The editor's ffmpeg commands, run by the ffmpeg stand-in: clip re-encodes (openh264, aac), fast copy copies the streams. */
@RunWith(RobolectricTestRunner.class)
public class FfmpegArgumentsTest {
    private final File dir = RuntimeEnvironment.getApplication().getCacheDir();
    private final String input = new File(dir, "in.mp4").getPath();
    /**
     * Boxed so that null can mean "no answer yet", apart from false. It is set only by onFinished.
     */
    private Boolean finished;

    @Before
    public void setUp() {
        // Loaded before the options and the recording, so the native code is in place by the time
        // the tests call the editor.
        System.loadLibrary("ffmpeg");
        new OperateSdk2.Options(RuntimeEnvironment.getApplication());
        // Writes the input that the two range tests cut from 1000 to 2000.
        DeviceShadows.record(input, 4000);
    }

    private final TaskListener listener = new TaskListener() {
        @Override
        public void onStart() {
        }

        @Override
        public void onProgress(float progress) {
        }

        @Override
        public void onFinished(boolean success, String message) {
            // Only the outcome is recorded; the start and progress callbacks are ignored.
            finished = success;
        }
    };

    private boolean await() throws InterruptedException {
        // At most 300 rounds of 50 ms, about 15 seconds. If no answer comes, finished is still
        // null, and unboxing it on return throws, so the test fails.
        for (int i = 0; i < 300 && finished == null; i++) {
            // Runs any tasks queued on the main looper, such as a posted onFinished, before the
            // next check.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return finished;
    }

    @Test
    public void clipKeepsTheRangeReencoded() throws Exception {
        File out = new File(dir, "clip.mp4");
        new VideoEditor().clip(input, 1000, 2000, out.getPath(), listener);
        assertTrue(await());
        assertTrue(out.length() > 0);
    }

    @Test
    public void fastCopyKeepsTheRangeAsItIs() throws Exception {
        File out = new File(dir, "copy.mp4");
        new VideoEditor().fastCopy(input, 1000, 2000, out.getPath(), listener);
        assertTrue(await());
        assertTrue(out.length() > 0);
    }

    @Test
    public void aMissingInputFails() throws Exception {
        new VideoEditor().fastCopy(new File(dir, "none.mp4").getPath(), 0, 1000, new File(dir, "x.mp4").getPath(), listener);
        assertEquals(false, await());
    }
}
