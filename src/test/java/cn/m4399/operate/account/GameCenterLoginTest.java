/*
 * Logs in through the game center's OAUTH activity, with the harness delivering its activity
 * results. An expired refresh token fails with code 25, a result that is not OK fails with 18, and
 * a token that is still valid completes the login for the signed-up user.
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
public class GameCenterLoginTest {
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
    public void theGameCenterSignsInWithARefreshTokenThatHasNotExpired() throws Exception {
        example.server.gameCenterLogin = 1;
        String uid = example.server.signUp("alice", "secret");
        // A lifetime of -1 makes a token that has already expired, and 60 makes one still valid
        // when used below.
        String expired = example.server.grant("alice", -1);
        String token = example.server.grant("alice", 60);
        // The game center is installed before the login starts, so the OAUTH intent is sent
        // instead of a download prompt.
        example.run("init", "app:com.m4399.gamecenter", "exit", "click:m4399_id_tv_positive");
        assertNotNull(example.line("intent com.m4399.gamecenter.action.OAUTH"));
        // -1 is Activity.RESULT_OK, so this reaches the token check, and the expired token fails
        // it.
        example.run("result:-1:refresh_token=" + expired + ":uid=" + uid);
        assertNotNull(example.line("callback exit false 25"));
        // An answer that isn't OK ends the login.
        example.run("exit", "click:m4399_id_tv_positive", "result:1");
        assertNotNull(example.line("callback exit false 18"));

        // The same steps with the valid token now succeed.
        example.run("exit", "click:m4399_id_tv_positive", "result:-1:refresh_token=" + token + ":uid=" + uid);
        assertNotNull(example.line("callback exit true 16 uid=" + uid + " name=alice"));
    }
}
