package cn.m4399.operate.api;

import android.content.pm.PackageInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


import cn.m4399.operate.example.Example;
import cn.m4399.operate.example.ExampleActivity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The game follows players, unfollows one, lists and searches its friends, and invites one through the game box. */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest {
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
    public void theGameKeepsFriends() throws Exception {
        PackageInfo box = new PackageInfo();
        box.packageName = "com.m4399.gamecenter";
        box.versionName = "7.5.0.0";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(box);
        example.server.signIn("1002", "bob");
        example.server.signIn("1003", "cat");
        example.server.switches.put("assist", 0); // no floating ball: its snap animation spins the looper at start
        example.savedUser("1001", "alice").run("init");
        OperateApi.launchByName("1002,1003", new ExampleActivity.Games("follow"));
        example.settle(500);
        OperateApi.checkState("1003", new ExampleActivity.Games("unfollow"));
        example.settle(500);
        OperateApi.handleActivityResult(0, 1, new ExampleActivity.Games("following"));
        OperateApi.fetchData("ca", new ExampleActivity.Games("search"));
        OperateApi.launchWithActivity(example.game(), "1002", new ExampleActivity.Games("invite"));
        example.settle(500);
        assertNotNull(example.line("callback follow 0"));
        assertNotNull(example.line("callback unfollow 0"));
        assertNotNull(example.line("callback following 0 [1002 bob]"));
        assertNotNull(example.line("callback search 0 [1003 cat 0]"));
        assertNotNull(example.line("callback invite 0"));
        assertTrue(example.server.reports.contains("invite 1001 1002"));
    }
}
