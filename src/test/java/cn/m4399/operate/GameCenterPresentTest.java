package cn.m4399.operate;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import cn.m4399.operate.example.Example;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** With the game center installed, a deep link sends the intent to it. */
@RunWith(RobolectricTestRunner.class)
public class GameCenterPresentTest {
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
    public void aDeepLinkOpensTheInstalledGameCenter() throws Exception {
        String box = "com.m4399.gamecenter";
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = box;
        info.versionName = "8.0.0";
        packages.installPackage(info);
        ComponentName main = new ComponentName(box, box + ".Main");
        packages.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(main, filter);
        example.server.lintPrompt = false;
        example.run("saved:1001:alice", "init", "onNewIntent");
        assertNotNull(example.line("intent android.intent.action.MAIN null ComponentInfo{com.m4399.gamecenter/"));
        assertNull(example.line("dialog DownloadDialog"));
    }
}
