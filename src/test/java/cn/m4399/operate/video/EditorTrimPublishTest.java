/*
 * Runs the recording, editor, trim and publish steps, then checks the dialogs shown and the two
 * videos on external storage. Each test gets a fresh Example with a saved user, closed afterwards.
 */
package cn.m4399.operate.video;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;

import cn.m4399.operate.example.DeviceShadows;
import cn.m4399.operate.example.Example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The editor: the player's range, a trimmed end; publishing clips the video first and shares the clip. */
@RunWith(RobolectricTestRunner.class)
public class EditorTrimPublishTest {
    private Example example;

    @Before
    public void setUp() throws Exception {
        example = new Example().savedUser("1001", "alice");
    }

    @After
    public void tearDown() {
        example.close();
    }

    @Test
    public void publishesTheTrimmedVideo() throws Exception {
        example.run("init", "ffmpeg").run(RecordAndSaveTest.RECORD)
                .run("float:150", "click:m4399_id_tv_positive", "drag:m4399_ope_id_fl_slider_end:-100",
                        "click:m4399_ope_id_btn_publish");
        assertNotNull(example.line("dialog ClipProgressDialog"));
        assertNotNull(example.line("dialog SharePublishDialog"));
        File[] videos = videos();
        // File sorts by path, so videos[0] is the recording and videos[1] the clip only because
        // the recording's name sorts first.
        Arrays.sort(videos);
        assertEquals(2, videos.length);
        long recorded = DeviceShadows.probe(videos[0].getPath());
        long clipped = DeviceShadows.probe(videos[1].getPath());
        // probe gives -1 when it reads no video, which fails the lower bound. With a recording of
        // about 5000 ms, the clip must come out strictly between 1000 and 3000 ms, so a trim that
        // did nothing is caught.
        assertTrue(recorded + " ms recorded, " + clipped + " ms clipped", clipped > 1000 && clipped < recorded - 2000);
        example.run("app:com.tencent.mm", "item:m4399_ope_share_gv_channel:2");
        assertNotNull(example.line("intent android.intent.action.SEND null ComponentInfo{com.tencent.mm/"));
    }

    static File[] videos() {
        // listFiles gives null if the op_video folder does not exist, so callers then fail with a
        // NullPointerException rather than an assertion message.
        return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "op_video").listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.getName().endsWith(".mp4");
            }
        });
    }
}
