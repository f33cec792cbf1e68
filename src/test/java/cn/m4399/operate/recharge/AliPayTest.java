package cn.m4399.operate.recharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.m4399.operate.example.Example;

/** Pays through the Alipay stand-in, which answers "not paid" (the user left the Alipay page): the result page shows it cancelled, and leaving it ends the pay cancelled. */
@RunWith(RobolectricTestRunner.class)
public class AliPayTest {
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
    public void anAlipayOrderLeftUnpaidEndsCancelled() throws Exception {
        example.savedUser("1001", "alice").run("init", "pay:60元宝:6:m008", "item:m4399_ope_pay_channel_list:1",
                "click:m4399_ope_pay_view_confirm_text");
        assertEquals("77", example.server.orders.get("pm008").getString("pay_type"));
        assertNotNull(example.line("page RechargeActivity"));
        assertNull(example.line("callback pay"));
        example.run("back");
        assertNotNull(example.line("callback pay false 1"));
    }
}
