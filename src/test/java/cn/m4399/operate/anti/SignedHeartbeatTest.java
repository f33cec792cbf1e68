/*
 * Logs a minor in while the fake server holds an anti-addiction secret, so heartbeats and their
 * answers are signed. The test then checks that login completes and that no DelayedDismissDialog
 * appears, which is its measure that the signed answers were accepted.
 */
package cn.m4399.operate.anti;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.m4399.operate.example.Example;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class SignedHeartbeatTest {
    private Example example;

    @Before
    public void setUp() throws Exception {
        example = new Example();
    }

    @After
    public void tearDown() {
        example.close();
    }

    /** With an anti-addiction secret in the config the heartbeats come signed; a minor's signed answers are accepted. */
    @Test
    public void signedHeartbeatsAreAccepted() throws Exception {
        example.savedUser("1008", "kid");
        example.server.switches.put("assist", 0);
        example.server.minor("1008", 3600);
        // Set before init, so it is in place for the first heartbeat.
        example.server.fcmSecret = "k3y";
        example.run("init");
        assertNotNull(example.line("callback onLoginUser true uid=1008"));
        // line returns null when no logged line matches, so this asserts the dialog never
        // appeared.
        assertNull(example.line("dialog DelayedDismissDialog"));
    }
}
