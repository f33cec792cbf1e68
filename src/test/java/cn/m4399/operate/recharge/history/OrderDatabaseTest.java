/*
 * Tests OrderDatabase directly, without the pay screens. Each test opens a named file and inserts
 * rows built by order(). Most tests then open the same file a second time to read what was kept.
 * They cover pruning by age on open, a repeated pay id keeping the first row, and which statuses
 * count as pending and in what order.
 */
package cn.m4399.operate.recharge.history;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.m4399.operate.OperateSdk2;

/** Rules of the order history database: kept in a file across openings, expired rows pruned on open. */
@RunWith(RobolectricTestRunner.class)
public class OrderDatabaseTest {
    /**
     * One hour in milliseconds, passed as the expiry to each OrderDatabase.
     */
    private static final int HOUR_MS = 60 * 60 * 1000;

    @Before
    public void setUp() {
        // Builds SDK options on the Robolectric application before each test, ahead of opening any
        // database.
        new OperateSdk2.Options(RuntimeEnvironment.getApplication());
    }

    /**
     * Builds a row whose mark is the pay id with a leading m and whose createAt is the creation
     * time in milliseconds, as a string.
     */
    private static OrderDbModel order(String payId, long createdAt, int status) {
        OrderDbModel model = new OrderDbModel();
        model.payId = payId;
        model.mark = "m" + payId;
        model.createAt = String.valueOf(createdAt);
        model.status = status;
        return model;
    }

    @Test
    public void anOrderOlderThanTheExpiryIsPrunedOnOpen() {
        long now = System.currentTimeMillis();
        OrderDatabase first = new OrderDatabase("expiry.db", "orders", HOUR_MS);
        // With a one-hour expiry, a row two hours old is past it, and one half an hour old is not.
        first.insert(order("old", now - 2 * HOUR_MS, 2));
        first.insert(order("new", now - HOUR_MS / 2, 2));
        // The first instance still returns both rows; the pruning is seen on the next opening of
        // the file.
        assertEquals(2, first.queryAll().length);

        OrderDbModel[] kept = new OrderDatabase("expiry.db", "orders", HOUR_MS).queryAll();
        assertEquals(1, kept.length);
        assertEquals("new", kept[0].payId);
    }

    @Test
    public void aSecondInsertOfThePayIdKeepsTheStoredRow() {
        OrderDatabase db = new OrderDatabase("insert.db", "orders", HOUR_MS);
        db.insert(order("p1", System.currentTimeMillis(), 2));
        // The second insert, with status 0, does not replace the stored row; the final status, 3,
        // comes from updateStatus.
        db.insert(order("p1", System.currentTimeMillis(), 0));
        db.updateStatus("p1", 3, 0);
        OrderDbModel[] rows = new OrderDatabase("insert.db", "orders", HOUR_MS).queryAll();
        assertEquals(1, rows.length);
        assertEquals(3, rows[0].status);
    }

    @Test
    public void pendingMeansProcessingOrFailedNewestFirst() {
        long now = System.currentTimeMillis();
        // Statuses 2 and 3 count as pending and 0 does not; rows come newest createAt first, so c
        // (1 s old) precedes a (3 s old).
        OrderDatabase db = new OrderDatabase("pending.db", "orders", HOUR_MS);
        db.insert(order("a", now - 3000, 2));
        db.insert(order("b", now - 2000, 0));
        db.insert(order("c", now - 1000, 3));
        OrderDbModel[] pending = db.queryPending();
        assertEquals(2, pending.length);
        assertEquals("c", pending[0].payId);
        assertEquals("a", pending[1].payId);
        // queryByMark still finds the non-pending row b through its mark mb.
        assertEquals("b", db.queryByMark("mb")[0].payId);
    }
}
