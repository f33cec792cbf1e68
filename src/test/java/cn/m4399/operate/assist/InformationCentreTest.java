package cn.m4399.operate.assist;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import cn.m4399.operate.example.Example;

import static org.junit.Assert.assertNotNull;

/** A new reply in the information centre: the ball prompts it, and a click opens the centre's page. */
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
        final Field content = FabView.class.getDeclaredField("content");
        final Field click = FabView.class.getDeclaredField("clickRect");
        content.setAccessible(true);
        click.setAccessible(true);
        // The ball shows its prompts one after another, five seconds each: the user taps the
        // reply's when it comes.
        final Handler main = new Handler(Looper.getMainLooper());
        main.post(new Runnable() {
            @Override
            public void run() {
                try {
                    FloatWindow prompt = FloatBallTest.window(FloatWindow.class);
                    Object shown = prompt == null ? null : content.get(prompt);
                    if (shown == null || !"你有新的消息回复，点击查看".equals(((ActivityWatcherFactory.Options) shown).message)) {
                        main.postDelayed(this, 50);
                        return;
                    }
                    prompt.draw(new Canvas(Bitmap.createBitmap(Math.max(prompt.getWidth(), 1), Math.max(prompt.getHeight(), 1), Bitmap.Config.ARGB_8888)));
                    Rect rect = (Rect) click.get(prompt);
                    FloatBallTest.touch(prompt, MotionEvent.ACTION_DOWN, rect.centerX(), rect.centerY());
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        example.run("saved:1001:alice", "init", "wait:1000");
        assertNotNull(example.line("dialog WebPageDialog 信息中心"));
        assertNotNull(example.line("web " + example.server.url("/complaint/complaintList.html")));
    }
}
