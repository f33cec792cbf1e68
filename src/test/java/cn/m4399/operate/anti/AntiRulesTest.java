/*
 * Checks the rules under the anti-addiction flow without the Example harness: the private
 * ID-number check in RealNameVerifier, reached by reflection, and the AccountStatusChecks
 * predicates on Result values built by hand. Codes 100 and 200 succeed and complete sign-in, 201
 * and 202 complete it without success, 203 kicks without completing, and 401 and 402 mark the
 * session invalid.
 */
package cn.m4399.operate.anti;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;

import cn.m4399.operate.PopupConfig2;
import cn.m4399.operate.account.AccountStatusChecks;
import cn.m4399.operate.result.Result;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules the anti-addiction jobs rest on: the ID number check, what each heartbeat code means for sign-in, and how an answer is read. */
@RunWith(RobolectricTestRunner.class)
public class AntiRulesTest {
    /**
     * isValidIdCard is private and static, so it is looked up by name, made accessible and invoked
     * with a null target; renaming it breaks this test at run time, not at compile time.
     */
    private static boolean validId(String id) throws Exception {
        Method method = RealNameVerifier.class.getDeclaredMethod("isValidIdCard", String.class);
        method.setAccessible(true);
        return (Boolean) method.invoke(null, id);
    }

    /**
     * The success flag is true only for codes below 300, so 401 and 402 would come out
     * unsuccessful here.
     */
    private static Result<PopupConfig2> answer(int code) {
        return new Result<>(code, code < 300, "", new PopupConfig2());
    }

    @Test
    public void idNumbersNeedTheirCheckCharacter() throws Exception {
        // An 18-character number whose last character is X passes in upper or lower case.
        assertTrue(validId("11010519491231002X"));
        assertTrue(validId("11010519491231002x"));
        assertTrue(validId("110105201506010032"));
        // Changing only the last character to 1 fails, so that character is checked against the
        // seventeen before it.
        assertFalse(validId("110105194912310021"));
        assertFalse(validId("110105194913310021")); // month 13
        // Seventeen characters and the empty string are both rejected.
        assertFalse(validId("11010519491231002"));
        assertFalse(validId(""));
    }

    @Test
    public void adultAndUnderLimitCodesCompleteSignIn() {
        for (int code : new int[]{100, 200}) {
            assertTrue(AccountStatusChecks.isSuccess(answer(code)));
            assertTrue(AccountStatusChecks.isCompleted(answer(code)));
            assertFalse(AccountStatusChecks.isSessionInvalid(answer(code)));
        }
    }

    @Test
    public void popupCodesCompleteSignInWithoutSuccess() {
        for (int code : new int[]{201, 202}) {
            assertFalse(AccountStatusChecks.isSuccess(answer(code)));
            assertTrue(AccountStatusChecks.isCompleted(answer(code)));
            assertFalse(AccountStatusChecks.isKicked(answer(code)));
        }
    }

    @Test
    public void code203KicksWithoutCompleting() {
        assertTrue(AccountStatusChecks.isKicked(answer(203)));
        assertFalse(AccountStatusChecks.isCompleted(answer(203)));
    }

    @Test
    public void codes401And402EndTheSession() {
        for (int code : new int[]{401, 402}) {
            // This Result is built with the flag true, so isSessionInvalid is shown to hold on the
            // code alone, not on a failed flag.
            assertTrue(AccountStatusChecks.isSessionInvalid(new Result<>(code, true, "", new PopupConfig2())));
            assertFalse(AccountStatusChecks.isCompleted(answer(code)));
        }
    }

    @Test
    public void anOfflineEntryOfAnotherTypeKeepsThePopupsTheButtonsOpen() throws Exception {
        PopupConfig2 config = new PopupConfig2();
        // The offline entry has type 2 and the visitor popup type 1, and parsing must still keep
        // the visitor popup in otherPopups.
        config.parse(new JSONObject().put("offline", new JSONObject().put("type", 2))
                .put("other_popups", new JSONObject().put("visitor", new JSONObject().put("type", 1))));
        assertTrue(config.otherPopups.containsKey("visitor"));
    }
}
