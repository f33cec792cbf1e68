package cn.m4399.operate;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.m4399.operate.example.Example;
import cn.m4399.operate.extension.index.UserCenterJsInterface;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A start reports its setup issues as an error report, the maintenance page forwards a click event, and the launch goes to the stats once the page is closed. */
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
        example.server.maintaining = true;
        example.run("init");
        // The maintenance page forwards a click through its bridge, as its script does.
        ((UserCenterJsInterface) shadowOf(webView(example.window()))
                .getJavascriptInterface("opeNativeApi")).forwardEvent(301, "maintain_notice");
        example.run("back");
        assertTrue(example.server.actions.contains("APP_DID_FINISH_LAUNCHING"));
        assertTrue(example.server.reports.toString(), example.server.reports.contains("error init.check"));
        assertTrue(example.server.reports.toString(), example.server.reports.contains("click 301"));
    }

    private static WebView webView(View view) {
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return view instanceof WebView ? (WebView) view : null;
    }
}
