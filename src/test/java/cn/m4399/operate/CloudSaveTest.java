/*
 * Walks the cloud-save flow: after init for a saved user, switchUser turns saves on, two slots are
 * written, the list is read and slot 2 is fetched, with each callback printing a line the test
 * then looks for. ErrorInfo serves as the save record, with code as slot, message as title and
 * detail as data. fetched, print and Saves are shared with CloudSaveSignatureTest.
 */
package cn.m4399.operate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import cn.m4399.operate.example.Example;

import static org.junit.Assert.assertNotNull;

/** The game turns cloud saves on for the user, saves two slots, lists them and reads one back. */
@RunWith(RobolectricTestRunner.class)
public class CloudSaveTest {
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
    public void theGameSavesToTheCloud() throws Exception {
        example.server.switches.put("assist", 0); // no floating ball: its snap animation spins the looper at start
        example.savedUser("1001", "alice").run("init");
        UserArchive.switchUser(example.server.publicKey(), new Saves("switch"));
        // Settling between steps lets switchUser finish before the saves, and both saves finish
        // before the list and fetch.
        example.settle(500);
        UserArchive.getInstance().updateArchive(new ErrorInfo(1, "第一章", 0, "{\"level\":3}"), new Saves("save"));
        UserArchive.getInstance().updateArchive(new ErrorInfo(2, "第二章", 0, "{\"level\":9}"), new Saves("save"));
        example.settle(500);
        // Only onSuccess prints; onListLoaded is left empty.
        UserArchive.getInstance().listArchives(new UserArchive.ListCallback() {
            @Override
            public void onSuccess(List<ErrorInfo> result) {
                print("list", result);
            }

            @Override
            public void onListLoaded(List<ErrorInfo> archives) {
            }

            @Override
            public void onFailure(int code, String message) {
                Example.print("callback list " + code + " " + message);
            }
        });
        UserArchive.getInstance().fetchArchive(2, fetched("fetch"));
        example.settle(500);
        assertNotNull(example.line("callback switch ok"));
        assertNotNull(example.line("callback save ok"));
        // Listing gives slots and titles but no data, so detail prints as null; fetching slot 2
        // returns its data.
        assertNotNull(example.line("callback list [1 第一章 null, 2 第二章 null]"));
        assertNotNull(example.line("callback fetch [2 第二章 {\"level\":9}]"));
    }

    /**
     * Wraps the single fetched record in a list so it prints in the same form as a listing.
     */
    static UserArchive.ItemCallback fetched(final String name) {
        return new UserArchive.ItemCallback() {
            @Override
            public void onSuccess(ErrorInfo result) {
                print(name, java.util.Collections.singletonList(result));
            }

            @Override
            public void onItemLoaded(ErrorInfo data) {
            }

            @Override
            public void onFailure(int code, String message) {
                Example.print("callback " + name + " " + code + " " + message);
            }
        };
    }

    static void print(String name, List<ErrorInfo> saves) {
        StringBuilder text = new StringBuilder();
        for (ErrorInfo save : saves) {
            // Each record prints as slot, title and data separated by spaces, with records
            // separated by commas.
            text.append(text.length() == 0 ? "" : ", ").append(save.code).append(' ').append(save.message).append(' ').append(save.detail);
        }
        Example.print("callback " + name + " [" + text + "]");
    }

    /** The game's callbacks for turning cloud saves on and for saving: they print what they get. */
    static class Saves implements UserArchive.ChangeCallback, UserArchive.NoDataCallback {
        private final String name;

        Saves(String name) {
            this.name = name;
        }

        /**
         * The old and new archives are ignored; only success or failure is printed.
         */
        @Override
        public void onChanged(UserArchive old, UserArchive updated) {
        }

        @Override
        public void onSuccess() {
            Example.print("callback " + name + " ok");
        }

        @Override
        public void onFailure(int code, String message) {
            Example.print("callback " + name + " " + code + " " + message);
        }
    }
}
