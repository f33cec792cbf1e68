package cn.m4399.operate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import cn.m4399.operate.example.Example;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** A game-center deep link, or the facade's cancel with no trace, without the game center installed offers to download it. */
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

        // The facade's cancel offers it with no trace: its buttons close it and download, each reporting its click.
        example.run("back", "OperateFacade4.login", "wait:1500", "OperateFacade4.cancel", "click:m4399_id_tv_negative");
        assertFalse(example.topDialog() instanceof DownloadDialog);
        example.run("OperateFacade4.cancel", "click:m4399_id_tv_positive");
        assertNotNull(example.line("toast 正在下载"));
        assertTrue(example.server.reports.toString(), example.server.reports.containsAll(Arrays.asList("click 197", "click 196")));
    }
}
