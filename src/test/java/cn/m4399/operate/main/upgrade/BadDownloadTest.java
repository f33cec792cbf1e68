/*
 * Serves an upgrade whose file fails the MD5 check. The download callback then reports a check
 * failure, and the install step reports that no file exists to install.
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

/** A download whose MD5 isn't the announced one is dropped, and nothing is installed. */
@RunWith(RobolectricTestRunner.class)
public class BadDownloadTest {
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
    public void aBadMd5IsNotInstalled() throws Exception {
        // Set before init so every download served in this test carries the wrong checksum.
        example.server.badMd5 = true;
        example.run("init");
        // Offers version 2, built on the running app's own installed APK.
        example.server.offerUpgrade(2, RuntimeEnvironment.getApplication().getApplicationInfo().sourceDir);
        example.run("checkUpdate", "submitData", "uploadData");
        assertNotNull(example.line("callback submitData 3 文件校验失败，请重新下载"));
        // The bad download was not kept, so uploadData finds no update file.
        assertNotNull(example.line("callback uploadData 3 更新文件不存在，请重新更新"));
    }
}
