/*
 * Checks the login greeting banner: a saved user whose session carries a hello text starts the
 * SDK, a main-looper poller records every TextView window that appears, and the test then waits
 * for that window to go. Windows are read by reflection from WindowManagerGlobal.
 */
package cn.m4399.operate;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import cn.m4399.operate.example.Example;

import static org.junit.Assert.assertTrue;

/** The slide-in banner: the login greeting slides in after login and goes away by itself. */
@RunWith(RobolectricTestRunner.class)
public class BannerTest {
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
    public void theLoginGreetingSlidesInAndGoes() throws Exception {
        example.server.lintPrompt = false;
        example.savedUser("1001", "alice");
        // Every stored session gets the greeting, so whichever one init uses shows it.
        for (JSONObject user : example.server.sessions.values()) {
            user.put("hello", "欢迎回来，alice");
        }
        // Windows come and go while the SDK runs: note each text window seen.
        final List<String> seen = new ArrayList<>();
        final Handler main = new Handler(Looper.getMainLooper());
        // Polls every 50 ms and keeps each new text once, so a text shown only briefly during init
        // is still caught.
        main.post(new Runnable() {
            @Override
            public void run() {
                for (View view : windows()) {
                    if (view instanceof TextView && !seen.contains(((TextView) view).getText().toString())) {
                        seen.add(((TextView) view).getText().toString());
                    }
                }
                main.postDelayed(this, 50);
            }
        });
        example.run("init");
        assertTrue(seen.toString(), seen.contains("欢迎回来，alice"));
        // It goes after a few seconds on screen.
        for (int i = 0; i < 100 && greeting(); i++) {
            example.settle(50);
        }
        assertTrue(!greeting());
    }

    private static boolean greeting() {
        // Any window whose root view is a TextView counts as the banner.
        for (View view : windows()) {
            if (view instanceof TextView) {
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    static List<View> windows() {
        try {
            Class<?> global = Class.forName("android.view.WindowManagerGlobal");
            Field views = global.getDeclaredField("mViews");
            views.setAccessible(true);
            // Reads the private mViews list of window root views and copies it, so later window
            // changes can't disturb the caller's loop.
            return new ArrayList<>((List<View>) views.get(global.getMethod("getInstance").invoke(null)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
