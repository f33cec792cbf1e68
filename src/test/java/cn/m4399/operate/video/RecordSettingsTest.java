/*
 * Opens the settings from the record menu, checks the offered durations and picks the third. It
 * then leaves settings, the menu and the following dialog, and reopens the menu to check it shows
 * the chosen length.
 */
package cn.m4399.operate.video;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.m4399.operate.example.Example;

import static org.junit.Assert.assertNotNull;

/** The record settings: a clip length chosen there is what the menu offers next time. */
@RunWith(RobolectricTestRunner.class)
public class RecordSettingsTest {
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
    public void theChosenDurationIsKept() throws Exception {
        example.run("init", "ball", "storage:500", "js:opeNativeApi.screenRecordAct", "click:m4399_id_tv_positive",
                "click:m4399_ope_id_record_menu_set");
        assertNotNull(example.line("dialog SettingsDialog 设置 | 30秒 | 60秒 | 120秒 | 180秒 | 麦克风"));
        // Item index 2 is the third entry, 120秒, in the list checked above. That is why the
        // reopened menu must read 120s and 120秒.
        example.run("item:m4399_record_setting_durations:2", "click:m4399_id_record_setting_quit", "click:m4399_id_record_menu_quit", "click:m4399_id_tv_negative", "ball",
                "js:opeNativeApi.screenRecordAct");
        assertNotNull(example.line("dialog RecordMenuDialog 快速剪辑120s | 点击悬浮按钮即可保存刚刚的精彩瞬间 | 游戏录屏 | 我的视频 | 0 | 设置 | 剪辑时长120秒"));
    }
}
