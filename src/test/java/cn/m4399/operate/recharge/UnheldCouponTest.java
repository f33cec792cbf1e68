/*
 * Picks a coupon through the selector bridge that the server never gave user 1001. It then checks
 * that no order pm017 is made and that the pay callback reports failure code 3.
 */
package cn.m4399.operate.recharge;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.m4399.operate.example.Example;

/** A coupon that a page hands over but the user doesn't hold pays nothing: the order is refused and the pay ends failed. */
@RunWith(RobolectricTestRunner.class)
public class UnheldCouponTest {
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
    public void aCouponTheUserDoesNotHoldIsRefused() throws Exception {
        // This coupon exists only in the bridge argument; this test seeds no coupons on the server
        // for the user.
        JSONObject fake = new JSONObject().put("id", "fake9").put("name", "自造券").put("quota", "50").put("min_recharge", 0);
        example.savedUser("1001", "alice").run("init", "pay:60元宝:6:m017",
                "click:m4399_ope_pay_success_coupon_ll_container");
        example.js("opeNativeApi.couponSelector", new String[]{new JSONObject().put("coupon_id", "fake9")
                .put("useAbleList", new JSONArray().put(fake)).toString()});
        // The first confirm sends the order request, and the second is needed before the failure
        // callback appears.
        example.run("click:m4399_ope_pay_view_confirm_text", "click:m4399_ope_pay_view_confirm_text");
        assertNull(example.server.orders.get("pm017"));
        assertNotNull(example.line("callback pay false 3"));
    }
}
