/*
 * Checks the one-key login for a phone number with no signed-up account. The carrier page shows
 * the number masked. After it is confirmed, no account-pick dialog appears, the exit callback
 * fails with code 22, and a trace request reaches the server.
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
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class OneKeyLoginRefusalTest {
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
    public void aPhoneWithNoAccountIsRefusedAndReported() throws Exception {
        example.server.oneKeyLogin = true;
        example.server.carrierPhone = "18600001111";
        // The sim step here also carries the number, and the page masks it as 186****1111, keeping
        // the first three and last four digits.
        example.run("sim:46001:18600001111", "init", "exit", "click:m4399_id_tv_positive");
        assertNotNull(example.line("page CuLoginActivity 登录 | 186****1111"));

        example.run("click:ct_account_login_btn", "click:ct_account_dialog_confirm");
        // No QuickAuthDialog line at all, since there is no account to pick from.
        assertNull(example.line("dialog QuickAuthDialog"));
        assertNotNull(example.line("callback exit false 22"));
        assertTrue(example.server.requests.contains("/trace/com.example.quicklogin/v1.0/android/"));
    }
}
