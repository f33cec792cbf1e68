package cn.m4399.operate.anti;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.m4399.operate.example.Example;

/** A minor's pay is stopped at the pay index by the intercept dialog; closing it fails the pay. */
@RunWith(RobolectricTestRunner.class)
public class PayInterceptTest {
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
    public void aMinorsPayIsIntercepted() throws Exception {
        example.savedUser("1001", "alice").run("init");
        example.server.minor("1001", 3600);
        example.run("pay:60元宝:6:m001");
        assertNotNull(example.line("dialog InterceptDialog"));
        example.run("click:m4399_id_tv_negative");
        assertNotNull(example.line("callback pay false 11323"));
        assertTrue(example.server.orders.isEmpty());
    }
}
