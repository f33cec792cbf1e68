/*
 * Walks the web login from the agreement dialog. A wrong password fails the exit callback with
 * code 25 and opens no session. Back on the login page cancels with code 18. The right password
 * signs alice in with code 16 and exactly one session.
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

@RunWith(RobolectricTestRunner.class)
public class WebLoginTest {
    /**
     * Each attempt appends its own password, so one prefix serves both the wrong and the right
     * try.
     */
    private static final String CALLBACK = "url:https://m.gameapi.example/openapi/oauth-callback.html?username=alice&password=";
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
    public void agreesThenSignsInWithTheRightPasswordOnly() throws Exception {
        String uid = example.server.signUp("alice", "secret");
        example.run("init", "exit");
        assertNotNull(example.line("dialog AgreementDialog"));
        example.run("click:m4399_id_tv_positive", CALLBACK + "wrong");
        assertNotNull(example.line("callback exit false 25"));
        // No session may be opened by the failed attempt, so the count stays 0 until the right
        // password.
        assertEquals(0, example.server.sessions.size());
        // Back on the login page cancels the login.
        example.run("exit", "click:m4399_id_tv_positive", "back");
        assertNotNull(example.line("callback exit false 18"));

        // Each retry starts again from exit and the positive button, as the first attempt did.
        example.run("exit", "click:m4399_id_tv_positive", CALLBACK + "secret");
        assertNotNull(example.line("callback exit true 16 uid=" + uid + " name=alice"));
        assertEquals(1, example.server.sessions.size());
    }
}
