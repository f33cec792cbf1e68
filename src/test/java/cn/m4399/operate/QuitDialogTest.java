package cn.m4399.operate;

import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.m4399.operate.example.Example;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The quit dialog (the logout facade call) lists the server's items; an item's game-box action
 * falls back to the download prompt without the game box; quitting tells the game.
 */
@RunWith(RobolectricTestRunner.class)
public class QuitDialogTest {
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
    public void quitDialogRunsItsServerActionsAndQuits() throws Exception {
        example.server.lintPrompt = false;
        example.run("saved:1001:alice", "init", "logout");
        assertNotNull(example.line("dialog  确定退出游戏吗？ | 论坛 | 去游戏盒看论坛 | 礼包"));
        View item = example.find("m4399_ope_id_tv_quit_ic");
        while (!item.hasOnClickListeners()) {
            item = (View) item.getParent();
        }
        item.performClick();
        example.run("wait:800");
        assertTrue(example.topDialog() instanceof DownloadDialog);
        example.run("back", "click:m4399_id_tv_negative", "wait:1000");
        assertNotNull(example.line("callback logout true"));
    }
}
