/*
 * Calls UrlActionHandler.handleUrl directly with three link strings and checks what each prefix
 * does. The copy link puts its text on the system clipboard. The post-detail link brings up a
 * download dialog. The feedback link opens a page that loads the complaint form from the test
 * server.
 */
package cn.m4399.operate.component;

import android.content.ClipboardManager;
import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.m4399.operate.example.Example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** a-label links by prefix: copy, a game-box link without the game box, feedback. */
@RunWith(RobolectricTestRunner.class)
public class UrlActionHandlerTest {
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
    public void linksDispatchByPrefix() throws Exception {
        example.server.lintPrompt = false;
        example.run("saved:1001:alice", "init");
        // The second argument is null here. The text after the copy: prefix, CDK-1, is what must
        // reach the clipboard.
        UrlActionHandler.handleUrl(example.game(), null, "copy:CDK-1");
        // settle lets the handler's work finish before the clipboard and log are read.
        example.settle(300);
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("CDK-1", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        UrlActionHandler.handleUrl(example.game(), null, "jump-to-post-detail:123");
        example.settle(300);
        // The post-detail link gives no detail page here, only the download offer; the back step
        // dismisses it before the next link.
        assertNotNull(example.line("dialog DownloadDialog 下载游戏盒"));
        example.run("back");

        UrlActionHandler.handleUrl(example.game(), null, "jump-to-feedback");
        example.settle(800);
        assertNotNull(example.line("page OperateActivity"));
        // The feedback page is expected at the complaint form URL with top_bar=1 added.
        assertNotNull(example.line("web " + example.server.url("/complaint/complaintAdd.html?top_bar=1")));
    }
}
