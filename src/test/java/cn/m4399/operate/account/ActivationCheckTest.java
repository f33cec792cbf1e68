/*
 * Turns on the server's activation check with a countdown and logs in a saved user. The intercept
 * dialog must show its message while no login callback reaches the game. Once the server allows
 * and the harness clock advances, the login callback must arrive and the dialog must close.
 */
package cn.m4399.operate.account;

import android.app.Dialog;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.m4399.operate.example.Example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/** With the config's activation check on, a refused user is held at the intercept dialog; once the check allows, the login completes. */
@RunWith(RobolectricTestRunner.class)
public class ActivationCheckTest {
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
    public void theUserIsHandedToTheGameOnlyWhenTheCheckAllows() throws Exception {
        example.server.activationCheck = true;
        // The time:10 step below is what moves the check on after the server starts allowing.
        example.server.activationCountdown = 10000;
        example.run("saved:1001:alice", "init");
        // Kept before the check allows, so the test can still ask whether this dialog is showing
        // after it goes away.
        Dialog intercept = example.topDialog();
        assertEquals("本游戏需激活后才能进入", ((TextView) example.find("m4399_ope_id_tv_message")).getText().toString());
        assertNull(example.line("callback onLoginUser"));

        // Set on the server only. Nothing changes in the app until the next check runs.
        example.server.activationAllowed = true;
        example.run("time:10");
        assertNotNull(example.line("callback onLoginUser true uid=1001 name=alice"));
        // The same dialog instance must no longer be showing.
        assertFalse(intercept.isShowing());
    }
}
