/*
 * Feeds status-poll JSON to the parser chosen for each channel id and checks the result code. For
 * web and alipay channels the parse depends on both upstat and order_stat. For coin and card
 * channels it depends on order_stat alone. Each test builds the SDK options first.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The status poll's codes, per channel: 0 paid, 2 processing, 3 failed, 1 timed out. */
@RunWith(RobolectricTestRunner.class)
public class PayStatusParserTest {
    @Before
    public void setUp() {
        // Built before each test, ahead of any parser use.
        new OperateSdk2.Options(RuntimeEnvironment.getApplication());
    }

    /**
     * Picks the channel's parser, parses the JSON, and returns only the result code.
     */
    private static int code(String channel, String json) throws Exception {
        return PayStatusParser.parserFor(channel).parseResult(new JSONObject(json)).getCode();
    }

    @Test
    public void webAndAlipayWaitUntilTheOrderIsUp() throws Exception {
        // For 126, 77 and 136: upstat 0 stays processing (2), upstat 1 with order 0 fails (3), and
        // both at 1 means paid (0). A stat of error stays processing.
        assertEquals(2, code("126", "{\"stat\":\"success\",\"upstat\":0,\"order_stat\":\"0\"}"));
        assertEquals(3, code("77", "{\"stat\":\"success\",\"upstat\":1,\"order_stat\":\"0\"}"));
        assertEquals(0, code("136", "{\"stat\":\"success\",\"upstat\":1,\"order_stat\":\"1\"}"));
        assertEquals(2, code("126", "{\"stat\":\"error\"}"));
    }

    @Test
    public void coinAndCardOrdersAreDecidedByTheOrderState() throws Exception {
        // upstat is 0 in both of the first two cases, yet order_stat alone settles them: 0 fails
        // and 1 pays. An empty object fails, and a waiting stat is processing.
        assertEquals(3, code("0", "{\"stat\":\"success\",\"upstat\":0,\"order_stat\":\"0\"}"));
        assertEquals(0, code("160", "{\"stat\":\"success\",\"upstat\":0,\"order_stat\":\"1\"}"));
        assertEquals(3, code("0", "{}"));
        assertEquals(2, code("0", "{\"stat\":\"waiting\"}"));
    }

    @Test
    public void wechatTimesOutButAnUnknownChannelKeepsProcessing() {
        // The default result, with no response parsed: 54 times out with code 1, and the unknown
        // 999 stays processing with code 2.
        assertEquals(1, PayStatusParser.parserFor("54").defaultResult().getCode());
        assertEquals(2, PayStatusParser.parserFor("999").defaultResult().getCode());
    }
}
