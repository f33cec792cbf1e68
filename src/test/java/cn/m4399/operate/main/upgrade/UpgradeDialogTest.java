/*
 * Runs an upgrade found by the check at init through its dialog. The dialog shows the download
 * sizes, warns about mobile traffic before downloading, fetches the patch from byte 0 and sends
 * the merged APK to the installer.
 */
package cn.m4399.operate.main.upgrade;

import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.m4399.operate.example.Example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The quick check at init finds an upgrade: its dialog checks, shows the sizes, warns of mobile traffic, downloads and installs. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeDialogTest {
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
    public void upgradeAtInitRunsThroughTheDialog() throws Exception {
        example.server.offerUpgrade(2, RuntimeEnvironment.getApplication().getApplicationInfo().sourceDir);
        // The offer comes before init, so the check at init finds it; the positive click and the
        // wait bring up the upgrade dialog.
        example.run("init", "click:m4399_id_tv_positive", "wait:1500");
        assertNotNull(example.line("dialog DownloadUpgradeDialog 发现新版本 1.2 | 发布时间："));
        String sizes = ((TextView) example.find("m4399_ope_upd_tv_state")).getText().toString();
        // The sizes read 0.0M, then one digit, a point and one digit, such as 大小：0.0M 1.2M; the
        // actual text is the assertion message on failure.
        assertTrue(sizes, sizes.matches("大小：0\\.0M \\d\\.\\dM"));

        // The second positive click answers the mobile network prompt checked next; the wait lets
        // the download and merge run.
        example.run("click:m4399_id_tv_positive", "click:m4399_id_tv_positive", "wait:1500");
        assertNotNull(example.line("dialog MessageDialog 提示 | 当前为移动网络，下载会消耗流量，是否继续？"));
        // One download from byte 0, because nothing was left in the cache.
        assertEquals("[/files/game.apk.patch 0]", example.server.downloads.toString());
        assertNotNull(example.line("intent android.intent.action.VIEW content://cn.m4399.operate.operate.FileProvider/cache/operate/game-2.apk"));
    }
}
