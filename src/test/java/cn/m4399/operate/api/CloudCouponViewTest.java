/*
 * Creates the coupon view with a token, calls two bridge methods from the page, then releases the
 * view, checking the harness log and the WebView's client. The WebView is looked up by resource id
 * before release so it can still be inspected once release has run.
 */
package cn.m4399.operate.api;

import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.m4399.operate.example.Example;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The cloud-game coupon view (createView): the page gets the game-box token from its bridge, a
 * kick-out reaches the game, and release lets the page go.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudCouponViewTest {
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
    public void theCouponViewServesItsPageAndIsReleased() throws Exception {
        example.server.lintPrompt = false;
        example.run("saved:1001:alice", "init", "createView:tok1");
        assertNotNull(example.line("createView LinearLayout"));
        assertNotNull(example.line("web " + example.server.url("/coupon/my.html")));
        example.run("js:opeNativeApi.user", "js:opeNativeApi.kickOut:{\"code\":606,\"toast\":\"账号已在别处登录\"}");
        // The user call's reply carries the token passed to createView.
        assertTrue(example.line("user ").contains("\"gameBoxToken\":\"tok1\""));
        // The kick-out's code and toast reach the game's createView callback unchanged.
        assertNotNull(example.line("callback createView 606 账号已在别处登录"));
        // The lookup names the cn.m4399.operate package, so the id resolves in the SDK's
        // resources.
        WebView page = example.top().findViewById(example.top().getResources()
                .getIdentifier("m4399_native_webview", "id", "cn.m4399.operate"));
        example.run("release");
        // After release the page holds the base WebViewClient class, so the SDK's own client is no
        // longer attached.
        assertTrue(shadowOf(page).getWebViewClient().getClass() == android.webkit.WebViewClient.class);
    }
}
