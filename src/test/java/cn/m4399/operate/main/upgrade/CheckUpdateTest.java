/*
 * Calls checkUpdate twice, once before the server offers an upgrade and once after, and checks the
 * code and message each call reports.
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

/** The game's own check: none at first, then the one the server offers. */
@RunWith(RobolectricTestRunner.class)
public class CheckUpdateTest {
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
    public void theGameChecksForAnUpgrade() throws Exception {
        example.run("init", "checkUpdate");
        assertNotNull(example.line("callback checkUpdate 10501 已是最新版本"));
        // The offer is added only after the first check, so the two calls see different answers:
        // 10501 first, then 200.
        example.server.offerUpgrade(2, RuntimeEnvironment.getApplication().getApplicationInfo().sourceDir);
        example.run("checkUpdate");
        assertNotNull(example.line("callback checkUpdate 200 success"));
    }
}
