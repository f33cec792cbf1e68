/*
 * Starts quick-cut recording from the menu's edit entrance and advances time with the time: step,
 * then taps the floating control. Finally it opens My videos and reads each listed item's duration
 * text.
 */
package cn.m4399.operate.video;

import android.widget.GridView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.m4399.operate.example.Example;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Quick cut: a tap on the floating control keeps the last 30 s of what was recorded (a stream copy); My videos lists the cut. */
@RunWith(RobolectricTestRunner.class)
public class QuickCutTest {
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
    public void keepsTheLastPartAndGoesOn() throws Exception {
        example.run("init", "ffmpeg", "ball", "storage:500", "grant:android.permission.RECORD_AUDIO",
                "js:opeNativeApi.screenRecordAct", "click:m4399_id_tv_positive", "click:m4399_record_id_entrance_edit",
                "click:m4399_id_tv_positive", "result:-1", "resume", "wait:3000", "time:40", "float:60", "wait:4000");
        assertNotNull(example.line("dialog ClipSuccessDialog 视频已保存"));
        example.run("float:10", "click:m4399_ope_id_record_menu_my_video");
        assertNotNull(example.line("dialog RecordMenuDialog 快速剪辑30s | 点击悬浮按钮即可保存刚刚的精彩瞬间 | 游戏录屏 | 我的视频 | 1 "));
        GridView videos = (GridView) example.find("m4399_record_video_grid_videos");
        StringBuilder durations = new StringBuilder();
        for (int i = 0; i < videos.getChildCount(); i++) {
            // find on the item's duration id only supplies the view id. Each grid child is then
            // searched for its own duration view, and the texts are joined with a space after
            // each.
            durations.append(((TextView) videos.getChildAt(i).findViewById(example.find("m4399_record_video_item_duration").getId())).getText()).append(' ');
        }
        // Because each appended text ends in a space, "00:30 " matches only a whole duration text.
        // The joined texts also serve as the failure message.
        assertTrue(durations.toString(), durations.toString().contains("00:30 "));
    }
}
