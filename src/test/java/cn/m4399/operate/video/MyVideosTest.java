/*
 * Records and saves a video, opens My videos from the floating menu, selects all in edit mode and
 * deletes after confirming. It then checks the empty view and the folder.
 */
package cn.m4399.operate.video;

import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import cn.m4399.operate.example.Example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** My videos: the saved video is listed, selected in edit mode and deleted with its file. */
@RunWith(RobolectricTestRunner.class)
public class MyVideosTest {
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
    public void listsAndDeletesASavedVideo() throws Exception {
        example.run("init").run(RecordAndSaveTest.RECORD).run("float:150", "click:m4399_id_tv_negative", "float:10",
                "click:m4399_ope_id_record_menu_my_video");
        // The trailing space after the count 1 keeps a count such as 10 from matching the expected
        // text.
        assertNotNull(example.line("dialog RecordMenuDialog 快速剪辑30s | 点击悬浮按钮即可保存刚刚的精彩瞬间 | 游戏录屏 | 我的视频 | 1 "));
        assertEquals(View.INVISIBLE, example.find("m4399_record_video_empty_content").getVisibility());
        example.run("click:m4399_record_id_nav_tv_edit", "click:m4399_record_video_all_select",
                "click:m4399_ope_record_video_delete", "click:m4399_id_tv_positive");
        assertNotNull(example.line("dialog MessageDialog 确定删除选中的视频？"));
        assertEquals(View.VISIBLE, example.find("m4399_record_video_empty_content").getVisibility());
        // list gives null if the folder is gone, and the loop would then throw a
        // NullPointerException. Other files may remain; the check is only that no .mp4 is left.
        String[] left = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "op_video").list();
        for (String name : left) {
            assertEquals(false, name.endsWith(".mp4"));
        }
    }
}
