/*
 * Makes the server demand a captcha for the order request. It then tries a wrong code, a right
 * code with the server stopped, and the right code with the server up. Only the last try makes
 * order pm006 and opens the pay screen.
 */
package cn.m4399.operate.recharge;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.m4399.operate.example.Example;

/** The order request answered "unusual" asks for a captcha; once the server accepts it, the same request goes again and the order is made. */
@RunWith(RobolectricTestRunner.class)
public class OrderCaptchaTest {
    private Example example;

    @Before
    public void setUp() throws Exception {
        example = new Example();
        example.server.lintPrompt = false;
    }

    @After
    public void tearDown() {
        example.close();
    }

    @Test
    public void theOrderIsMadeOnceTheCaptchaPasses() throws Exception {
        // With payCaptcha set, the first order request is answered as unusual, so no order exists
        // after the confirm click.
        example.server.payCaptcha = true;
        example.savedUser("1001", "alice").run("init", "pay:60元宝:6:m006", "click:m4399_ope_pay_view_confirm_text");
        assertNull(example.server.orders.get("pm006"));
        // A wrong code, 1234, is refused and the order is still not made.
        example.run("type:m4399_ope_pay_captcha_edt:1234", "click:m4399_id_tv_positive");
        assertNull(example.server.orders.get("pm006"));
        // With the server stopped, the right code cannot be checked, so no order results; the
        // server listens again before the final try.
        example.run("server:stop", "type:m4399_ope_pay_captcha_edt:4399", "click:m4399_id_tv_positive", "server:listen");
        assertNull(example.server.orders.get("pm006"));
        // The right code, 4399, sent while the server listens, lets the repeated request make the
        // order.
        example.run("type:m4399_ope_pay_captcha_edt:4399", "click:m4399_id_tv_positive");
        assertNotNull(example.server.orders.get("pm006"));
        assertNotNull(example.line("page RechargeActivity"));
    }
}
