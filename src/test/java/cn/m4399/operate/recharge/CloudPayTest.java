package cn.m4399.operate.recharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.m4399.operate.example.Example;
import cn.m4399.operate.example.ExampleActivity;

/** Cloud pay: the order and the user come from the cloud platform's map; the SDK signs that user in and opens the pay screen, where the order is made for them. */
@RunWith(RobolectricTestRunner.class)
public class CloudPayTest {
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
    public void theCloudUsersOrderIsMade() throws Exception {
        example.savedUser("1001", "alice").run("init");
        String state = example.server.signIn("1002", "bob");
        // Without the device the request is refused.
        ((ExampleActivity) example.game()).call("showWithParamsAndCallback", "money=6", "mark=m012",
                "state=" + state, "uid=1002");
        assertNotNull(example.line("callback showWithParamsAndCallback false 5 设备信息有误"));
        ((ExampleActivity) example.game()).call("showWithParamsAndCallback", "money=6", "mark=m012",
                "commodity=60元宝", "state=" + state, "uid=1002", "server_id=1", "device={\"DEVICE_MODEL\":\"Pixel\"}");
        example.run("wait:1500");
        assertNotNull(example.line("page RechargeActivity"));
        example.run("click:m4399_ope_pay_view_confirm_text");
        assertEquals("1002", example.server.orders.get("pm012").getString("uid"));
    }
}
