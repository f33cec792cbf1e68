/*
 * Opens the report dialog with one game parameter and checks its page, title and URL. The page
 * then reads that parameter back through its bridge, and a commit from the page closes the dialog.
 * The service icon must already be visible, so its config has arrived by then.
 */
package cn.m4399.operate.extension.index;

import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.m4399.operate.example.Example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Report violation (showWithParams): the page gets the game's parameters from its bridge, the
 * customer-service icon shows once its config is in, and a committed report closes the dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportViolationTest {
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
    public void aReportGetsTheGameParametersAndClosesWhenCommitted() throws Exception {
        example.server.lintPrompt = false;
        // server_id=s1 is the parameter that the arg bridge call later returns in its JSON.
        example.run("saved:1001:alice", "init", "showWithParams:server_id=s1");
        assertNotNull(example.line("dialog ReportViolationDialog 举报违规"));
        assertNotNull(example.line("web " + example.server.url("/complaint/complaint.html?top_bar=1")));
        // find looks the view up by its resource name in the showing window.
        assertEquals(View.VISIBLE, example.find("m4399_ope_id_iv_service").getVisibility());
        example.run("js:reportViolationNatives.arg");
        // The arg call's logged line must carry the game's server_id as a JSON string field.
        assertTrue(example.line("arg ").contains("\"server_id\":\"s1\""));
        example.run("js:CommitComplaintsSuccess.onCommitSuccess");
        // A successful commit leaves no dialog on top.
        assertNull(example.topDialog());
    }
}
