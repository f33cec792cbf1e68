/*
 * Checks that the editor opens without the load-failure dialog when the ffmpeg step runs before
 * recording. A fresh Example with a saved user is made for each test and closed after it.
 */
package cn.m4399.operate.video;

import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.m4399.operate.example.Example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The ffmpeg loader uses the library installed on an earlier run: the editor opens with the screencap tips. */
@RunWith(RobolectricTestRunner.class)
public class FfmpegInstalledTest {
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
    public void usesTheInstalledLibrary() throws Exception {
        example.run("init", "ffmpeg").run(RecordAndSaveTest.RECORD).run("float:150", "click:m4399_id_tv_positive");
        // The assertNull passes only when no load-failure dialog line was logged, that is, when
        // the editor did load.
        assertNull(example.line("dialog MessageDialog 加载失败"));
        assertEquals("拖动两端的滑块，剪出想要的片段", ((TextView) example.find("m4399_ope_id_tv_tips_text")).getText().toString());
    }
}
