/*
 * Keeps payment order rows in one SQLite table inside the app's private databases directory. The
 * constructor resolves or creates the file, then either creates the table or prunes old rows. It
 * records in available whether that worked, and every later read or write returns empty or does
 * nothing when it did not. Each operation opens its own handle, runs one statement (writes inside
 * a transaction) and closes it. The fair read/write lock is held only while a handle is being
 * opened, so it orders opens, not the statements run afterwards.
 */
package cn.m4399.operate.recharge.history;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import cn.m4399.operate.Logger;
import cn.m4399.operate.OperateSdk2;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Stores order records in a local SQLite database.
 */
class OrderDatabase {
    /**
     * False when the file or table could not be prepared; it is checked before every open, so a
     * failed setup turns all later calls into no-ops.
     */
    private final boolean available;
    private final String tableName;
    private final File dbFile;
    /**
     * Age limit used by prepareTable: existing rows whose createAt compares below
     * System.currentTimeMillis() minus this value are deleted when the object is built.
     */
    private final int expireMs;

    /**
     * Fair mode grants the lock roughly in arrival order, so a thread opening for write is not
     * starved by a stream of readers.
     */
    private final ReadWriteLock rwLock = new ReentrantReadWriteLock(true);
    private final Lock readLock = rwLock.readLock();
    private final Lock writeLock = rwLock.writeLock();

    private final String selectSql;
    private final String insertSql;
    private final String orderSuffix;

    OrderDatabase(String dbName, String tableName, int firstQueryIntervalS) {
        this.tableName = tableName;
        this.expireMs = firstQueryIntervalS;

        // Nineteen placeholders, one per column of createTableSql in declaration order;
        // OrderDbModel.toArray must yield its values in that same order. OR IGNORE turns a second
        // insert with an existing payId, the primary key, into a silent no-op that keeps the old
        // row.
        this.insertSql = "INSERT OR IGNORE INTO " + tableName + " VALUES " + "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        this.selectSql = "SELECT * FROM " + tableName;
        // Appended after every where clause, so all queries list the newest createAt first.
        this.orderSuffix = "ORDER BY createAt DESC";

        // Prepare db file.
        dbFile = resolveDbFile(dbName);
        // Stays false if the file cannot be resolved or prepareTable throws; the SQLException is
        // only logged, never rethrown.
        boolean available = false;
        if (dbFile != null) {
            try {
                available = prepareTable();
            } catch (SQLException e) {
                Logger.error("Init database error: " + e.getMessage());
            }
        }
        this.available = available;
    }

    private SQLiteDatabase openForWrite() {
        SQLiteDatabase db = null;
        // The write lock shuts out readers only while the handle is being opened; it is released
        // before the caller uses that handle.
        writeLock.lock();
        try {
            db = SQLiteDatabase.openOrCreateDatabase(dbFile, null /*factory*/);
        } catch (SQLException e) {
            e.printStackTrace();
            Logger.error("Open database error: %s", e.getMessage());
        } finally {
            writeLock.unlock();
        }
        return db;
    }

    private boolean prepareTable() throws SQLException {
        final SQLiteDatabase db = openForWrite();
        // A missing, closed or read-only handle marks the database unavailable without throwing.
        if (db == null || !db.isOpen() || db.isReadOnly()) {
            return false;
        }

        // Create the table if it does not exist.
        Cursor cursor = db.rawQuery("SELECT DISTINCT tbl_name from sqlite_master WHERE tbl_name = '" + tableName + "'", null);
        final String createTable = createTableSql();
        if (cursor != null) {
            if (0 < cursor.getCount()) {
                // Remove expired items.
                String maxTime = String.valueOf(System.currentTimeMillis() - expireMs);
                int cleared = db.delete(tableName, "createAt<?", new String[]{maxTime});
                Logger.verbose("Remove %s expired items", cleared);
            } else {
                db.execSQL(createTable);
            }
            cursor.close();
        } else {
            db.execSQL(createTable);
        }
        db.close();
        return true;
    }

    private File resolveDbFile(String dbName) {
        // getDir with mode 0 returns an app-private directory and creates it if needed; the mkdirs
        // branch covers it still being absent, and a failure there yields null.
        final File dbDir = OperateSdk2.getAppContext().getDir("databases", 0);
        if (!dbDir.exists()) {
            if (!dbDir.mkdirs()) {
                return null;
            }
        }

        final File dbPath = new File(dbDir.getAbsoluteFile() + File.separator + dbName);
        // An empty file is created up front so openOrCreateDatabase has a path to open; any
        // failure returns null, which leaves available false.
        if (!dbPath.exists()) {
            try {
                if (!dbPath.createNewFile()) {
                    return null;
                }
            } catch (IOException e) {
                Logger.error(e.getMessage());
                return null;
            }
        }
        return dbPath;
    }

    private String createTableSql() {
        return "CREATE TABLE " + tableName + " (" +
                "userId VARCHAR(32), " +
                "userName VARCHAR(64), " +
                "serverId VARCHAR(8), " +
                "gameName VARCHAR, " +
                "gameUnion VARCHAR(16), " +
                "money INTEGER, " +
                "commodity VARCHAR, " +
                "mark VARCHAR(32), " +
                "passThrough VARCHAR, " +
                "supportExcess INTEGER, " +
                "channelId VARCHAR(8), " +
                "payable INTEGER, " +
                "payId VARCHAR(32) PRIMARY KEY, " +
                "couponId VARCHAR, " +
                "couponName VARCHAR, " +
                "couponAmount INTEGER, " +
                "createAt VARCHAR(64), " +
                "status INTEGER, " +
                "deliverState INTEGER" +
                ")";
    }

    /**
     * Returns a zero-length array, never null, when the database is unavailable or cannot be
     * opened. The where text is pasted into the SQL as is, while args are bound to its ?
     * placeholders.
     */
    private OrderDbModel[] queryModels(final String where, String... args) {
        OrderDbModel[] orders = new OrderDbModel[0];

        final SQLiteDatabase db = available ? openForRead() : null;
        if (!available || db == null || !db.isOpen()) {
            return orders;
        }

        Cursor cursor = db.rawQuery(selectSql + " " + where + " " + orderSuffix, args);
        Logger.verbose("Query Model: %s", selectSql + " " + where + " " + orderSuffix);
        if (cursor != null) {
            // Sized from the cursor count, so each row read below fills exactly one slot in result
            // order.
            orders = new OrderDbModel[cursor.getCount()];
            int idx = 0;
            while (cursor.moveToNext()) {
                orders[idx] = OrderDbModel.fromCursor(cursor);
                idx++;
            }
            cursor.close();
        }
        db.close();

        return orders;
    }

    /**
     * The read lock lets several threads open handles at once but waits while a writer is opening
     * one.
     */
    private SQLiteDatabase openForRead() {
        SQLiteDatabase db = null;
        readLock.lock();
        try {
            db = SQLiteDatabase.openOrCreateDatabase(dbFile, null /*factory*/);
        } catch (SQLException e) {
            e.printStackTrace();
            Logger.error("Open database error: %s", e.getMessage());
        } finally {
            readLock.unlock();
        }
        return db;
    }

    void insert(OrderDbModel order) {
        final SQLiteDatabase db = available ? openForWrite() : null;
        if (!available || db == null || !db.isOpen()) {
            return;
        }

        // If execSQL throws, setTransactionSuccessful is skipped and endTransaction rolls the
        // insert back; the exception is printed, not passed on.
        db.beginTransaction();
        try {
            db.execSQL(insertSql, order.toArray());
            Logger.debug("Add a new OrderDbModel %s in %s: ", order, tableName);
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
        db.close();
    }

    void deleteByPayId(String payId) {
        final SQLiteDatabase db = available ? openForWrite() : null;
        if (!available || db == null || !db.isOpen()) {
            return;
        }

        db.beginTransaction();
        try {
            Logger.error("Delete an OrderDbModel: " + payId);
            db.delete(tableName, "payId=?", new String[]{payId});
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
        db.close();
    }

    /**
     * Only status and deliverState change; a payId with no matching row updates nothing.
     */
    void updateStatus(String orderNo, int status, int deliverState) {
        final SQLiteDatabase db = available ? openForWrite() : null;
        if (!available || db == null || !db.isOpen()) {
            return;
        }

        ContentValues values = new ContentValues();
        values.put("status", status);
        values.put("deliverState", deliverState);

        db.beginTransaction();
        try {
            Logger.verbose("Update OrderDbModel in %s: %s, %s", tableName, orderNo, status);
            db.update(tableName, values, "payId=?", new String[]{orderNo});
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
        db.close();
    }

    OrderDbModel[] queryPending() {
        return queryModels("WHERE (status=2 OR status=3)");
    }

    OrderDbModel[] queryByStatus(int status) {
        // status is an int, so concatenating it into the clause can only add a number.
        return queryModels("WHERE status=" + status);
    }

    /**
     * Shares status 2 with queryPending but adds 0 instead of 3.
     */
    OrderDbModel[] queryUnfinished() {
        return queryModels("WHERE (status=2 OR status=0)");
    }

    OrderDbModel[] queryAll() {
        return queryModels("");
    }

    OrderDbModel[] queryByMark(String mark) {
        // String.valueOf turns a null mark into the text "null", so a null argument matches rows
        // whose mark is that literal string instead of failing the bind.
        return queryModels("WHERE mark=?", String.valueOf(mark));
    }
}
