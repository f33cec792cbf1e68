/*
 * Drives an invite launch through the example harness with an old game-center version installed.
 * It then plays the device download manager's part by hand: it copies the served file to the
 * request's destination, marks the request successful and broadcasts completion. The stored bytes
 * must equal the server's file. A second invite launch must then log a view intent for that file
 * through the app's file provider.
 */
package cn.m4399.operate;

import android.app.DownloadManager;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import cn.m4399.operate.api.OperateApi;
import cn.m4399.operate.api.ResultCallback;
import cn.m4399.operate.example.Example;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** An invite needs a newer game box: its download goes to the download manager, and once done it installs. */
@RunWith(RobolectricTestRunner.class)
public class GameBoxDownloadTest {
    /**
     * A fresh harness for each test, closed in tearDown.
     */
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
    public void theGameBoxDownloadsAndInstalls() throws Exception {
        example.server.switches.put("assist", 0); // no floating ball: its snap animation spins the looper at start
        example.run("app:com.m4399.gamecenter:7.0.0.0", "saved:1001:alice", "init");
        OperateApi.launchWithActivity(example.game(), "1002", new Invite());
        // Gives the dialog time to appear before its button is clicked.
        example.settle(800);
        // The positive button starts the download, which the next two checks confirm through the
        // dialog and toast lines.
        example.run("click:m4399_id_tv_positive");
        assertNotNull(example.line("dialog DownloadDialog 更新游戏盒 | 以后再说 | 下载游戏盒"));
        assertNotNull(example.line("toast 正在下载"));

        // The device's download manager fetches the file and says it is done.
        DownloadManager.Request request = shadowOf((DownloadManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.DOWNLOAD_SERVICE)).getRequest(0);
        // Request 0 is the first request the shadow download manager holds: the one the click
        // queued.
        File apk = new File(shadowOf(request).getDestination().getPath());
        apk.getParentFile().mkdirs();
        // Fetches the request's URI, served by the example server, into the destination the app
        // chose.
        try (InputStream in = new URL(shadowOf(request).getUri().toString()).openStream()) {
            Files.copy(in, apk.toPath());
        }
        // The status is set before the completion broadcast, in the same order a finished download
        // would follow.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        example.settle(500);
        // The file on disk must match the server's copy byte for byte.
        assertArrayEquals(example.server.files.get("/files/gamebox.apk"), Files.readAllBytes(apk.toPath()));

        // The same launch again, now with the file present, must lead to the file-provider view
        // intent instead of the prompt.
        OperateApi.launchWithActivity(example.game(), "1002", new Invite());
        example.settle(800);
        assertNotNull(example.line("intent android.intent.action.VIEW content://cn.m4399.operate.operate.FileProvider/external_files/operate/gamebox.apk"));
    }

    /**
     * Writes each callback into the harness log, so the test could find it there with
     * example.line.
     */
    private static class Invite implements ResultCallback<Void> {
        @Override
        public void onResult(int code, String message, Void data) {
            Example.print("callback invite " + code + " " + message);
        }
    }
}
