/*
 * Records without the ffmpeg step and opens the editor. It then checks that the library was
 * requested from the server, that the load failure is shown, and that dismissing it returns to the
 * game.
 */
package cn.m4399.operate.video;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.m4399.operate.example.Example;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The ffmpeg loader refuses the server's unsigned library: with none installed, the editor can't load. */
@RunWith(RobolectricTestRunner.class)
public class FfmpegRefusedTest {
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
    public void refusesAnUnsignedLibrary() throws Exception {
        example.run("init").run(RecordAndSaveTest.RECORD).run("float:150", "click:m4399_id_tv_positive");
        // The request list proves the loader asked the server for the library, so the failure that
        // follows comes after that request rather than before it.
        assertTrue(example.server.requests.contains("/openapiv2/abiLoad-get.html"));
        assertNotNull(example.line("dialog MessageDialog 加载失败 | 视频编辑组件加载失败，请检查网络后重试"));
        example.run("click:m4399_id_tv_negative");
        assertSame(example.game(), example.top());
    }
}
