/*
 * Opens the user center by the ball and calls logout from the page. Confirming the prompt signs
 * the account out: getCurrentUser then logs an empty uid and name, and the ball that tapBall
 * returned goes GONE.
 */
package cn.m4399.operate.assist;

import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.m4399.operate.example.Example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** The user center's logout: the page asks, the user confirms, the account is signed out and the ball goes. */
@RunWith(RobolectricTestRunner.class)
public class UserCenterLogoutTest {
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
    public void logoutFromTheUserCenterSignsOut() throws Exception {
        example.server.lintPrompt = false;
        example.run("saved:1001:alice", "init", "wait:1000");
        // tapBall returns the ball it tapped, which is kept so its visibility can be checked after
        // logout.
        FloatBallView ball = UserCenterTest.tapBall(example);
        example.run("js:opeNativeApi.logoutClick");
        assertNotNull(example.line("dialog MessageDialog 确定退出当前账号吗？"));
        example.run("click:m4399_id_tv_positive", "getCurrentUser");
        // After logout the current user reads back with both fields empty.
        assertNotNull(example.line("getCurrentUser uid= name="));
        assertEquals(View.GONE, ball.getVisibility());
    }
}
