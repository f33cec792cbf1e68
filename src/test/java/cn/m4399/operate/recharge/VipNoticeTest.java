/*
 * Raises the signed-in user's VIP level on the test server after init, then completes a paid
 * order. The SDK must request the VIP notice endpoint and show the upgrade dialog for level 3.
 */
package cn.m4399.operate.recharge;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.m4399.operate.example.Example;

/** After a paid order, a member is told of their VIP level's benefits once the label's cycle has passed. */
@RunWith(RobolectricTestRunner.class)
public class VipNoticeTest {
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
    public void aMemberHearsOfTheirLevelAfterPaying() throws Exception {
        example.savedUser("1001", "alice").run("init");
        // Sets every session's vip_info level to "3" on the test server, so any level the SDK
        // reads after paying is 3.
        for (JSONObject user : example.server.sessions.values()) {
            user.getJSONObject("vip_info").put("level", "3");
        }
        example.server.markPaid("m017");
        // The three-second wait leaves time for the notice request that follows the paid order.
        example.run("pay:60元宝:6:m017", "click:m4399_ope_pay_view_confirm_text", "wait:3000");
        assertTrue(example.server.requests.contains("/openapiv2/boxVip-notice.html"));
        // The dialog text carries the level set above: VIP3.
        assertNotNull(example.line("dialog VipUpgradeDialog 恭喜升级 VIP3"));
    }
}
