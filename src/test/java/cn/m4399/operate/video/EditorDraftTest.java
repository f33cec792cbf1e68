/*
 * Records with the steps shared from RecordAndSaveTest, then opens the editor and drags the end
 * slider back by 100. Leaving by back with confirmation runs a clip and leaves two video files.
 * The test then opens the drafts tab and checks that the one draft shows. Finally it deletes the
 * draft in edit mode and checks that the empty view returns and one file remains.
 */
package cn.m4399.operate.video;

import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import cn.m4399.operate.example.Example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** The editor's exit with a trim saves the clip as a draft; the drafts list shows it and deletes it with its file. */
@RunWith(RobolectricTestRunner.class)
public class EditorDraftTest {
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
    public void exitsToADraftAndDeletesIt() throws Exception {
        // Chains init, ffmpeg, the shared RECORD steps, then the editor actions; the end-slider
        // drag of -100 makes a trim, so exiting saves a draft.
        example.run("init", "ffmpeg").run(RecordAndSaveTest.RECORD)
                .run("float:150", "click:m4399_id_tv_positive", "drag:m4399_ope_id_fl_slider_end:-100",
                        "click:m4399_ope_id_ibtn_back", "click:m4399_id_tv_positive");
        assertNotNull(example.line("dialog ClipProgressDialog"));
        // Two files are expected after the clip, as listed by EditorTrimPublishTest.videos().
        assertEquals(2, EditorTrimPublishTest.videos().length);
        example.run("float:10", "click:m4399_ope_id_record_menu_my_video", "click:m4399_record_id_nav_tv_drafts");
        // While the grid holds the one draft, the empty view is INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, example.find("m4399_record_video_empty_content").getVisibility());
        assertEquals(1, ((android.widget.GridView) example.find("m4399_record_video_grid_videos")).getAdapter().getCount());
        example.run("click:m4399_record_id_nav_tv_edit", "click:m4399_record_video_all_select",
                "click:m4399_ope_record_video_delete", "click:m4399_id_tv_positive");
        assertEquals(View.VISIBLE, example.find("m4399_record_video_empty_content").getVisibility());
        // Deleting the draft leaves one file, so the delete removed only one of the two files.
        File[] left = EditorTrimPublishTest.videos();
        assertEquals(1, left.length);
    }
}
