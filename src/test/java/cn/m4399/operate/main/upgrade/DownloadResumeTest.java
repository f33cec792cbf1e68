/*
 * Leaves the first 300 bytes of the patch in the cache, the way an interrupted download would.
 * submitData must then fetch only the rest, report full progress and finish. The server's download
 * log shows where the request started.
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
import java.util.Arrays;

import cn.m4399.operate.example.Example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** A download cut off resumes where it stopped, and the whole file passes its MD5 check. */
@RunWith(RobolectricTestRunner.class)
public class DownloadResumeTest {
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
    public void aDownloadCutOffResumes() throws Exception {
        example.run("init");
        example.server.offerUpgrade(2, RuntimeEnvironment.getApplication().getApplicationInfo().sourceDir);
        example.run("checkUpdate");
        // What a download cut off in an earlier run left.
        byte[] patch = example.server.files.get("/files/game.apk.patch");
        // The cache path for version 2's patch; the file must be there before submitData so the
        // download finds it and resumes.
        Files.write(new File(RuntimeEnvironment.getApplication().getCacheDir(), "operate/game-2.apk.patch").toPath(),
                Arrays.copyOf(patch, 300));
        example.run("submitData");
        // Progress reaches the full length, for example 1000/1000 for a 1000-byte patch, even
        // though only 700 bytes were fetched.
        assertNotNull(example.line("callback submitData progress " + patch.length + "/" + patch.length));
        assertNotNull(example.line("callback submitData 0"));
        // Exactly one download was logged, and it started at byte 300, so the first 300 bytes were
        // not fetched again.
        assertEquals("[/files/game.apk.patch 300]", example.server.downloads.toString());
    }
}
