/*
 * Presses back on the pay screen and checks two steps: first the retain dialog appears with no
 * callback yet, then the negative button ends the pay with failure code 1.
 */
package cn.m4399.operate.recharge;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.m4399.operate.example.Example;

/** Back on the pay screen brings the retain prompt from pay-info; giving up ends the pay cancelled. */
@RunWith(RobolectricTestRunner.class)
public class RetainDialogTest {
    private Example example;

    @Before
    public void setUp() throws Exception {
        example = new Example();
        example.server.lintPrompt = false;
    }

    @After
    public void tearDown() {
        example.close();
    }

    @Test
    public void backAsksFirstThenGivingUpCancels() throws Exception {
        // Back is sent right after the pay starts, before any confirm click.
        example.savedUser("1001", "alice").run("init", "pay:60元宝:6:m010", "back");
        assertNotNull(example.line("dialog  确定放弃支付吗？"));
        assertNull(example.line("callback pay"));
        // The negative button is the give-up choice; only after it does the callback report false
        // with code 1.
        example.run("click:m4399_id_tv_negative");
        assertNotNull(example.line("callback pay false 1"));
    }
}
