/*
 * Checks the health dialog a minor meets when the heartbeat server is down. Sign-in stops at
 * DelayedDismissDialog with retry and exit buttons. Once the server step turns heartbeatDown off,
 * the retry button signs the user in.
 */
package cn.m4399.operate.anti;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.m4399.operate.example.Example;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class HealthDialogTest {
    private Example example;

    @Before
    public void setUp() throws Exception {
        example = new Example();
    }

    @After
    public void tearDown() {
        example.close();
    }

    /** With the heartbeat down a minor's sign-in stops at the health dialog; its retry signs in once the server is back. */
    @Test
    public void theHealthDialogRetriesTheHeartbeat() throws Exception {
        example.savedUser("1007", "kid");
        example.server.switches.put("assist", 0);
        // 3600 is the minor's limit in seconds, far from reached, so only the outage can stop the
        // sign-in.
        example.server.minor("1007", 3600);
        example.server.heartbeatDown = true;
        example.run("init");
        assertNotNull(example.line("dialog DelayedDismissDialog 健康系统 | 防沉迷系统暂时无法连接，请稍后重试 | 重试 | 退出游戏"));
        assertNull(example.line("callback onLoginUser"));
        // The server step flips its state mid-run, before the negative button, which is the retry,
        // is pressed.
        example.run("server:heartbeatDown:false", "click:m4399_id_tv_negative");
        assertNotNull(example.line("callback onLoginUser true uid=1007"));
    }
}
