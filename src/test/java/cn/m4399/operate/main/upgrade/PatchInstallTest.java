/*
 * Offers an upgrade, downloads the patch and merges it with the installed APK. The merged file
 * must match the server's full APK byte for byte and be sent to the installer through a content
 * URI.
 */
package cn.m4399.operate.main.upgrade;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import cn.m4399.operate.example.Example;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;

/** The downloaded patch merges with the installed APK into the new build, which goes to the installer. */
@RunWith(RobolectricTestRunner.class)
public class PatchInstallTest {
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
    public void thePatchMergesAndInstalls() throws Exception {
        example.run("init");
        example.server.offerUpgrade(2, RuntimeEnvironment.getApplication().getApplicationInfo().sourceDir);
        example.run("checkUpdate", "submitData", "uploadData");
        // The installer gets the merged APK as a FileProvider content URI under the cache's
        // operate folder, not as a file path.
        assertNotNull(example.line("intent android.intent.action.VIEW content://cn.m4399.operate.operate.FileProvider/cache/operate/game-2.apk"));
        File merged = new File(RuntimeEnvironment.getApplication().getCacheDir(), "operate/game-2.apk");
        // The merged build must equal the full APK the server holds, which proves the patch
        // applied correctly.
        assertArrayEquals(example.server.files.get("/files/game.apk"), Files.readAllBytes(merged.toPath()));
    }
}
