/*
 * Runs the example harness through init, a pay and a confirm click for a saved user whom the fake
 * server marks as unverified. It then checks the log lines the harness records and reads the
 * server's orders map directly, to show that no order was made before the real-name step.
 */
package cn.m4399.operate.anti;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.m4399.operate.example.Example;

/** A user without a real name gets the pay anti dialog for their order; its button starts the real-name flow. */
@RunWith(RobolectricTestRunner.class)
public class PayAntiTest {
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
    public void anUnverifiedUsersOrderAsksForARealName() throws Exception {
        example.savedUser("1001", "alice").run("init");
        example.server.unverified("1001");
        // The pay step's fields are colon-separated, and the confirm click follows in the same
        // run, so the pay screen is confirmed at once.
        example.run("pay:60元宝:6:m001", "click:m4399_ope_pay_view_confirm_text");
        assertNotNull(example.line("dialog AntiAddictionDialog"));
        // The server's orders map must lack pm001, so the anti dialog stopped the pay before any
        // order reached the server.
        assertFalse(example.server.orders.containsKey("pm001"));
        example.run("click:m4399_id_tv_positive");
        assertNotNull(example.line("dialog AntiAuthDialog"));
    }
}
