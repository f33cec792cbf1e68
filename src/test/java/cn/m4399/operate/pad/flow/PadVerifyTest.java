package cn.m4399.operate.pad.flow;

import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import cn.m4399.operate.example.Example;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/**
 * The pad paid-game check of a paid game (started by the plug-in host's init, which knows the
 * game's package): without the game center its step offers the game center's download, and init
 * doesn't finish.
 */
@RunWith(RobolectricTestRunner.class)
public class PadVerifyTest {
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
    public void withoutTheGameCenterTheCheckOffersItsDownload() throws Exception {
        example.server.lintPrompt = false;
        example.server.switches.put("fufei", 1); // a paid game
        example.run("saved:1001:alice", "plugin", "special:antiAddiction");
        assertNotNull(example.line("page OperateActivity"));
        int id = example.top().getResources().getIdentifier("m4399_pad_tv_set_action", "id", "cn.m4399.operate");
        List<View> actions = new ArrayList<>();
        collect(example.top().getWindow().getDecorView(), id, actions);
        actions.get(1).performClick(); // the game-center step
        example.run("wait:800");
        assertNotNull(example.line("dialog DownloadDialog 下载游戏盒"));
        assertNull(example.line("callback special 0"));
    }

    private static void collect(View view, int id, List<View> into) {
        if (view.getId() == id) {
            into.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), id, into);
            }
        }
    }
}
