/*
 * Exercises VideoCache through one long test. A new path holding an empty file gets no row. A
 * recorded two-second file becomes a video row with its duration and thumbnail, and a recorded
 * file on the draft path becomes a draft row. Deleting the video removes its row, its mp4 and its
 * thumbnail. Each step reads the lists through await, which polls for rows to appear.
 */
package cn.m4399.operate.ui.video.share;

import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import cn.m4399.operate.OperateSdk2;
import cn.m4399.operate.example.DeviceShadows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The video store: a recorded file becomes a video or a draft row with its thumbnail; deleting removes row and files. */
@RunWith(RobolectricTestRunner.class)
public class VideoStoreTest {
    private VideoCache store;

    @Before
    public void setUp() {
        new OperateSdk2.Options(RuntimeEnvironment.getApplication());
        store = new VideoCache();
    }

    /**
     * Polls until the list has count rows or 200 tries pass (about 5 s at 25 ms each), idling the
     * main looper each time so posted work runs. Type 0 reads all records and any other type reads
     * valid ones. It returns whatever it last read, so a shortfall shows up as a failed length
     * assertion.
     */
    private StorageModel[] await(int type, int count) throws InterruptedException {
        StorageModel[] rows = new StorageModel[0];
        for (int i = 0; i < 200 && rows.length < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
            rows = type == 0 ? store.listAllRecords() : store.listValidRecords();
        }
        return rows;
    }

    /** One test: the store is the SDK's static state, kept across tests in a JVM. */
    @Test
    public void storesVideosAndDraftsAndDeletesThem() throws Exception {
        String empty = store.prepareVideoPath(true);
        new File(empty).createNewFile();
        store.generateThumbnail(empty, 0);
        // An empty file yields no row, so await runs all 200 tries and returns none.
        assertEquals(0, await(0, 1).length);

        String video = store.prepareVideoPath(true);
        // After DeviceShadows.record with 2000 at this path, the row's duration reads back as
        // 2000.
        DeviceShadows.record(video, 2000);
        store.generateThumbnail(video, 0);
        StorageModel[] videos = await(0, 1);
        assertEquals(1, videos.length);
        assertEquals(video, videos[0].mp4);
        assertEquals(2000, videos[0].duration);
        assertTrue(new File(videos[0].thumbnail).exists());
        // The video row is not in the valid list; the two lists are separate, and the all list
        // still has one row after the draft is added.
        assertEquals(0, store.listValidRecords().length);

        String draft = store.createVideoPath();
        DeviceShadows.record(draft, 1000);
        store.generateThumbnail(draft, 1);
        assertEquals(draft, await(1, 1)[0].mp4);
        assertEquals(1, store.listAllRecords().length);

        // Deleting with true removes the row and also deletes both the mp4 and its thumbnail from
        // disk.
        store.deleteRecord(videos[0], true);
        assertEquals(0, store.listAllRecords().length);
        assertFalse(new File(video).exists());
        assertFalse(new File(videos[0].thumbnail).exists());
    }
}
