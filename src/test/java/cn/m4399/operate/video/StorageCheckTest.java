/*
 * Sets free storage to 40, below the 50 MB limit, and asks to record. It checks that the
 * low-storage dialog appears instead of the help dialog and that its button opens the storage
 * settings.
 */
package cn.m4399.operate.video;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.m4399.operate.example.Example;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/** The storage check: with under 50 MB free, recording doesn't start and the dialog leads to the storage settings. */
@RunWith(RobolectricTestRunner.class)
public class StorageCheckTest {
    private Example example;

    @Before
    public void setUp() throws Exception {
        example = new Example().savedUser("1001", "alice");
    }

    @After
    public void tearDown() {
        example.close();
    }

    @Test
    public void lowStorageStopsRecording() throws Exception {
        example.run("init", "ball", "storage:40", "js:opeNativeApi.screenRecordAct");
        assertNotNull(example.line("dialog LowStorageDialog 手机存储空间不足，请清理后再录屏 | 清理空间"));
        // The help dialog's absence shows the flow stopped at the storage check.
        assertNull(example.line("dialog RecordHelpDialog"));
        example.run("click:m4399_id_tv_positive");
        assertNotNull(example.line("intent android.settings.INTERNAL_STORAGE_SETTINGS"));
    }
}
