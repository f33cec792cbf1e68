package cn.m4399.operate.recharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.m4399.operate.example.Example;

/** Pays with a web channel: its page sends the user on to the order's display address; unpaid, the order ends pending. */
@RunWith(RobolectricTestRunner.class)
public class WebPayTest {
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
    public void anUnpaidWebOrderEndsPending() throws Exception {
        example.savedUser("1001", "alice").run("init", "pay:60元宝:6:m002",
                "click:m4399_ope_pay_channel_expander", "item:m4399_ope_pay_channel_list:3",
                "click:m4399_ope_pay_view_confirm_text");
        assertEquals("126", example.server.orders.get("pm002").getString("pay_type"));
        assertNotNull(example.line("web " + example.server.url("/pay/web.html?porder=pm002")));
        example.run("url:" + example.server.url("/api.php?ac=display&porder=pm002"), "wait:2000", "back");
        // Pending counts as a result the game can wait on: success true, code 2.
        assertNotNull(example.line("callback pay true 2 订单处理中"));
        // A failed web pay (the channel is now the latest one) closes its page: back leaves with the failure.
        example.run("pay:60元宝:6:m003", "click:m4399_ope_pay_view_confirm_text",
                "url:" + example.server.url("/pay/pay_info_display"), "back");
        assertNotNull(example.line("callback pay false 3"));
    }
}
