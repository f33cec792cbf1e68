/*
 * Runs init and then initWithConfig, checks that the protocol dialog was logged, and agrees
 * through its positive button.
 */
package cn.m4399.operate.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** initWithConfig shows the game protocol the server gives; agreeing reports the version. */
@RunWith(RobolectricTestRunner.class)
public class GameProtocolTest {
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
    public void protocolShownAndAgreed() throws Exception {
        example.run("init", "initWithConfig");
        assertNotNull(example.line("dialog ProtocolDialog"));
        example.run("click:m4399_id_tv_positive");
        // The test server records the protocol version the client reports on agreeing; version 1
        // is the one expected.
        assertEquals(1, example.server.agreedProtocolVersion);
    }
}
