/*
 * Seeds one coupon flagged new for user 1001 on the test server, then runs init and waits; the SDK
 * must have asked the getNew endpoint and shown the coupon dialog.
 */
package cn.m4399.operate.recharge;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.m4399.operate.example.Example;

/** After login, a user with no VIP notice and no VIP coupon is shown their new coupon. */
@RunWith(RobolectricTestRunner.class)
public class CouponPopupTest {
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
    public void aNewCouponPopsUpAfterLogin() throws Exception {
        // The coupon's "new" field is 1, and the entry is keyed by the same user id that savedUser
        // signs in with.
        example.server.coupons.put("1001", new JSONArray().put(new JSONObject().put("id", 7).put("name", "10元代金券")
                .put("desc", "满60元可用").put("quota", 10).put("type", 1).put("new", 1)));
        // The two-second wait gives the request made after login time to finish before the
        // assertions run.
        example.savedUser("1001", "alice").run("init", "wait:2000");
        assertTrue(example.server.requests.contains("/openapiv2/gbcoupon-getNew.html"));
        assertNotNull(example.line("dialog CouponDialog 新到代金券"));
    }
}
