/*
 * Checks that a minor's pay is stopped by an intercept dialog before any order is made, and that
 * the dialog's detail page gets the JS bridge only while its own page is current. Nothing loads
 * pages under the test, so it reaches the WebView's client through Robolectric shadows and calls
 * onPageStarted by hand. lastLine reads the newest log line after each bridge call.
 */
package cn.m4399.operate.anti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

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
        // Its link's forum page gives the user to its scripts, but not to a site a link leads on to.
        example.run("click:m4399_ope_id_ll_detail");
        WebView page = (WebView) example.find("m4399_native_webview");
        WebViewClient client = shadowOf(page).getWebViewClient();
        // onPageStarted gets the URL the view last loaded, so the client takes its own page as the
        // current one before the bridge is called.
        client.onPageStarted(page, shadowOf(page).getLastLoadedUrl(), null);
        example.run("js:operateSDK.getUser");
        assertTrue(lastLine().contains("\"uid\":\"1001\""));
        // Starting a different page makes the client see a foreign page, and the next getUser then
        // logs only the call name with nothing after it.
        client.onPageStarted(page, "https://elsewhere.example/", null);
        example.run("js:operateSDK.getUser");
        assertEquals("getUser ", lastLine());
        // After going back, the negative button closes the intercept, and the pay callback reports
        // false with code 11323.
        example.run("back", "click:m4399_id_tv_negative");
        assertNotNull(example.line("callback pay false 11323"));
        // An empty orders map shows the pay never reached the server.
        assertTrue(example.server.orders.isEmpty());
    }

    /**
     * Returns the newest logged line; an empty log makes get(-1) throw.
     */
    private String lastLine() {
        List<String> lines = example.lines();
        return lines.get(lines.size() - 1);
    }
}
