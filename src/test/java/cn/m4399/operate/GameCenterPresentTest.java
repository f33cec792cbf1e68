/*
 * With game center version 8.0.0 installed before init, the onNewIntent command must log a MAIN
 * intent addressed to a component in that package. No download dialog may appear.
 */
package cn.m4399.operate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.m4399.operate.example.Example;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/** With the game center installed, a deep link sends the intent to it. */
@RunWith(RobolectricTestRunner.class)
public class GameCenterPresentTest {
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
    public void aDeepLinkOpensTheInstalledGameCenter() throws Exception {
        example.server.lintPrompt = false;
        example.run("app:com.m4399.gamecenter:8.0.0", "saved:1001:alice", "init", "onNewIntent");
        // A prefix match, so any activity class inside the game-center package passes.
        assertNotNull(example.line("intent android.intent.action.MAIN null ComponentInfo{com.m4399.gamecenter/"));
        assertNull(example.line("dialog DownloadDialog"));
    }
}
