/*
 * Checks the play-time limit for a minor. With a 20-second limit and a 10-second heartbeat, 15
 * seconds of waiting bring the server's count to at least 20. AntiAddictionDialog then offers 切换账号
 * and 退出游戏, and its positive button ends the login with onLogin false.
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
public class HeartbeatTest {
    private Example example;

    @Before
    public void setUp() throws Exception {
        example = new Example();
    }

    @After
    public void tearDown() {
        example.close();
    }

    /** The periodic heartbeat counts a minor's play time; at the limit the notice's exit button ends the game. */
    @Test
    public void aMinorAtTheLimitIsStoppedAndExits() throws Exception {
        example.savedUser("1001", "kid");
        example.server.switches.put("assist", 0);
        example.server.minor("1001", 20);
        example.server.heartbeatInterval = 10;
        example.run("init", "wait:15000");
        assertTrue(example.server.onlineSeconds.get("1001") >= 20);
        assertNotNull(example.line("dialog AntiAddictionDialog 切换账号 | 退出游戏"));
        // The positive button is the exit here, and the login ends with onLogin false.
        example.run("click:m4399_id_tv_positive");
        assertNotNull(example.line("callback onLogin false"));
    }
}
