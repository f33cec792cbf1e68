/*
 * Enters through the plug-in host's init with a saved user and sends two special calls. One of
 * them is a name the SDK does not know. The test then checks the ad and special callbacks that
 * were logged.
 */
package cn.m4399.operate.example;

import static org.junit.Assert.assertNotNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The plug-in host's way in: init plug-ins, no ad plug-in, and the special calls. */
@RunWith(RobolectricTestRunner.class)
public class PluginInitTest {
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
    public void antiAddictionInitsTheSdk() throws Exception {
        example.run("saved:1001:alice", "plugin", "special:antiAddiction", "special:verify");
        assertNotNull(example.line("callback ad 2 "));
        assertNotNull(example.line("callback special 0 "));
        // verify is not a special call the SDK can find, so the error text names it.
        assertNotNull(example.line("callback special 2 not find method, name = verify"));
    }
}
