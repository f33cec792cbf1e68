/*
 * Checks, for seven game-facing commands, which game-center action and extras each deep link
 * carries. Game center version 8.0.0 is installed, and the server gives the game a box id of 7.
 * Each table row holds the command, the action suffix, and then substrings that the logged extras
 * line must contain.
 */
package cn.m4399.operate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import cn.m4399.operate.example.Example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Each deep link opens its own page of the installed game center. */
@RunWith(RobolectricTestRunner.class)
public class GameCenterLinksTest {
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
    public void eachLinkNamesItsOwnPage() throws Exception {
        String box = "com.m4399.gamecenter.action.";
        example.server.lintPrompt = false;
        // Shows up in the expected extras as game_id=7, forums_id=7 and circle_id=7.
        example.server.boxGameId = 7;
        example.run("saved:1001:alice", "init", "app:com.m4399.gamecenter:8.0.0");
        String[][] links = {
                {"releaseActivity", "ROUTER", "routerUrl=gamedetail/activity", "tab.current.item=0 ", "game_id=7"},
                {"showPanelWithMessage:2:hello", "ROUTER", "routerUrl=activities/detail", "activity.id=2 ", "activity.url=hello"},
                {"onCreate", "ROUTER", "routerUrl=coupon/center", "game_id=7"},
                {"onDestroy", "GIFT", "game_id=7"},
                {"onResume", "FORUMS_DETAILS", "forums_id=7", "circle_id=7"},
                {"onStop", "ROUTER", "routerUrl=gamedetail/activity", "tab.current.item=3 "},
                {"showPanelByType:1", "ROUTER", "routerUrl=game/tool/webview", "game.tool.id=1 "},
        };
        for (String[] link : links) {
            // The extras command logs the last intent's extras as the final line.
            example.run(link[0], "extras");
            List<String> lines = example.lines();
            // The intent line is expected third from last, two lines before the extras line. Its
            // type and component fields read null.
            assertEquals(link[0], "intent " + box + link[1] + " null null", lines.get(lines.size() - 3));
            String extras = lines.get(lines.size() - 1) + " ";
            // Index 0 is the command and index 1 the action, so the checks on the extras start at
            // 2.
            for (int i = 2; i < link.length; i++) {
                assertTrue(link[0] + ": " + extras, extras.contains(link[i]));
            }
        }
    }
}
