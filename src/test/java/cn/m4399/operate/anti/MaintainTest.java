package cn.m4399.operate.anti;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.m4399.operate.example.Example;

import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class MaintainTest {
    private Example example;

    @Before
    public void setUp() throws Exception {
        example = new Example();
    }

    @After
    public void tearDown() {
        example.close();
    }

    /** Under maintenance init shows the maintenance page; closing it leaves the game signed out. */
    @Test
    public void theMaintenancePageShowsWhileTheServerIsDown() throws Exception {
        example.server.switches.put("assist", 0);
        example.server.maintaining = true;
        example.run("init");
        assertNotNull(example.line("dialog MaintainDialog 停服维护"));
        assertNotNull(example.line("web " + example.server.url("/maintain.html")));
        example.run("click:m4399_ope_id_iv_close");
        assertNotNull(example.line("callback onLoginUser false"));
    }
}
