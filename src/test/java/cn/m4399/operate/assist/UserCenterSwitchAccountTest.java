package cn.m4399.operate.assist;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.m4399.operate.example.Example;

import static org.junit.Assert.assertNotNull;

/** Switch account from the user center's page: the new user signs in and the game's account listener gets them. */
@RunWith(RobolectricTestRunner.class)
public class UserCenterSwitchAccountTest {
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
    public void switchAccountFromThePageSignsInTheNewUser() throws Exception {
        example.server.lintPrompt = false;
        String uid = example.server.signUp("alice", "secret");
        example.run("saved:10001:bob", "init", "wait:1000");
        UserCenterTest.tapBall(example);
        example.run("js:opeNativeApi.switchAccount", "click:m4399_id_tv_positive",
                "url:https://m.gameapi.example/openapi/oauth-callback.html?username=alice&password=secret", "getCurrentUser");
        // A switch reaches the game through the account listener: the old user is out, the new one in.
        assertNotNull(example.line("callback onLogout true uid=" + uid + " name=alice"));
        assertNotNull(example.line("getCurrentUser uid=" + uid + " name=alice"));
    }
}
