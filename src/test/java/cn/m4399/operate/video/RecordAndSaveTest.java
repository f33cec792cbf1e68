package cn.m4399.operate.video;

import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;

import cn.m4399.operate.example.Example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Start recording from the user centre (intro, menu, permission guide, consent), the record service and floating control, stop and save. */
@RunWith(RobolectricTestRunner.class)
public class RecordAndSaveTest {
    /** After init, a signed-in user records 5 s in normal mode: the ball's user centre, the intro, the menu, the guide, the mic and the consent. */
    static final String[] RECORD = {"ball", "storage:500", "grant:android.permission.RECORD_AUDIO",
            "js:opeNativeApi.screenRecordAct", "click:m4399_id_tv_positive", "click:m4399_record_id_entrance_recording",
            "click:m4399_id_tv_positive", "result:-1", "resume", "wait:5000"};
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
    public void recordsStopsAndSaves() throws Exception {
        example.run("init").run(RECORD).run("float:150");
        assertNotNull(example.line("intent null null ComponentInfo{com.android.systemui/"));
        assertNotNull(example.line("service .video.record.container.RecordService stopped"));
        assertNotNull(example.line("dialog MessageDialog 录制时长00:0"));
        File[] videos = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "op_video").listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.getName().endsWith(".mp4");
            }
        });
        assertEquals(1, videos.length);
        assertTrue(videos[0].length() > 0);

        // 继续录制 only closes the dialog; the editor is the other button's.
        ArrayList<View> keepRecording = new ArrayList<>();
        example.window().findViewsWithText(keepRecording, "继续录制", View.FIND_VIEWS_WITH_TEXT);
        keepRecording.get(0).performClick();
        example.settle(800);
        assertSame(example.game(), example.top());
    }
}
