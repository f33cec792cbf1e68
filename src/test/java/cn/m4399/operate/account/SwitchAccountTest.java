/*
 * Checks switching accounts from a saved user. After init signs bob in, attachUserCallback, the
 * positive button and the web callback sign alice in, and both the callback and getCurrentUser
 * then report alice.
 */
package cn.m4399.operate.account;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.m4399.operate.example.Example;

import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class SwitchAccountTest {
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
    public void switchesFromTheSavedUserToAnother() throws Exception {
        String uid = example.server.signUp("alice", "secret");
        example.savedUser("10001", "bob").run("init", "attachUserCallback", "click:m4399_id_tv_positive",
                "url:https://m.gameapi.example/openapi/oauth-callback.html?username=alice&password=secret", "getCurrentUser");
        // The callback carries alice's new uid, not 10001, which shows the saved user was
        // replaced.
        assertNotNull(example.line("callback attachUserCallback true 16 uid=" + uid + " name=alice"));
        assertNotNull(example.line("getCurrentUser uid=" + uid + " name=alice"));
    }
}
