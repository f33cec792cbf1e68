/*
 * Follows a saved user through a logout and a fresh login. Init signs bob in and the server holds
 * one session. clearCache ends that session, reports onLogin false, shows the login popup and
 * leaves getCurrentUser empty. A second user's web login then succeeds without the anti-addiction
 * error message.
 */
package cn.m4399.operate.account;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.m4399.operate.example.Example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class LogoutTest {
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
    public void logoutEndsTheSessionAndOffersLoginAgain() throws Exception {
        example.savedUser("10001", "bob").run("init");
        assertNotNull(example.line("callback onLoginUser true uid=10001"));
        assertEquals(1, example.server.sessions.size());

        // getCurrentUser after clearCache reports an empty uid and name.
        example.run("clearCache", "getCurrentUser");
        assertNotNull(example.line("callback onLogin false"));
        assertNotNull(example.line("dialog InterceptDialog 提示 | 登录后才能继续游戏 | 去登录"));
        assertNotNull(example.line("getCurrentUser uid= name="));
        assertEquals(0, example.server.sessions.size());

        // The anti-addiction check of the login ended with it; the next login works.
        String uid = example.server.signUp("alice", "secret");
        // The wait runs before the new login starts, so a check still tied to the ended session
        // would have shown its error by the time of the assert below.
        example.run("wait:3000", "exit", "click:m4399_id_tv_positive",
                "url:https://m.gameapi.example/openapi/oauth-callback.html?username=alice&password=secret");
        // The anti-addiction parameter error dialog must be absent from the log.
        assertNull(example.line("dialog MessageDialog 提示 | 防沉迷参数有误"));
        assertNotNull(example.line("callback exit true 16 uid=" + uid + " name=alice"));
    }
}
