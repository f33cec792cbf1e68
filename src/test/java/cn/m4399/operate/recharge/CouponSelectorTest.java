/*
 * Checks that a coupon picked on the web selector page is the one sent with the order. Two coupons
 * are seeded for user 1001, and the coupon row opens the selector page. The test then calls the
 * bridge method directly with c2, and the confirm click must produce an order whose coupon_id is
 * c2.
 */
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

/** The coupon row opens the coupon selector page; the page's choice, handed over its JS bridge, becomes the order's coupon. */
@RunWith(RobolectricTestRunner.class)
public class CouponSelectorTest {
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
    public void theCouponChosenOnThePageGoesWithTheOrder() throws Exception {
        // Neither coupon has a minimum recharge, so either is usable for this pay of 6; c2 is the
        // larger one, at 5.
        JSONObject small = new JSONObject().put("id", "c1").put("name", "3元代金券").put("quota", "3").put("min_recharge", 0);
        JSONObject large = new JSONObject().put("id", "c2").put("name", "5元代金券").put("quota", "5").put("min_recharge", 0);
        example.server.coupons.put("1001", new JSONArray().put(small).put(large));
        example.savedUser("1001", "alice").run("init", "pay:60元宝:6:m016",
                "click:m4399_ope_pay_success_coupon_ll_container");
        assertNotNull(example.line("web " + example.server.url("/pay/coupons.html")));
        // The bridge argument is a single JSON string holding the chosen id and the usable list,
        // made of the same two coupons.
        example.js("opeNativeApi.couponSelector", new String[]{new JSONObject().put("coupon_id", "c2")
                .put("useAbleList", new JSONArray().put(small).put(large)).toString()});
        example.run("click:m4399_ope_pay_view_confirm_text");
        // Orders are keyed by pay id, which here is the mark m016 with a leading p.
        assertEquals("c2", example.server.orders.get("pm016").getString("coupon_id"));
    }
}
