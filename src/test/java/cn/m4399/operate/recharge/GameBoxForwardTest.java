/*
 * Sets the test server to treat the game as cloud-run and starts a pay. The pay ends at once with
 * code 42. The test then finds the cloud-pay broadcast and checks its extras, and checks that no
 * pay screen opened.
 */
package cn.m4399.operate.recharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.m4399.operate.example.Example;

/** A game running in the cloud (pay-index yun_game 1) hands the pay on to the game box client by broadcast: code 42. */
@RunWith(RobolectricTestRunner.class)
public class GameBoxForwardTest {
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
    public void theCloudGamesPayGoesToTheGameBox() throws Exception {
        // cloudGame changes what the test server answers, so the pay is forwarded instead of
        // shown.
        example.server.cloudGame = true;
        example.savedUser("1001", "alice").run("init", "pay:60元宝:6:m013");
        assertNotNull(example.line("callback pay true 42"));
        Intent forward = null;
        // Scans every broadcast the application sent and keeps the last one with the cloud-pay
        // action; any other broadcast leaves forward unchanged.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            forward = "PayForCloud.ACTION_CLOUD_PAY".equals(intent.getAction()) ? intent : forward;
        }
        assertNotNull(forward);
        // The forwarded intent carries the game's mark and the signed-in user's id as string
        // extras.
        assertEquals("m013", forward.getStringExtra("mark"));
        assertEquals("1001", forward.getStringExtra("uid"));
        // No pay screen opens for a forwarded pay.
        assertNull(example.line("page RechargeActivity"));
    }
}
