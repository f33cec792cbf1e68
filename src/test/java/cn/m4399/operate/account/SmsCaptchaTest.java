/*
 * Checks the SMS captcha a web login can meet. With captchaType 1, SmsVerifyDialog opens after the
 * callback URL. A wrong code shows a toast and leaves the login pending. The code the server sent
 * for the typed number then completes it.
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
public class SmsCaptchaTest {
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
    public void aLoginTheServerDoubtsPassesWithTheCodeSentToThePhone() throws Exception {
        example.server.captchaType = 1;
        String uid = example.server.signUp("alice", "secret");
        example.run("init", "exit", "click:m4399_id_tv_positive",
                "url:https://m.gameapi.example/openapi/oauth-callback.html?username=alice&password=secret");
        assertNotNull(example.line("dialog SmsVerifyDialog"));

        // The phone typed here must be the number that smsCode reads below, since the expected
        // code is looked up by number.
        example.run("type:m4399_sms_verify_phone_number:13800138000", "click:m4399_sms_verify_code_btn",
                "type:m4399_sms_verify_sms_code:000000", "click:m4399_ope_sms_verify_confirm_btn");
        // The wrong code is reported by a toast, not a callback, so the dialog stays open for
        // another try.
        assertNotNull(example.line("toast 验证码错误"));
        assertNull(example.line("callback exit"));

        // Only the code field is retyped; the number typed earlier stays in its field.
        example.run("type:m4399_sms_verify_sms_code:" + example.server.smsCode("13800138000"),
                "click:m4399_ope_sms_verify_confirm_btn");
        assertNotNull(example.line("callback exit true 16 uid=" + uid + " name=alice"));
    }
}
