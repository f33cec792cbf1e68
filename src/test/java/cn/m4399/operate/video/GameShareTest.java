package cn.m4399.operate.video;

import android.widget.GridView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.m4399.operate.example.Example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** The game share page: onStart fetches share.html and shows its channels. */
@RunWith(RobolectricTestRunner.class)
public class GameShareTest {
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
    public void onStartShowsTheShareChannels() throws Exception {
        example.run("init", "onStart");
        assertNotNull(example.line("page OperateActivity"));
        assertEquals("分享给好友", ((TextView) example.find("m4399_ope_id_tv_share_title")).getText().toString());
        assertEquals(3, ((GridView) example.find("m4399_ope_id_gv_share_internal")).getAdapter().getCount());
        assertEquals(5, ((GridView) example.find("m4399_ope_id_gv_share_external")).getAdapter().getCount());
    }
}
