/*
 * Runs init with no saved user, followed by three queries, then checks the login callback, the
 * logged answers and the order of the config requests.
 */
package cn.m4399.operate.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Init from the example game with no saved user: the account listener hears that no one is signed in. */
@RunWith(RobolectricTestRunner.class)
public class InitTest {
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
    public void initFinishesWithNoUser() throws Exception {
        example.run("init", "getCurrentUser", "isInitialized", "getSdkVersion");
        // The uid after uid= is empty because nobody is signed in.
        assertNotNull(example.line("callback onLoginUser false uid= "));
        assertNotNull(example.line("dialog InitIssuesDialog"));
        // isInitialized still answers false after this init.
        assertEquals("isInitialized false", example.line("isInitialized"));
        assertEquals("getSdkVersion 3.14.4.574", example.line("getSdkVersion"));
        // indexOf finds the first request of each path, so conf-init must be requested before
        // conf.
        assertTrue(example.server.requests.indexOf("/openapiv2/conf-init.html")
                < example.server.requests.indexOf("/openapiv2/conf.html"));
    }
}
