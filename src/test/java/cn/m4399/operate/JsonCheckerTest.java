/*
 * Checks one JsonChecker rule set against five responses: code must equal 200, and result.token
 * must be present and non-empty.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonCheckerTest {
    @Test
    public void responseCodeRuleAcceptsNumberOrTextAndRejectsOthers() throws Exception {
        // requireNonEmpty takes a path, here result then token, into nested objects.
        JsonChecker checker = new JsonChecker().requireEqual(200, "code").requireNonEmpty("result", "token");
        assertTrue(checker.check(new JSONObject("{\"code\":200,\"result\":{\"token\":\"t\"}}")));
        // Text "200" passes just as the number 200 does.
        assertTrue(checker.check(new JSONObject("{\"code\":\"200\",\"result\":{\"token\":\"t\"}}")));
        assertFalse(checker.check(new JSONObject("{\"code\":201,\"result\":{\"token\":\"t\"}}")));
        // An empty token fails the non-empty rule even though the code matches.
        assertFalse(checker.check(new JSONObject("{\"code\":200,\"result\":{\"token\":\"\"}}")));
        // A missing result object fails too.
        assertFalse(checker.check(new JSONObject("{\"code\":200}")));
    }
}
