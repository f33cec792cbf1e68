/*
 * Checks a face check that matches. After init and the negative button, FaceVerifyDialog shows
 * 进入游戏 and the server has cleared the pending check for the uid. A second negative click then
 * starts play with onLoginUser true.
 */
package cn.m4399.operate.anti;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.m4399.operate.example.Example;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class FaceVerifyTest {
    private Example example;

    @Before
    public void setUp() throws Exception {
        example = new Example();
    }

    @After
    public void tearDown() {
        example.close();
    }

    /** A face verification is due at sign-in: the popup's button runs it, a matching face passes and play starts. */
    @Test
    public void aFaceThatMatchesPasses() throws Exception {
        example.savedUser("1005", "face");
        example.server.switches.put("assist", 0);
        example.server.face("1005", true);
        example.run("init", "click:m4399_id_tv_negative");
        assertNotNull(example.line("dialog FaceVerifyDialog 进入游戏"));
        assertFalse(example.server.faceChecks.containsKey("1005"));
        // Sign-in is reported only after this second click, not at the moment the face matches.
        example.run("click:m4399_id_tv_negative");
        assertNotNull(example.line("callback onLoginUser true uid=1005"));
    }
}
