/*
 * Sets the server to serve image popup p1, logs in a saved user, and expects the image popup
 * dialog. A touch on its image view must open the support dialog, loading the popup's page from
 * the example server.
 */
package cn.m4399.operate;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.m4399.operate.example.Example;

import static org.junit.Assert.assertNotNull;

/** An image popup after login: its gif shows, and a tap runs its action (an inner link). */
@RunWith(RobolectricTestRunner.class)
public class ImagePopupTest {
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
    public void anImagePopupShowsAfterLoginAndATapRunsItsAction() throws Exception {
        example.server.lintPrompt = false;
        // The popup's name also sets the page it links to, /popup/p1.html, which is checked at the
        // end.
        example.server.popupImages = "p1";
        // Gives the popup time to arrive after login.
        example.run("saved:1001:alice", "init", "wait:1000");
        assertNotNull(example.line("dialog ImagePopupDialog"));
        View gif = example.find("m4399_native_webview");
        long now = SystemClock.uptimeMillis();
        // Only a down event at (5, 5) is sent, with no up event. The test expects that alone to
        // run the popup's action.
        gif.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        example.run("wait:800");
        assertNotNull(example.line("dialog SupportDialog")); // a portrait game: the portrait page opens over it
        assertNotNull(example.line("web " + example.server.url("/popup/p1.html")));
    }
}
