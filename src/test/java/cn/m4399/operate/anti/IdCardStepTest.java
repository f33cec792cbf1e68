/*
 * Checks the ID-card step for a saved user that the server marks unverified: the auth dialog's
 * main button opens OperateActivity on the server's /auth/idcard.html page.
 */
package cn.m4399.operate.anti;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.m4399.operate.example.Example;

import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class IdCardStepTest {
    private Example example;

    @Before
    public void setUp() throws Exception {
        example = new Example();
    }

    @After
    public void tearDown() {
        example.close();
    }

    /** A user without a real name is led to the ID-card step: the real-name page opens on the server's page. */
    @Test
    public void anUnverifiedUserOpensTheIdCardPage() throws Exception {
        example.savedUser("1011", "anon");
        example.server.switches.put("assist", 0);
        example.server.unverified("1011");
        example.run("init", "attachErrorCallback", "click:m4399_ope_auth_logic_main_btn");
        assertNotNull(example.line("page OperateActivity"));
        // The expected URL comes from server.url, so it follows whatever address the fake server
        // runs on.
        assertNotNull(example.line("web " + example.server.url("/auth/idcard.html")));
    }
}
