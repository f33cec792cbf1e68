package cn.m4399.operate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.m4399.operate.example.Example;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/** A game-center deep link without the game center installed offers to download it. */
@RunWith(RobolectricTestRunner.class)
public class GameCenterAbsentTest {
    private Example example;

    @Before
    public void setUp() throws Exception {
        example = new Example();
    }

    @After
    public void tearDown() {
        example.close();
    }

    @Test
    public void aDeepLinkWithoutTheGameCenterPromptsTheDownload() throws Exception {
        example.server.lintPrompt = false;
        example.run("saved:1001:alice", "init", "showPanelWithMessage:2:hello");
        assertNotNull(example.line("dialog DownloadDialog 下载游戏盒"));
        assertNull(example.line("intent "));
    }
}
