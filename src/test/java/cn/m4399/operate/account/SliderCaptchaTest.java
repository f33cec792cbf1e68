package cn.m4399.operate.account;

import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.m4399.operate.example.Example;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class SliderCaptchaTest {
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
    public void aLoginTheServerDoubtsPassesWithThePieceDraggedIntoTheHole() throws Exception {
        example.server.captchaType = 2;
        String uid = example.server.signUp("alice", "secret");
        example.run("init", "exit", "click:m4399_id_tv_positive",
                "url:https://m.gameapi.example/openapi/oauth-callback.html?username=alice&password=secret");
        assertNotNull(example.line("dialog BlockVerifyFragment"));

        example.run(drag(-40));
        assertNull(example.line("callback exit"));

        example.run(drag(0));
        assertNotNull(example.line("callback exit true 16 uid=" + uid + " name=alice"));
    }

    /**
     * The drag that moves the piece over the hole of the picture shown, give or take px: the thumb is grabbed
     * at the bar's start (3dp inset) and moves the piece (w - w/12) / (bar width - bar height) px a px, from
     * w/12 before the picture's left edge.
     */
    private String drag(int px) {
        View bar = example.find("m4399_seek_captcha_bar");
        int w = example.find("m4399_seek_captcha_view").getWidth();
        int hole = example.server.captchaAnswer().get(0) * w / 544;
        float perPx = (w - w / 12) / (float) (bar.getWidth() - bar.getHeight());
        float inset = 3 * bar.getResources().getDisplayMetrics().density;
        return "drag:m4399_seek_captcha_bar:" + Math.round((hole + w / 12) / perPx + inset + px);
    }
}
