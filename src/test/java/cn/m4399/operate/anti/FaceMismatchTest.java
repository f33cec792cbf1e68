/*
 * Checks a face check that does not match for a saved user. After init and the negative button,
 * FaceVerifyDialog offers 重新识别 and 退出游戏, the server still holds a pending face check for the uid,
 * and no login callback is made.
 */
package cn.m4399.operate.anti;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.m4399.operate.example.Example;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class FaceMismatchTest {
    private Example example;

    @Before
    public void setUp() throws Exception {
        example = new Example();
    }

    @After
    public void tearDown() {
        example.close();
    }

    /** A face that does not match fails: the server keeps the check due and offers another try. */
    @Test
    public void aFaceThatDoesNotMatchFails() throws Exception {
        example.savedUser("1006", "other");
        example.server.switches.put("assist", 0);
        example.server.face("1006", false);
        example.run("init", "click:m4399_id_tv_negative");
        assertNotNull(example.line("dialog FaceVerifyDialog 重新识别 | 退出游戏"));
        // faceChecks keeps the entry while the check is due; FaceVerifyTest asserts the entry is
        // gone after a match.
        assertTrue(example.server.faceChecks.containsKey("1006"));
        assertNull(example.line("callback onLoginUser"));
    }
}
