/*
 * Registers two more users on the fake server, then runs follow, unfollow, list, search and invite
 * steps for the saved user. It checks each callback line and the server's record of the invite.
 * The app step first registers a game-box package, which the invite goes through.
 */
package cn.m4399.operate.api;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.m4399.operate.example.Example;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The game follows players, unfollows one, lists and searches its friends, and invites one through the game box. */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest {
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
    public void theGameKeepsFriends() throws Exception {
        example.server.signIn("1002", "bob");
        example.server.signIn("1003", "cat");
        example.server.switches.put("assist", 0); // no floating ball: its snap animation spins the looper at start
        // Each write is followed by wait:500, so its callback and server change land before the
        // next step reads the friends.
        example.run("app:com.m4399.gamecenter:7.5.0.0", "saved:1001:alice", "init", "friends:follow:1002,1003", "wait:500",
                "friends:unfollow:1003", "wait:500", "friends:list", "friends:search:ca", "friends:invite:1002", "wait:500");
        assertNotNull(example.line("callback friends follow 0"));
        assertNotNull(example.line("callback friends unfollow 0"));
        // After 1003 is unfollowed, only 1002 remains in the list.
        assertNotNull(example.line("callback friends list 0 [1002 bob]"));
        // The search still finds 1003, even though it was unfollowed.
        assertNotNull(example.line("callback friends search 0 [1003 cat 0]"));
        assertNotNull(example.line("callback friends invite 0"));
        // The server records the invite as sent from the saved user 1001 to 1002.
        assertTrue(example.server.reports.contains("invite 1001 1002"));
    }
}
