/*
 * Checks that a server notice shown after a web login can be closed for good. Ticking the box and
 * then the close button records the signed-in user's uid in that notice's closed object on the
 * server.
 */
package cn.m4399.operate.account;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.m4399.operate.example.Example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LoginNoticeTest {
    private Example example;

    @Before
    public void setUp() throws Exception {
        example = new Example();
    }

    @After
    public void tearDown() {
        example.close();
    }

    /** The notice's text holds a colour that the platform's parser rejects (three hex digits). */
    @Test
    public void theNoticeAfterLoginCanBeClosedForGood() throws Exception {
        example.server.notice("维护公告", "今晚<font color='#f00'>停服</font>维护");
        String uid = example.server.signUp("alice", "secret");
        // The steps before the callback URL reach the login page, and the URL carries the
        // credentials just signed up.
        example.run("init", "exit", "click:m4399_id_tv_positive",
                "url:https://m.gameapi.example/openapi/oauth-callback.html?username=alice&password=secret");
        assertEquals("NoticeDialog", example.topDialog().getClass().getSimpleName());

        example.run("click:m4399_ope_id_cb_select_container", "click:m4399_ope_id_base_dialog_iv_close");
        // The closed object is keyed by uid, so the check uses the uid that signUp returned.
        assertTrue(example.server.notices.get(0).getJSONObject("closed").has(uid));
    }
}
