/*
 * Logs a minor in with a short heartbeat interval, then empties the server's sessions so the next
 * heartbeat finds none. It checks that the SDK shows a quit prompt, and that the prompt's confirm
 * button finishes the game's activity.
 */
package cn.m4399.operate.anti;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.m4399.operate.example.Example;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SessionEndTest {
    private Example example;

    @Before
    public void setUp() throws Exception {
        example = new Example();
    }

    @After
    public void tearDown() {
        example.close();
    }

    /** A minor's session that ends on the server: the next periodic heartbeat (401) asks the player to quit. */
    @Test
    public void anEndedSessionAsksToQuit() throws Exception {
        example.savedUser("1010", "kid");
        example.server.switches.put("assist", 0);
        example.server.minor("1010", 3600);
        // The wait:15000 step later must let at least one heartbeat fire at this interval.
        example.server.heartbeatInterval = 10;
        example.run("init");
        assertNotNull(example.line("callback onLoginUser true uid=1010"));
        // With every session cleared, the next heartbeat finds none for this user.
        example.server.sessions.clear();
        example.run("wait:15000");
        assertNotNull(example.line("dialog MessageDialog 提示 | 防沉迷参数有误 | 退出游戏"));
        example.run("click:m4399_id_tv_positive");
        // isFinishing reports that the positive button closed the game activity.
        assertTrue(example.game().isFinishing());
    }
}
