package cn.m4399.operate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.m4399.operate.example.Example;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/** The after-login notice: it shows, and closed with "don't show again" the server closes it. */
@RunWith(RobolectricTestRunner.class)
public class NoticeTest {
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
    public void theNoticeShowsAfterLoginAndClosesForGood() throws Exception {
        example.server.lintPrompt = false;
        example.server.notice = "维护补偿已发放";
        example.run("saved:1001:alice", "init");
        assertNotNull(example.line("dialog NoticeDialog"));
        example.run("click:m4399_ope_id_cb_select_container", "click:m4399_ope_id_base_dialog_iv_close", "wait:1000");
        assertNull(example.server.notice);
    }
}
