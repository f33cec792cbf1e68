/*
 * Checks that starting with no signed-in user shows InterceptDialog, and that the login reached
 * from it signs alice in and leaves no MessageDialog open. Each test builds its own Example in
 * setUp and closes it in tearDown.
 */
package cn.m4399.operate.account;

import android.app.Dialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import cn.m4399.operate.example.Example;
import cn.m4399.operate.ui.base.MessageDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class LoginInterceptTest {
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
    public void thePopupLogsInAndClosesOnLogin() throws Exception {
        example.server.signUp("alice", "secret");
        example.run("init");
        assertEquals("InterceptDialog", example.topDialog().getClass().getSimpleName());

        // The positive button is clicked twice before the callback URL, which carries the name and
        // password signed up above.
        example.run("click:m4399_id_tv_positive", "click:m4399_id_tv_positive",
                "url:https://m.gameapi.example/openapi/oauth-callback.html?username=alice&password=secret", "getCurrentUser");
        assertNotNull(example.line("getCurrentUser uid=20001 name=alice"));
        // Goes over every dialog shown during the run, so a MessageDialog that opened and was
        // never dismissed fails the test.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog instanceof MessageDialog && dialog.isShowing());
        }
    }
}
