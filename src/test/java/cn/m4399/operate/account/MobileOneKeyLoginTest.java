/*
 * Checks the one-key login for a SIM with code 46000. The GenLoginAuthActivity page opens, and
 * confirming it calls the passport-cmcc endpoint and signs in the account bound to the phone
 * number the fake carrier reports.
 */
package cn.m4399.operate.account;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.m4399.operate.example.Example;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MobileOneKeyLoginTest {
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
    public void aMobileSimSignsInThroughTheMobileSdkAndItsAuthPage() throws Exception {
        example.server.oneKeyLogin = true;
        example.server.carrierPhone = "13800138000";
        // The third argument binds the account to the same number as carrierPhone, so the number
        // the carrier reports matches a signed-up account.
        String uid = example.server.signUp("alice", "secret", "13800138000");
        example.run("sim:46000", "init", "exit", "click:m4399_id_tv_positive");
        assertNotNull(example.line("page GenLoginAuthActivity"));

        // The button1 click confirms the auth page.
        example.run("click:button1");
        assertTrue(example.server.requests.contains("/openapiv2/passport-cmcc.html"));
        assertNotNull(example.line("callback exit true 16 uid=" + uid + " name=alice"));
    }
}
