/*
 * Runs a full coin-channel pay through the example harness: init with a saved user, mark the order
 * paid on the test server, start the pay and confirm, then check the order exists and the success
 * callback.
 */
package cn.m4399.operate.recharge;

import static org.junit.Assert.assertNotNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.m4399.operate.example.Example;

/** Pays with the coin channel (the first one offered); the order the test marks paid ends in success. */
@RunWith(RobolectricTestRunner.class)
public class CoinPayTest {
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
    public void aPaidCoinOrderEndsInSuccess() throws Exception {
        example.savedUser("1001", "alice").run("init");
        // The mark is set paid before the pay starts, so the status the SDK reads for m001 is
        // already paid.
        example.server.markPaid("m001");
        example.run("pay:60元宝:6:m001", "click:m4399_ope_pay_view_confirm_text");
        assertNotNull(example.line("page RechargeActivity"));
        assertNotNull(example.server.orders.get("pm001"));
        // A second confirm click is needed before the pay callback arrives with success true and
        // code 0.
        example.run("click:m4399_ope_pay_view_confirm_text");
        assertNotNull(example.line("callback pay true 0"));
    }
}
