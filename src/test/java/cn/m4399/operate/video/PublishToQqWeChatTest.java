/*
 * Records, opens the editor, publishes and checks the channel dialog's entries. It then picks the
 * second channel with its app absent and the third after the app: step makes that channel's app
 * present.
 */
package cn.m4399.operate.video;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.m4399.operate.example.Example;

import static org.junit.Assert.assertNotNull;

/** The editor publishes a video: QQ absent asks for it; WeChat present gets the video sent. */
@RunWith(RobolectricTestRunner.class)
public class PublishToQqWeChatTest {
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
    public void publishesToAnInstalledApp() throws Exception {
        example.run("init", "ffmpeg").run(RecordAndSaveTest.RECORD)
                .run("float:150", "click:m4399_id_tv_positive", "click:m4399_ope_id_btn_publish");
        assertNotNull(example.line("dialog SharePublishDialog 游戏盒 | 游戏盒 | QQ | 微信"));
        // The app: step sits between the two picks, so the second channel is chosen with no app
        // present and gets the install toast. By the time the third is chosen, its app is present.
        example.run("item:m4399_ope_share_gv_channel:1", "app:com.tencent.mm", "item:m4399_ope_share_gv_channel:2");
        assertNotNull(example.line("toast 请先安装QQ"));
        assertNotNull(example.line("intent android.intent.action.SEND null ComponentInfo{com.tencent.mm/com.tencent.mm.ui.tools.ShareImgUI}"));
    }
}
