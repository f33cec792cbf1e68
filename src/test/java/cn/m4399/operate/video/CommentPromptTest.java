package cn.m4399.operate.video;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.m4399.operate.example.Example;

import static org.junit.Assert.assertNotNull;

/** The comment prompt: a player who hasn't commented gets the dialog; its top button goes to the game box (absent: download). */
@RunWith(RobolectricTestRunner.class)
public class CommentPromptTest {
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
    public void promptsAndOpensTheGameBox() throws Exception {
        example.run("init", "showPanel");
        assertNotNull(example.line("dialog CommentDialog 去游戏盒评价 | 不再提醒 | 以后再说"));
        example.run("click:m4399_ope_id_btn_top");
        assertNotNull(example.line("page OperateActivity"));
        assertNotNull(example.line("dialog DownloadDialog"));
    }
}
