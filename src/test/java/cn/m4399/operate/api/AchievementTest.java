package cn.m4399.operate.api;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.m4399.operate.example.Example;

import static org.junit.Assert.assertNotNull;

/** The game initializes a role's achievements, adds and sets steps, and fetches them (an unknown one fails), through the example's steps. */
@RunWith(RobolectricTestRunner.class)
public class AchievementTest {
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
    public void theGameKeepsAchievements() throws Exception {
        example.server.switches.put("assist", 0); // no floating ball: its snap animation spins the looper at start
        example.savedUser("1001", "alice").run("publicKey", "init", "achievement:key", "achievement:delete:s1:r1",
                "achievement:exists:s1:r1", "achievement:add:s1:r1:win_10:3", "achievement:add:s1:r1:win_10:4",
                "achievement:set:s1:r1:first_win:1", "achievement:fetch:s1:r1", "achievement:add:s1:r1:kill_boss:1");
        assertNotNull(example.line("callback achievement delete 0"));
        assertNotNull(example.line("callback achievement exists true"));
        assertNotNull(example.line("callback achievement set 0"));
        assertNotNull(example.line("callback achievement fetch 0 [first_win 1/1 1/1, win_10 7/10 0/1]"));
        assertNotNull(example.line("callback achievement add 3 ")); // an achievement the game doesn't have
    }
}
