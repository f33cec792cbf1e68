/*
 * Puts a recommendation message on the fake server before init, waits for the ball's prompt with
 * the same text and taps it. It then checks that the user center's gift page is loaded and that
 * UserCenterDialog2 is the top dialog.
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

/** The server recommends a gift: the ball prompts it, and a click opens the user center at the gift's page. */
@RunWith(RobolectricTestRunner.class)
public class RecommendPromptTest {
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
    public void theBallPromptsARecommendationAndOpensItInTheUserCenter() throws Exception {
        example.server.lintPrompt = false;
        // The same string is the prompt text tapPrompt waits for, so the two must match.
        example.server.recommend = "新礼包已上线";
        example.run("saved:1001:alice", "init");
        InformationCentreTest.tapPrompt(example, "新礼包已上线");
        example.run("wait:500");
        // The expected URL stops at gamekey=, and line matches by prefix, so any key may follow.
        assertNotNull(example.line("web " + example.server.url("/assist/index.html#/gift?gamekey=")));
        assertEquals("UserCenterDialog2", example.topDialog().getClass().getSimpleName());
    }
}
