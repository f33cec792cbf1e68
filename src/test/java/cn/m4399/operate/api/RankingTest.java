/*
 * Submits five scores to one ranking directly through RankingApi, lists the rankings, and reads
 * three pages of records by rank range. ExampleActivity.Games callbacks write tagged lines to the
 * log. settle waits for the async replies between the writes and the reads.
 */
package cn.m4399.operate.api;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


import cn.m4399.operate.example.Example;
import cn.m4399.operate.example.ExampleActivity;

import static org.junit.Assert.assertNotNull;

/** The game submits scores, lists its rankings and pages through one by rank. */
@RunWith(RobolectricTestRunner.class)
public class RankingTest {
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
    public void theGameRanksScores() throws Exception {
        example.server.switches.put("assist", 0); // no floating ball: its snap animation spins the looper at start
        example.savedUser("1001", "alice").run("init");
        // clearByKey runs with the server's public key before any submit, so the pages below hold
        // only this test's five scores.
        RankingApi.clearByKey(example.server.publicKey());
        String[] names = {"ann", "bob", "cat", "dan", "eve"};
        for (int i = 0; i < names.length; i++) {
            // The scores go 0, 10, 20, 30 and 40 as i runs from 0 to 4, so the last name ranks
            // first with 40 and the first name ranks last with 0.
            RankingApi.submitScore("power", 1, "r" + i, "", names[i], 10 * i, new ExampleActivity.Games("submit"));
        }
        example.settle(500);
        RankingApi.listRankings(new ExampleActivity.Games("rankings"));
        // The pages ask for ranks 1–2, 3–4 and 5–6. The last asks for two, but only rank 5 exists,
        // giving a one-entry list.
        RankingApi.listRecords("power", 1, 1, 2, new ExampleActivity.Games("page1"));
        RankingApi.listRecords("power", 1, 3, 4, new ExampleActivity.Games("page2"));
        RankingApi.listRecords("power", 1, 5, 6, new ExampleActivity.Games("page3"));
        example.settle(500);
        assertNotNull(example.line("callback submit 0"));
        assertNotNull(example.line("callback rankings 0 [power]"));
        assertNotNull(example.line("callback page1 0 [1 eve 40.0, 2 dan 30.0]"));
        assertNotNull(example.line("callback page2 0 [3 cat 20.0, 4 bob 10.0]"));
        assertNotNull(example.line("callback page3 0 [5 ann 0.0]"));
    }
}
