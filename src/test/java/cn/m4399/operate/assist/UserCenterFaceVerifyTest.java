/*
 * Sets the fake server to pass a face check for the user, opens the user center by the ball, and
 * calls faceVerify from the page. It checks that the server's pending check is taken and that the
 * face-verify dialog shows.
 */
package cn.m4399.operate.assist;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.m4399.operate.example.Example;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

/** Face verify from the user center's page: the face-verify flow runs for the user and its result shows. */
@RunWith(RobolectricTestRunner.class)
public class UserCenterFaceVerifyTest {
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
    public void faceVerifyFromThePageRunsTheFaceCheck() throws Exception {
        example.server.lintPrompt = false;
        example.run("saved:1001:alice", "init", "wait:1000");
        example.server.face("1001", true);
        UserCenterTest.tapBall(example);
        example.run("js:opeNativeApi.faceVerify:fv1001");
        // faceChecks holds the server's pending checks by uid, so the key going away shows the
        // check was used.
        assertFalse("the face check ran and passed", example.server.faceChecks.containsKey("1001"));
        assertNotNull(example.line("dialog FaceVerifyDialog 进入游戏"));
    }
}
