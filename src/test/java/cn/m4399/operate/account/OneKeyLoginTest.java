/*
 * Checks the one-key login for a SIM with code 46011. AuthActivity opens instead of the web login
 * page, and confirming it signs in the account signed up with the carrier's phone number.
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
public class OneKeyLoginTest {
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
    public void theCarrierSignsInTheAccountOfTheSimsPhone() throws Exception {
        example.server.oneKeyLogin = true;
        example.server.carrierPhone = "13800138000";
        String uid = example.server.signUp("alice", "secret", "13800138000");
        example.run("sim:46011", "init", "exit", "click:m4399_id_tv_positive");
        assertNotNull(example.line("page AuthActivity"));
        // The web login URL is built from the fake server's own address, and its absence shows the
        // web page never opened.
        assertNull(example.line("web " + example.server.url("/openapi/login.html")));

        // These are the same two button ids the 46001 carrier page is driven with.
        example.run("click:ct_account_login_btn", "click:ct_account_dialog_confirm");
        assertNotNull(example.line("callback exit true 16 uid=" + uid + " name=alice"));
    }
}
