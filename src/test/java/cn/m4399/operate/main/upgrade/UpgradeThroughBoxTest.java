/*
 * Marks the upgrade as one only the game box may give, and reports the box as installed. The
 * upgrade dialog then opens the game's details in the box instead of downloading.
 */
package cn.m4399.operate.main.upgrade;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.m4399.operate.example.Example;

import static org.junit.Assert.assertNotNull;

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
        example.server.boxOnlyUpgrade = true;
        example.server.offerUpgrade(2, RuntimeEnvironment.getApplication().getApplicationInfo().sourceDir);
        // The app step reports the box package at the given version as installed before init runs.
        example.run("app:com.m4399.gamecenter:7.5.0.0", "init", "click:m4399_id_tv_positive");
        assertNotNull(example.line("dialog UpgradeDialog 发现新版本 1.2 | 发布时间："));
        // The details intent is logged with null data, so it is sent by action alone.
        assertNotNull(example.line("intent com.m4399.gamecenter.action.GAME_DETAILS null"));
    }
}
