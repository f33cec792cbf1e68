/*
 * Pays with the card channel: the channel is chosen from the expanded list, card serial and code
 * are typed, and the warning is confirmed. The display page is loaded, and after a wait the
 * confirm click leads to the success callback.
 */
package cn.m4399.operate.recharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.m4399.operate.example.Example;

/** Pays with the card channel: card page, warning, the card web page, then the poll; the order the test marks paid ends in success. */
@RunWith(RobolectricTestRunner.class)
public class CardPayTest {
    private Example example;

    @Before
    public void setUp() throws Exception {
        example = new Example();
        // Set in setUp so it holds before the user and init steps run.
        example.server.lintPrompt = false;
    }

    @After
    public void tearDown() {
        example.close();
    }

    @Test
    public void aPaidCardOrderEndsInSuccess() throws Exception {
        example.savedUser("1001", "alice").run("init");
        // Marked before paying, so the poll after the card page finds the order paid.
        example.server.markPaid("m004");
        example.run("pay:60元宝:10:m004", "click:m4399_ope_pay_channel_expander", "item:m4399_ope_pay_channel_list:4",
                "click:m4399_ope_pay_view_confirm_text", "type:m4399_ope_pay_card_serial:1234567890123456",
                "type:m4399_ope_pay_card_code:6543210987654321", "click:m4399_ope_pay_view_confirm_text",
                "click:m4399_id_tv_positive");
        // The test server stores the game's order m004 under the key pm004; the assertion checks
        // the pay type that order was created with.
        assertEquals("160", example.server.orders.get("pm004").getString("pay_type"));
        // Loads the display page for order pm004; the 2000 wait lets the result arrive before
        // confirming.
        example.run("url:" + example.server.url("/api.php?ac=display&porder=pm004"), "wait:2000",
                "click:m4399_ope_pay_view_confirm_text");
        // Confirming the result ends the pay with a callback whose success flag is true.
        assertNotNull(example.line("callback pay true 0"));
    }
}
