package cn.m4399.operate.recharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.m4399.operate.example.Example;

/** FAQ: the pay screen's help entry opens the configured FAQ page, whose history entry opens the pay history; back leads to the pay screen again. */
@RunWith(RobolectricTestRunner.class)
public class FaqTest {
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
    public void theHelpEntryOpensTheFaqPageAndItsHistoryEntry() throws Exception {
        example.savedUser("1001", "alice").run("init", "pay:60元宝:6:m001", "click:m4399_ope_pay_faq_entry");
        assertNotNull(example.line("web " + example.server.url("/pay/faq.html")));
        assertEquals("充值帮助", ((TextView) example.find("m4399_nav_title")).getText().toString());
        example.run("click:m4399_ope_pay_history_entry");
        assertNotNull(example.line("toast 没有状态更新的订单"));
        // Back from the history, the FAQ page's return icon, then back on the pay screen: its retain prompt.
        example.run("back", "click:m4399_nav_return", "back");
        assertNull(example.line("callback pay"));
        assertNotNull(example.line("dialog  确定放弃支付吗？"));
    }
}
