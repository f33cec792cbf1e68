/*
 * Runs three game-facing commands with no game center installed and no box id set by the server.
 * Each must end in its expected toast as the last log line, and none may log an intent or open the
 * download dialog.
 */
package cn.m4399.operate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import cn.m4399.operate.example.Example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** A game with no forum in the game center, and no id there, gets a toast instead of a link. */
@RunWith(RobolectricTestRunner.class)
public class GameCenterRulesTest {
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
    public void noForumAndNoBoxIdToastInsteadOfLinking() throws Exception {
        example.server.lintPrompt = false;
        // Each pair holds the command and the exact last log line it must leave. onStop expects a
        // different toast from the other two commands.
        String[][] toasts = {{"showPanelByType:1", "toast 本游戏暂无论坛"}, {"onResume", "toast 本游戏暂无论坛"}, {"onStop", "toast SDK尚未初始化"}};
        example.run("saved:1001:alice", "init");
        for (String[] toast : toasts) {
            example.run(toast[0]);
            List<String> lines = example.lines();
            // Only the final line is compared, so extra lines logged before the toast do not
            // matter.
            assertEquals(toast[0], toast[1], lines.get(lines.size() - 1));
        }
        // These checks run after the loop, so they cover all three commands together.
        assertNull(example.line("intent "));
        assertNull(example.line("dialog DownloadDialog"));
    }
}
