/*
 * Checks the one-key login when two accounts share the carrier's phone number. After the carrier
 * page is confirmed, QuickAuthDialog shows the number, says it is linked to two accounts and shows
 * mintowl, and its login button signs that account in.
 */
package cn.m4399.operate.account;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.m4399.operate.example.Example;

import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class OneKeyAccountPickTest {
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
    public void theAccountPickedFromThePhonesAccountsSignsIn() throws Exception {
        example.server.oneKeyLogin = true;
        example.server.carrierPhone = "13988887777";
        String uid = example.server.signUp("mintowl", "Cm1!", "13988887777");
        // The second account on the same number is what makes the dialog ask for a choice. The uid
        // is kept only for the first account, the one expected to sign in.
        example.server.signUp("rustbadger", "Cm2!", "13988887777");
        example.run("sim:46000", "init", "exit", "click:m4399_id_tv_positive", "click:button1");
        assertNotNull(example.line("dialog QuickAuthDialog 13988887777 | 该号码关联了2个账号，请选择一个登录 | mintowl"));

        example.run("click:m4399_ope_id_tv_login");
        assertNotNull(example.line("callback exit true 16 uid=" + uid + " name=mintowl"));
    }
}
