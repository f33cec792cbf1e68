/*
 * Starts the SDK with the onStart step and checks the share page's title and the sizes of its two
 * channel grids. With the game center app present, it then picks an external and an internal
 * channel and inspects the intent started for result.
 */
package cn.m4399.operate.video;

import android.content.Intent;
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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The game share page: onStart fetches share.html and shows its channels; "make" fetches the
 * picture, and a channel then shares it through the game center.
 */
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
    public void onStartSharesThePicture() throws Exception {
        example.run("init", "onStart");
        assertNotNull(example.line("page OperateActivity"));
        assertEquals("分享给好友", ((TextView) example.find("m4399_ope_id_tv_share_title")).getText().toString());
        assertEquals(3, ((GridView) example.find("m4399_ope_id_gv_share_internal")).getAdapter().getCount());
        assertEquals(5, ((GridView) example.find("m4399_ope_id_gv_share_external")).getAdapter().getCount());

        // The external item is picked first so the picture is fetched before the internal channel
        // shares it. The server path and the file path both carry user id 1001 from setUp.
        example.run("app:com.m4399.gamecenter", "item:m4399_ope_id_gv_share_external:0", "item:m4399_ope_id_gv_share_internal:0");
        assertTrue(example.server.requests.contains("/share/1001.png"));
        assertNotNull(example.line("intent com.m4399.gamecenter.action.SHARE"));
        // getNextStartedActivityForResult takes the intent off Robolectric's record of started
        // activities, so it must run after both clicks.
        Intent sent = shadowOf(example.top()).getNextStartedActivityForResult().intent;
        assertEquals("image", sent.getStringExtra("content_type"));
        assertTrue(sent.getStringExtra("image_uri").endsWith("/pictures/1001.png"));
    }
}
