/*
 * Runs the user center end to end through the Example harness. The script starts init with a saved
 * user, then the ball is tapped and script steps call the page's bridge methods. Each step is
 * checked against the logged lines, the topmost dialog and the ball's visibility. tapBall returns
 * the ball view so later assertions can read its visibility after dialogs open and close.
 */
package cn.m4399.operate.assist;

import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.m4399.operate.example.Example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The user center opens on a tap of the ball; its page reads the user through the bridge, opens a
 * second window and closes it, then hides the user center and the ball comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class UserCenterTest {
    /**
     * A fresh harness per test: setUp builds it and tearDown closes it, so no dialog or server
     * state carries over between tests.
     */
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
    public void aTapOnTheBallOpensTheUserCenterAndItsPageDrivesIt() throws Exception {
        example.server.lintPrompt = false;
        // The wait step gives init time to finish and show the ball before it is tapped.
        example.run("saved:1001:alice", "init", "wait:1000");
        FloatBallView ball = tapBall(example);
        assertEquals("UserCenterDialog2", example.topDialog().getClass().getSimpleName());
        // The ball is hidden while the user center is on top; the last assertion sees it visible
        // again once hideWindow has closed every dialog.
        assertEquals(View.GONE, ball.getVisibility());
        example.run("js:opeNativeApi.user");
        // line returns a whole logged line found by its start, so contains checks the uid inside
        // the JSON the bridge returned.
        assertTrue(example.line("user ").contains("\"uid\":\"1001\""));

        // The new window's title and URL come from this JSON argument, and the logged dialog line
        // carries that title.
        example.run("js:opeNativeApi.openNewWindow:{\"title\":\"礼包\",\"url\":\"" + example.server.url("/assist/gift.html")
                + "\",\"showNavigationBar\":true}");
        assertNotNull(example.line("dialog ViceDialog 礼包"));
        assertEquals("ViceDialog", example.topDialog().getClass().getSimpleName());
        // Closing the second window first leaves the user center on top, so hideWindow then closes
        // the last dialog.
        example.run("js:opeNativeApi.closeNewWindow", "js:opeNativeApi.hideWindow");
        assertNull(example.topDialog());
        assertEquals(View.VISIBLE, ball.getVisibility());
    }

    /**
     * Sends a down and an up at the same point (5, 5) with no movement between them, then lets the
     * harness wait 800 so the dialog is open when this returns.
     */
    static FloatBallView tapBall(Example example) throws Exception {
        // Fails here if no floating ball window is showing, for example when init has not
        // finished.
        FloatBallView ball = FloatBallTest.window(FloatBallView.class);
        assertNotNull(ball);
        FloatBallTest.touch(ball, MotionEvent.ACTION_DOWN, 5, 5);
        FloatBallTest.touch(ball, MotionEvent.ACTION_UP, 5, 5);
        example.run("wait:800");
        return ball;
    }
}
