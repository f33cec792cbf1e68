/*
 * Takes the SDK's AssistController from SdkCore, adds two hide reasons, and clears them one at a
 * time, checking the floating ball's visibility after each step. The ball is found through
 * FloatBallTest.window. settle gives any show the controller posts after a clear time to run.
 */
package cn.m4399.operate.assist;

import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.m4399.operate.example.Example;
import cn.m4399.operate.provider.SdkCore;

import static org.junit.Assert.assertEquals;

/** The ball stays hidden while any of its hide reasons holds, and comes back when the last clears. */
@RunWith(RobolectricTestRunner.class)
public class HideReasonsTest {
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
    public void theBallComesBackOnlyWhenTheLastReasonClears() throws Exception {
        example.server.lintPrompt = false;
        example.run("saved:1001:alice", "init");
        AssistController assist = SdkCore.getInstance().getAccountWrapper();
        FloatBallView ball = FloatBallTest.window(FloatBallView.class);
        assertEquals(View.VISIBLE, ball.getVisibility());
        assist.onShowReason(AssistController.ShowReason.FV);
        // Two reasons are set, so clearing one still leaves the other in force.
        assist.onShowReason(AssistController.ShowReason.RECORD);
        assertEquals(View.GONE, ball.getVisibility());
        assist.onReasonCleared(AssistController.ShowReason.FV);
        // settle(200) lets posted work run before the check, so GONE here is not just a show that
        // is still pending.
        example.settle(200);
        assertEquals("recording still hides it", View.GONE, ball.getVisibility());
        assist.onReasonCleared(AssistController.ShowReason.RECORD);
        example.settle(200);
        // With no reason left, the ball is visible again.
        assertEquals(View.VISIBLE, ball.getVisibility());
    }
}
