/*
 * Starts init with the server stopped, then brings the server back and retries from the error
 * dialog; the saved user is then signed in.
 */
package cn.m4399.operate.example;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Init while the server is down: the retry dialog, and a retry once it is up finishes init. */
@RunWith(RobolectricTestRunner.class)
public class ServerDownInitTest {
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
    public void retryAfterTheServerIsUp() throws Exception {
        example.run("saved:1001:alice", "server:stop", "init");
        assertNotNull(example.line("dialog NetworkErrorDialog"));
        // Nothing starting with this callback was logged, so neither a true nor a false login was
        // reported.
        assertNull(example.line("callback onLoginUser"));
        // The server must listen again before the retry click, or the retry would hit the same
        // error.
        example.run("server:listen", "click:m4399_id_tv_positive");
        assertNotNull(example.line("callback onLoginUser true uid=1001"));
    }
}
