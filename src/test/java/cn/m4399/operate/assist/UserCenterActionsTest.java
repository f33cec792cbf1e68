/*
 * Opens the user center by tapping the ball, then calls two bridge methods with JSON, as the page
 * would. It checks that a toast action shows its prompt and that bindPhone puts CouponVerifyDialog
 * on top.
 */
package cn.m4399.operate.assist;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.m4399.operate.example.Example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** The user center's action calls: a server action the page hands over runs; bind phone asks in its dialog. */
@RunWith(RobolectricTestRunner.class)
public class UserCenterActionsTest {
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
    public void thePageRunsActionsAndAsksToBindAPhone() throws Exception {
        example.server.lintPrompt = false;
        // wait:1000 gives the ball time to show after login before tapBall looks for it.
        example.run("saved:1001:alice", "init", "wait:1000");
        UserCenterTest.tapBall(example);
        // With action_type "toast", the prompt in action_args is shown as a toast.
        example.run("js:opeNativeApi.performAction:{\"key\":\"gift\",\"action_type\":\"toast\",\"action_args\":"
                + "{\"prompt\":\"已领取礼包\",\"intent_external_trace\":\"uc\",\"location\":\"uc\"}}");
        assertNotNull(example.line("toast 已领取礼包"));
        // bindPhone takes its title, content and buttons in one JSON object; the test checks only
        // which dialog ends up on top.
        example.run("js:opeNativeApi.bindPhone:{\"title\":\"绑定手机\",\"content\":\"领取优惠券前请先绑定手机\",\"buttons\":[{\"name\":\"去绑定\"}]}");
        assertEquals("CouponVerifyDialog", example.topDialog().getClass().getSimpleName());
    }
}
