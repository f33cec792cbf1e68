/*
 * Serves a patch that cannot be merged with the installed APK. The download completes, but the
 * merge step fails and no install intent is sent.
 */
package cn.m4399.operate.main.upgrade;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.m4399.operate.example.Example;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/** A patch that doesn't apply to the installed APK fails the merge; no installer starts. */
@RunWith(RobolectricTestRunner.class)
public class BrokenPatchTest {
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
    public void aPatchThatDoesNotApply() throws Exception {
        // Set before init so the patch served later is one that will not apply.
        example.server.brokenPatch = true;
        example.run("init");
        example.server.offerUpgrade(2, RuntimeEnvironment.getApplication().getApplicationInfo().sourceDir);
        example.run("checkUpdate", "submitData", "uploadData");
        // submitData ends with 0, the same as a finished download in DownloadResumeTest, so the
        // failure below comes from merging and not from fetching.
        assertNotNull(example.line("callback submitData 0"));
        assertNotNull(example.line("callback uploadData 2 合并更新包失败"));
        // No VIEW intent was logged, so no installer was started.
        assertNull(example.line("intent android.intent.action.VIEW"));
    }
}
