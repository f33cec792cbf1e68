/*
 * Checks the account-authentication step for a saved user with no phone bound. Init shows the 账号认证
 * dialog, and the page's bind-phone callback ends the flow, reported through the error callback
 * with code 50.
 */
package cn.m4399.operate.anti;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.m4399.operate.example.Example;

import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class AuthenticateTest {
    private Example example;

    @Before
    public void setUp() throws Exception {
        example = new Example();
    }

    @After
    public void tearDown() {
        example.close();
    }

    /** A user without a bound phone is led to the phone step; the page's binding ends the flow passed (50). */
    @Test
    public void aUserBindsAPhoneToAuthenticate() throws Exception {
        example.savedUser("1004", "nophone");
        // Every anti-addiction test here sets the assist switch to 0 before init.
        example.server.switches.put("assist", 0);
        example.server.user("1004").put("phone_bound", 0);
        example.run("init", "attachErrorCallback");
        assertNotNull(example.line("dialog UnaryDialog 账号认证 | 去认证"));
        // The js step calls bindPhoneCallback.onResult with 2 and a success message, as the
        // binding page would.
        example.run("click:m4399_ope_auth_logic_main_btn", "js:bindPhoneCallback.onResult:2:绑定成功");
        assertNotNull(example.line("callback attachErrorCallback 50"));
    }
}
