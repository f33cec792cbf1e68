package cn.m4399.operate.extension.ics;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.m4399.operate.example.Example;

import static org.junit.Assert.assertNotNull;

/**
 * Customer service, from the report page's service icon: its page opens on the configured entry,
 * and a link the page hands over opens in the browser.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomerServiceTest {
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
    public void customerServiceOpensItsPageAndHandsLinksToTheBrowser() throws Exception {
        example.server.lintPrompt = false;
        example.run("saved:1001:alice", "init", "showWithParams:server_id=s1", "click:m4399_ope_id_iv_service");
        assertNotNull(example.line("page OperateActivity"));
        assertNotNull(example.line("web " + example.server.url("/customer/report.html")));
        example.run("js:customerService.browserByIntent:vendor.example/help.html");
        assertNotNull(example.line("intent android.intent.action.VIEW http://vendor.example/help.html"));
    }
}
