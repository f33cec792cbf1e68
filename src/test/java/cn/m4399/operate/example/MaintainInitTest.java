/*
 * Puts the test server into maintenance before init and checks that the maintenance dialog shows
 * and no signed-in callback follows.
 */
package cn.m4399.operate.example;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A server under maintenance: the maintenance dialog shows and init doesn't sign the user in. */
@RunWith(RobolectricTestRunner.class)
public class MaintainInitTest {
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
    public void maintenanceBlocksInit() throws Exception {
        // The saved user exists, so a login would be possible; only the maintenance flag keeps it
        // from happening.
        example.run("saved:1001:alice", "server:maintaining:true", "init");
        assertNotNull(example.line("dialog MaintainDialog"));
        // Only the signed-in callback is ruled out here.
        assertNull(example.line("callback onLoginUser true"));
    }
}
