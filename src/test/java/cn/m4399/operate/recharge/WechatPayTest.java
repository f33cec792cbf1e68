package cn.m4399.operate.recharge;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.m4399.operate.example.Example;

/** Pays through WeChat: on a device without WeChat the pay is declined before any order is made and the pay screen stays. */
@RunWith(RobolectricTestRunner.class)
public class WechatPayTest {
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
    public void withoutWechatThePayScreenStays() throws Exception {
        example.savedUser("1001", "alice").run("init", "pay:60元宝:6:m009", "item:m4399_ope_pay_channel_list:2",
                "click:m4399_ope_pay_view_confirm_text");
        assertNotNull(example.line("toast 未安装微信"));
        assertNull(example.line("callback pay"));
        assertTrue(example.server.orders.isEmpty());
    }
}
