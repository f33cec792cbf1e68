package cn.m4399.operate.assist;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.Scanner;

import cn.m4399.operate.example.Example;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** A new reply in the information centre: the ball prompts it, a click on it opens the centre with the reply. */
@RunWith(RobolectricTestRunner.class)
public class InformationCentreTest {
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
    public void theBallPromptsANewReplyAndOpensTheInformationCentre() throws Exception {
        example.server.lintPrompt = false;
        example.server.unreadReply = "r1";
        example.run("saved:1001:alice", "init");
        tapPrompt(example, "你有新的消息回复，点击查看");
        example.run("wait:500");

        assertNotNull(example.line("dialog WebPageDialog 信息中心"));
        String url = example.line("web " + example.server.url("/complaint/complaintList.html")).substring(4);
        assertTrue(new Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A").next().contains("你的反馈 r1 已有回复"));
    }

    /** Waits for the ball's prompt with the message (they show one after another, five seconds each) and taps its link. */
    static void tapPrompt(Example example, String message) throws Exception {
        FloatWindow prompt = FloatBallTest.window(FloatWindow.class);
        for (int i = 0; i < 200 && (prompt == null || prompt.content == null || !message.equals(prompt.content.message)); i++) {
            example.settle(50);
            prompt = FloatBallTest.window(FloatWindow.class);
        }
        // The hit areas are laid out as the prompt draws.
        prompt.draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
        Field click = FabView.class.getDeclaredField("clickRect");
        click.setAccessible(true);
        Rect link = (Rect) click.get(prompt);
        FloatBallTest.touch(prompt, MotionEvent.ACTION_DOWN, link.centerX(), link.centerY());
    }
}
