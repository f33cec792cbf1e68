/*
 * Feeds ConfigModel a conf result and a func-switch answer without any server. It checks that
 * module details come from the conf answer and on/off switches from the func-switch answer. A
 * module whose switch is missing or absent reads as off.
 */
package cn.m4399.operate.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.OperateSdk4;

/** The conf answer and the func-switch answer make the modules of the init config. */
@RunWith(RobolectricTestRunner.class)
public class ConfigModelTest {
    @Test
    public void modulesTakeDetailsFromConfAndTheSwitchFromFuncSwitch() throws Exception {
        // The game key set here, 100000, is the value appId holds later; the conf JSON carries no
        // app id.
        OperateSdk4.getInstance().setAccountCallback(
                new OperateConfig.OperateConfigBuilder(RuntimeEnvironment.getApplication()).withGameKey("100000").build());
        ConfigModel config = new ConfigModel();
        JSONObject conf = new JSONObject("{\"code\":200,\"result\":{"
                + "\"basic\":{\"name\":\"示例游戏\",\"client_id\":\"c1\"},"
                + "\"statistics\":{\"collect_url\":\"http://s/collect\",\"heartbeat_time\":50},"
                + "\"maintain\":{\"state\":1,\"title\":\"停服维护\"}}}");
        // parse gets the result object, not the envelope with the code.
        config.parse(conf.getJSONObject("result"));
        // Switch 1 turns a module on and 0 turns it off. assist has no switch key and fufei is
        // absent, and both end up off.
        config.parseModules(new JSONObject("{\"statistics\":{\"switch\":1},\"maintain\":{\"switch\":1},"
                + "\"pay\":{\"switch\":0},\"assist\":{}}"));
        assertEquals("示例游戏", config.basic.gameName);
        assertEquals("100000", config.appId);
        assertTrue(config.statistics.switched);
        assertEquals("http://s/collect", config.statistics.collectUrl);
        // heartbeat_time 50 comes through unchanged as the heartbeat time.
        assertEquals(50, config.statistics.heartbeatTime);
        assertTrue(config.maintain.switched);
        assertFalse(config.pay.switched);
        assertFalse(config.assist.switched);
        assertFalse(config.fufei.switched);
    }
}
