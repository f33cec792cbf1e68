package cn.m4399.operate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.m4399.operate.example.Example;

import static org.junit.Assert.assertTrue;

/** A start reports its launch to the stats and its setup issues as an error report; the exit hides the ball, a click event. */
@RunWith(RobolectricTestRunner.class)
public class StatsTest {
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
    public void statsClicksAndErrorsReachTheServer() throws Exception {
        example.savedUser("1001", "alice").run("init", "exit");
        assertTrue(example.server.actions.contains("APP_DID_FINISH_LAUNCHING"));
        assertTrue(example.server.reports.toString(), example.server.reports.contains("error init.check"));
        assertTrue(example.server.reports.toString(), example.server.reports.contains("click 130"));
    }
}
