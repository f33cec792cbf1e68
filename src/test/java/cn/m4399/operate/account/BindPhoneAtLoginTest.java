/*
 * With the server requiring a phone at login, a password login through the web callback must stop
 * at the bind-phone page before reaching the game. After the page's submit and its script
 * callback, the exit callback must report success, and the server account must hold the new phone.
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
public class BindPhoneAtLoginTest {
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
    public void anAccountWithNoPhoneBindsOneBeforeTheLoginCompletes() throws Exception {
        example.server.bindPhoneAtLogin = true;
        // The returned uid is expected in the final callback line.
        String uid = example.server.signUp("alice", "secret");
        // exit and the positive click open the login, and the url step delivers the callback page
        // with the credentials.
        example.run("init", "exit", "click:m4399_id_tv_positive",
                "url:https://m.gameapi.example/openapi/oauth-callback.html?username=alice&password=secret");
        // The bind page opens with its top bar hidden; the game's exit callback has not fired yet.
        assertNotNull(example.line("web " + example.server.url("/openapi/bind-phone.html?isHideTop=1#bind")));
        assertNull(example.line("callback exit"));

        // Takes the first session key as the page's state value. The test relies on the one login
        // having made it.
        String state = example.server.sessions.keySet().iterator().next();
        // The get step submits the bind form as the page would. The js step then calls its
        // callback with code 2.
        example.run("get:" + example.server.url("/openapi/bind-phone.html?state=" + state + "&phone=13800138000"),
                "js:bindPhoneCallback.onResult:2:绑定成功");
        assertNotNull(example.line("callback exit true 16 uid=" + uid + " name=alice"));
        // The number now stored with the account on the server.
        assertEquals("13800138000", example.server.accounts.get("alice").getString("phone"));
    }
}
