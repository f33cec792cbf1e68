/*
 * Submits an under-age ID number through the real-name form and checks that a confirm dialog
 * stands between the commit and the server. Cancelling leaves the user unverified, and a second
 * commit asks again. Confirming marks the user checked and adds them to the server's minors.
 */
package cn.m4399.operate.anti;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.m4399.operate.example.Example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UnderAgeTest {
    private Example example;

    @Before
    public void setUp() throws Exception {
        example = new Example();
    }

    @After
    public void tearDown() {
        example.close();
    }

    /** An under-age ID number asks for a confirmation first, again after a cancel; confirmed, the user is verified as a minor. */
    @Test
    public void aMinorConfirmsTheirIdNumber() throws Exception {
        example.savedUser("1003", "teen");
        example.server.switches.put("assist", 0);
        example.server.unverified("1003");
        example.run("init", "click:m4399_id_tv_positive", "type:m4399_ope_id_edt_name:李四",
                "type:m4399_ope_id_edt_identify:110105201506010032", "click:m4399_ope_id_tv_commit");
        assertNotNull(example.line("dialog ConfirmDialog"));
        assertFalse(example.server.user("1003").getBoolean("id_checked"));
        // Cancelled, the next commit asks again.
        example.run("click:m4399_id_tv_positive", "click:m4399_ope_id_tv_commit");
        // Counting every ConfirmDialog line, rather than finding one, proves the second commit
        // raised the dialog again.
        assertEquals(2, example.lines().stream().filter(l -> l.startsWith("dialog ConfirmDialog")).count());
        // The user is still unchecked, so the cancel sent nothing to the server.
        assertFalse(example.server.user("1003").getBoolean("id_checked"));
        // On this dialog the negative button is the one that confirms the ID number.
        example.run("click:m4399_id_tv_negative");
        assertTrue(example.server.user("1003").getBoolean("id_checked"));
        // The server's minors map gains the uid once the confirmed check goes through.
        assertTrue(example.server.minors.containsKey("1003"));
    }
}
