/*
 * Starts with a saved user and a kick check every 5 seconds. It marks that uid as signed out
 * elsewhere on the server and waits. The kick-off dialog must show, the game must get a failed
 * login, the current user must be empty, and no message dialog with the quoted text may appear.
 */
package cn.m4399.operate.account;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.m4399.operate.example.Example;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class KickOffTest {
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
    public void aSessionSignedOutElsewhereIsToldAndLoggedOut() throws Exception {
        // With wait:6000 after the server-side kick, this lets the periodic check find the kicked
        // session.
        example.server.kickCheckSecs = 5;
        // savedUser returns the harness, so the run steps chain onto it.
        example.savedUser("10001", "bob").run("init", "server:kickOff:10001", "wait:6000", "getCurrentUser");
        assertNotNull(example.line("dialog KickoffDialog 您的账号已在其他设备登录"));
        assertNotNull(example.line("callback onLogin false"));
        // After the kick both uid and name are empty.
        assertNotNull(example.line("getCurrentUser uid= name="));
        assertNull(example.line("dialog MessageDialog 提示 | 防沉迷参数有误"));
    }
}
