package cn.m4399.operate.api;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import cn.m4399.operate.example.Example;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The game initializes a role's achievements, adds and sets steps, and fetches them. */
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
        example.savedUser("1001", "alice").run("init");
        DataStoreApi.initCipher(example.server.publicKey());
        DataStoreApi.delete("s1", "r1", GameApis.<Void>print("delete"));
        example.settle(500);
        assertTrue(DataStoreApi.exists("s1", "r1"));
        DataStoreApi.update("s1", "r1", DataStoreApi.UpdateMode.UPDATE_ADD, "win_10", 3, GameApis.<Void>print("add"));
        DataStoreApi.update("s1", "r1", DataStoreApi.UpdateMode.UPDATE_ADD, "win_10", 4, GameApis.<Void>print("add"));
        DataStoreApi.update("s1", "r1", DataStoreApi.UpdateMode.UPDATE_SET, "first_win", 1, GameApis.<Void>print("set"));
        example.settle(500);
        DataStoreApi.fetchByRole("s1", "r1", GameApis.<List<UserInfo>>print("fetch"));
        example.settle(500);
        assertNotNull(example.line("callback delete 0"));
        assertNotNull(example.line("callback set 0"));
        assertNotNull(example.line("callback fetch 0 [first_win 1/1 1/1, win_10 7/10 0/1]"));
    }
}
