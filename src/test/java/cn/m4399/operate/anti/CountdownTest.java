package cn.m4399.operate.anti;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.m4399.operate.example.Example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class CountdownTest {
    private Example example;

    @Before
    public void setUp() throws Exception {
        example = new Example();
    }

    @After
    public void tearDown() {
        example.close();
    }

    /** The heartbeat before the limit starts a countdown of the time left; at its end the offline notice ends the game. */
    @Test
    public void theLastMinutesCountDownToTheOfflineNotice() throws Exception {
        example.savedUser("1012", "kid");
        example.server.switches.put("assist", 0);
        example.server.minor("1012", 14);
        example.server.heartbeatInterval = 10;
        example.run("init", "wait:15000");
        // One periodic heartbeat (11 s played, 3 s left); the countdown, not the server, shows the notice.
        assertEquals(Integer.valueOf(11), example.server.onlineSeconds.get("1012"));
        assertNotNull(example.line("dialog AntiAddictionDialog 退出游戏"));
        example.run("click:m4399_id_tv_negative");
        assertNotNull(example.line("callback onLogin false"));
    }
}
