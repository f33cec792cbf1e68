/*
 * Crashes a thread after init and checks that one crash file holding the exception was written
 * under the main directory. It then reinstalls the crash handler as a new start would, and expects
 * that file to be uploaded as a crash report and deleted.
 */
package cn.m4399.operate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import cn.m4399.operate.example.Example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A crash in the game is written to a crash file, which the next start uploads and then deletes. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {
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
    public void aCrashIsUploadedAtTheNextStart() throws Exception {
        example.run("init");
        Thread game = new Thread(new Runnable() {
            @Override
            public void run() {
                throw new IllegalStateException("the game broke");
            }
        });
        // join returns only after the uncaught exception has been handled in the dying thread, so
        // the file exists by the next line.
        game.start();
        game.join();
        File[] crashes = new File(OperateSdk2.getOptions().getMainDir(), "crash").listFiles();
        assertEquals(1, crashes.length);
        String crash = new String(Files.readAllBytes(crashes[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(crash, crash.contains("error_msg=java.lang.IllegalStateException: the game broke"));

        CrashHandler2.install(); // what the next start does
        example.settle(800);
        String uploaded = null;
        // Keeps the last report beginning with crash, or null if none, which the message below
        // shows.
        for (String report : example.server.reports) {
            uploaded = report.startsWith("crash ") ? report : uploaded;
        }
        assertTrue(String.valueOf(uploaded), uploaded.contains("error_msg=java.lang.IllegalStateException: the game broke"));
        assertFalse(crashes[0].exists());
    }
}
