package cn.m4399.operate.main.upgrade;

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

import cn.m4399.operate.example.Example;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** An upgrade only the game box may give, with the box installed: the dialog opens the game's page in the box. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeThroughBoxTest {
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
    public void theBoxGivesTheUpgrade() throws Exception {
        PackageInfo box = new PackageInfo();
        box.packageName = "com.m4399.gamecenter";
        box.versionName = "7.5.0.0";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(box);
        ComponentName detail = new ComponentName(box.packageName, box.packageName + ".GameDetailActivity");
        IntentFilter details = new IntentFilter("com.m4399.gamecenter.action.GAME_DETAILS");
        details.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(detail);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(detail, details);
        example.server.boxOnlyUpgrade = true;
        example.server.offerUpgrade(2, RuntimeEnvironment.getApplication().getApplicationInfo().sourceDir);
        example.run("init", "click:m4399_id_tv_positive");
        assertNotNull(example.line("dialog UpgradeDialog 发现新版本 1.2 | 发布时间："));
        assertNotNull(example.line("intent com.m4399.gamecenter.action.GAME_DETAILS null"));
    }
}
