/*
 * Logs in through the web callback, then checks phone binding through the facade. showNotice
 * reports 0 before binding and 2 after. attachCallback, called again after binding, reports that a
 * phone is already bound.
 */
package cn.m4399.operate.account;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.m4399.operate.example.Example;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BindPhoneTest {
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
    public void bindsAPhoneFromTheFacade() throws Exception {
        example.server.signUp("alice", "secret");
        example.run("init", "exit", "click:m4399_id_tv_positive",
                "url:https://m.gameapi.example/openapi/oauth-callback.html?username=alice&password=secret", "showNotice");
        // The first showNotice, before any binding, must report 0.
        assertTrue(example.lines().contains("callback showNotice 0 success"));

        // The login's session key, passed as the bind form's state.
        String state = example.server.sessions.keySet().iterator().next();
        // The first attachCallback opens the bind flow. The get and js steps submit it with code
        // 1. showNotice and a second attachCallback then report the new state.
        example.run("attachCallback", "get:" + example.server.url("/openapi/bind-phone.html?state=" + state + "&phone=13800138000"),
                "js:bindPhoneCallback.onResult:1:绑定成功", "showNotice", "attachCallback");
        // The first attachCallback returns the page's success message with code 0.
        assertTrue(example.lines().contains("callback attachCallback 0 绑定成功"));
        assertTrue(example.lines().contains("callback showNotice 2 success"));
        assertTrue(example.lines().contains("callback attachCallback 2 已绑定手机"));
    }
}
