package cn.m4399.operate.video;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.m4399.operate.example.Example;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The editor publishes a video to the game box: without the game box, it offers the download; a game box from 6.7.0 on takes the video. */
@RunWith(RobolectricTestRunner.class)
public class PublishToGameBoxTest {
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
    public void offersTheGameBoxDownload() throws Exception {
        example.run("init", "ffmpeg").run(RecordAndSaveTest.RECORD)
                .run("float:150", "click:m4399_id_tv_positive", "click:m4399_ope_id_btn_publish", "item:m4399_ope_share_gv_channel:0");
        assertNotNull(example.line("dialog DownloadDialog"));
        example.run("back", "app:com.m4399.gamecenter:6.10.0", "item:m4399_ope_share_gv_channel:0", "extras");
        assertTrue(example.line("extras").contains(" routerUrl=playervideo/publish "));
    }
}
