/*
 * Makes the upgrade check answer 500 and checks that init reaches that request but never reports a
 * login.
 */
package cn.m4399.operate.example;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** An upgrade check that answers neither an upgrade (200) nor "no upgrade" (610, 10501) stops init there. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeCheckInitTest {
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
    public void failedUpgradeCheckStopsInit() throws Exception {
        example.run("saved:1001:alice", "server:upgradeCode:500", "init");
        // The request log proves init got as far as the upgrade check before it stopped.
        assertTrue(example.server.requests.contains("/openapiv2/check-upgrade.html"));
        assertNull(example.line("callback onLoginUser"));
    }
}
