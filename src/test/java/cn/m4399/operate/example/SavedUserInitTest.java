package cn.m4399.operate.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Init with a user saved on an earlier run: they are signed in again, and the queries see them. */
@RunWith(RobolectricTestRunner.class)
public class SavedUserInitTest {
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
    public void savedUserIsSignedInAgain() throws Exception {
        example.run("saved:1001:alice", "init", "getCurrentUser", "isInitialized");
        assertNotNull(example.line("callback onLoginUser true uid=1001 name=alice"));
        assertNotNull(example.line("getCurrentUser uid=1001 name=alice"));
        assertEquals("isInitialized true", example.line("isInitialized"));
    }
}
