package cn.m4399.operate.recharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.m4399.operate.example.Example;

/** A coupon that covers the price is taken at once: the order goes to the server as a coupon order and the pay ends in success with no channel paid. */
@RunWith(RobolectricTestRunner.class)
public class CouponPayTest {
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
    public void aCouponThatCoversThePricePaysTheOrder() throws Exception {
        example.server.coupons.put("1001", new JSONArray().put(new JSONObject().put("id", "c1")
                .put("name", "10元代金券").put("quota", "10").put("min_recharge", 0).put("expire_time", "2099-12-31")));
        example.savedUser("1001", "alice").run("init", "pay:60元宝:6:m005", "click:m4399_ope_pay_view_confirm_text");
        assertEquals("c1", example.server.orders.get("pm005").getString("coupon_id"));
        assertEquals(0, example.server.coupons.get("1001").length());
        example.run("click:m4399_ope_pay_view_confirm_text");
        assertNotNull(example.line("callback pay true 0"));
    }
}
