/*
 * Drives LoginResponse directly with hand-built JSON answers, without the Example harness. Each
 * case first passes the whole envelope (code, message, result) to isSuccess with HTTP status 200,
 * then hands only the result object to parse. The asserts then read the sign-in state, the verify
 * model and the page URLs that parse filled in.
 */
package cn.m4399.operate.account;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The oauth answer's codes: which sign in, which send to the login pages, which ask for a captcha. */
@RunWith(RobolectricTestRunner.class)
public class LoginResponseTest {
    /**
     * Fails at once, naming the code, if isSuccess rejects it, so every case below works on an
     * accepted answer.
     */
    private static LoginResponse parse(int code, JSONObject result) throws Exception {
        LoginResponse response = new LoginResponse();
        boolean success = response.isSuccess(200, new JSONObject().put("code", code).put("message", "m").put("result", result));
        assertTrue("code " + code, success);
        response.parse(result);
        return response;
    }

    @Test
    public void codes100And200SignTheUserIn() throws Exception {
        for (int code : new int[]{100, 200}) {
            LoginResponse response = parse(code, new JSONObject().put("uid", "7").put("state", "s7").put("username", "alice"));
            assertTrue(response.isLoggedIn());
            assertFalse(response.needsVerify());
            assertTrue(response.user.isValid());
            assertEquals("alice", response.user.nick);
        }
    }

    @Test
    public void codes607And608SendToTheLoginPages() throws Exception {
        for (int code : new int[]{607, 608}) {
            // Only the main URL and the phone backup URL are sent here.
            LoginResponse response = parse(code, new JSONObject().put("login_url", "a").put("login_url_backup_phone", "d"));
            assertFalse(response.isLoggedIn());
            assertFalse(response.needsVerify());
            assertFalse(response.user.isValid());
            assertEquals("a", response.webMainUrl);
            // The web backup URL is absent from the answer and reads as an empty string, not null.
            assertEquals("", response.webBackupUrl);
            assertEquals("d", response.smsBackupUrl);
        }
    }

    @Test
    public void codes101To104AskForACaptchaOfTheTypeGiven() throws Exception {
        // Code 101 with type 0 and a click URL gives type=3, code 103 with type 0 and a jigsaw URL
        // gives type=2, and code 104 with type 1 gives type=1 in the verify model's text.
        LoginResponse click = parse(101, new JSONObject().put("type", 0).put("url", "/captcha/click-get.html")
                .put("user", new JSONObject().put("uid", "7").put("state", "s7")));
        assertTrue(click.needsVerify());
        assertFalse(click.isLoggedIn());
        // The user nested under result.user is parsed, so a captcha answer can still carry a valid
        // user, while the code 104 answer has none and its user stays invalid.
        assertTrue(click.user.isValid());
        assertTrue(click.verifyModel.toString(), click.verifyModel.toString().contains("type=3"));
        assertTrue(parse(103, new JSONObject().put("type", 0).put("url", "/captcha/jigsaw-get.html")).verifyModel.toString().contains("type=2"));
        LoginResponse sms = parse(104, new JSONObject().put("type", 1));
        assertTrue(sms.verifyModel.toString().contains("type=1"));
        assertFalse(sms.user.isValid());
    }

    @Test
    public void otherCodesFail() throws Exception {
        // Codes 99 and 606 and an envelope with no code at all are rejected even with status 200.
        assertFalse(new LoginResponse().isSuccess(200, new JSONObject().put("code", 99)));
        assertFalse(new LoginResponse().isSuccess(200, new JSONObject().put("code", 606)));
        assertFalse(new LoginResponse().isSuccess(200, new JSONObject()));
    }
}
