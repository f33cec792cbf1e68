package cn.m4399.operate.anti;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.m4399.operate.example.Example;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RealNameTest {
    private Example example;

    @Before
    public void setUp() throws Exception {
        example = new Example();
    }

    @After
    public void tearDown() {
        example.close();
    }

    /** An unverified user is asked for a real name; a bad check character is refused, a valid adult ID number verifies them. */
    @Test
    public void anUnverifiedUserGivesAValidIdNumber() throws Exception {
        example.savedUser("1002", "anon");
        example.server.switches.put("assist", 0);
        example.server.unverified("1002");
        example.run("init", "click:m4399_id_tv_positive", "type:m4399_ope_id_edt_name:张三",
                "type:m4399_ope_id_edt_identify:110105194912310021", "click:m4399_ope_id_tv_commit");
        // A bad check character: the server refuses and the window comes back.
        assertFalse(example.server.user("1002").getBoolean("id_checked"));
        assertNotNull(example.line("dialog AntiAuthDialog 姓名 | 张三 | 身份证号 | 110105194912310021"));
        example.run("type:m4399_ope_id_edt_identify:11010519491231002X", "click:m4399_ope_id_tv_commit");
        assertTrue(example.server.user("1002").getBoolean("id_checked"));
        assertNotNull(example.line("toast success"));
    }
}
