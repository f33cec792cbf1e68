/*
 * Gives the saved user a coupon on the fake server before init and waits for the ball's prompt
 * with the coupon message. It taps the prompt's link through InformationCentreTest.tapPrompt and
 * checks that the user's coupon page is loaded.
 */
package cn.m4399.operate.assist;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.m4399.operate.example.Example;

import static org.junit.Assert.assertNotNull;

/** A coupon granted for time played: the ball prompts it, and a click opens the user's coupons. */
@RunWith(RobolectricTestRunner.class)
public class DelayCouponPromptTest {
    private Example example;

    @Before
    public void setUp() throws Exception {
        example = new Example();
    }

    @After
    public void tearDown() {
        example.close();
    }

    @Test
    public void theBallPromptsAGrantedCouponAndOpensTheCoupons() throws Exception {
        example.server.lintPrompt = false;
        // The coupons map is keyed by uid, so this key must match the uid the saved step stores.
        example.server.coupons.put("1001", new JSONArray().put(new JSONObject().put("id", "c1").put("delay", 1)));
        example.run("saved:1001:alice", "init");
        InformationCentreTest.tapPrompt(example, "加速优惠已到账，点击查看");
        // The page load after the tap is async; the wait lets the web line appear before the
        // check.
        example.run("wait:500");
        assertNotNull(example.line("web " + example.server.url("/coupon/my.html")));
    }
}
