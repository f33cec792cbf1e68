/*
 * Turns on the server's bad-signature mode before switching cloud saves on for a saved user, then
 * saves and fetches slot 1: the save still reports success, while the fetch fails with code 5 and
 * the signature message and never prints a record.
 */
package cn.m4399.operate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.m4399.operate.example.Example;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/** A cloud-save reply whose signature isn't the server's is refused. */
@RunWith(RobolectricTestRunner.class)
public class CloudSaveSignatureTest {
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
    public void aBadSignatureIsRefused() throws Exception {
        example.server.switches.put("assist", 0); // no floating ball: its snap animation spins the looper at start
        example.savedUser("1001", "alice").run("init");
        example.server.badSignature = true;
        UserArchive.switchUser(example.server.publicKey(), new CloudSaveTest.Saves("switch"));
        example.settle(500);
        UserArchive.getInstance().updateArchive(new ErrorInfo(1, "第一章", 0, "{\"level\":3}"), new CloudSaveTest.Saves("save"));
        example.settle(500);
        UserArchive.getInstance().fetchArchive(1, CloudSaveTest.fetched("fetch"));
        example.settle(500);
        assertNotNull(example.line("callback save ok"));
        assertNotNull(example.line("callback fetch 5 存档签名校验失败"));
        // No record line is printed, so the refused reply never reaches onSuccess.
        assertNull(example.line("callback fetch ["));
    }
}
