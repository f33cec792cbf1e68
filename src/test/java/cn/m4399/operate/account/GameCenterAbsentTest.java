/*
 * With the server set to game-center login mode 2 and no game center installed, starting the login
 * must offer the download dialog. It must send no OAUTH intent and open no operate page.
 */
package cn.m4399.operate.account;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.m4399.operate.example.Example;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class GameCenterAbsentTest {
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
    public void withoutTheGameCenterItsDownloadIsOffered() throws Exception {
        example.server.gameCenterLogin = 2;
        example.run("init", "exit", "click:m4399_id_tv_positive");
        assertNotNull(example.line("dialog DownloadDialog"));
        // Both nulls check that the prompt replaces the login flow, not that it runs alongside it.
        assertNull(example.line("intent com.m4399.gamecenter.action.OAUTH"));
        assertNull(example.line("page OperateActivity"));
    }
}
