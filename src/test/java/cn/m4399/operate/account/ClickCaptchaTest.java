/*
 * Has the server demand a click captcha for a password login, then taps the expected shapes in
 * order through the captcha view. After the last tap, the exit callback must report the login.
 */
package cn.m4399.operate.account;

import android.view.View;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.m4399.operate.example.Example;

import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class ClickCaptchaTest {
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
    public void aLoginTheServerDoubtsPassesWithTheShapesTappedInTheOrderAsked() throws Exception {
        // Type 3 is the one the test expects to bring up the click-verify dialog.
        example.server.captchaType = 3;
        String uid = example.server.signUp("alice", "secret");
        example.run("init", "exit", "click:m4399_id_tv_positive",
                "url:https://m.gameapi.example/openapi/oauth-callback.html?username=alice&password=secret");
        assertNotNull(example.line("dialog ClickVerifyFragment"));

        // The user taps the shapes where the picture shows them (it fills the view, 544x306).
        View picture = example.find("m4399_click_captcha_view");
        // A flat list of x, y pairs in the picture's 544x306 frame, in the order the shapes must
        // be tapped.
        List<Integer> shapes = example.server.captchaAnswer();
        for (int i = 0; i < shapes.size(); i += 2) {
            // Scales each point to the view's size, multiplying before dividing so integer
            // division loses less. On a 1088x612 view, (272, 153) becomes (544, 306).
            example.run("tap:m4399_click_captcha_view:" + shapes.get(i) * picture.getWidth() / 544 + ":"
                    + shapes.get(i + 1) * picture.getHeight() / 306);
        }
        assertNotNull(example.line("callback exit true 16 uid=" + uid + " name=alice"));
    }
}
