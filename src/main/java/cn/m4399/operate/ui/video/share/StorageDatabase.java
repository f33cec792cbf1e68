/*
 * Keeps records of shared videos in one SQLite table inside the app's private databases folder.
 * The constructor prepares the file, then creates the table if sqlite_master lacks it. If that
 * step fails, the instance is marked unavailable, so writes do nothing and queries return empty
 * arrays. Each operation opens its own handle through openForRead or openForWrite, which serialize
 * only the opening under a fair read/write lock, and closes that handle itself when done. Rows map
 * to StorageModel values, and reads come back newest first by createdAt.
 */
package cn.m4399.operate.ui.video.share;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import cn.m4399.operate.Logger;
import cn.m4399.operate.OperateSdk2;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

class StorageDatabase {
    private final ReadWriteLock lock = new ReentrantReadWriteLock(true);
    private final Lock readLock = lock.readLock();
    private final Lock writeLock = lock.writeLock();
    private final File dbFile;
    private final String tableName;
    private final String insertSql;
    private final String selectSql;
    private final String orderClause;
    /**
     * False when table setup threw or the database could not be opened writable; every operation
     * checks it first.
     */
    private final boolean available;

    StorageDatabase(String dbName, String tableName) {
        this.dbFile = prepareDbFile(dbName);
        // A missing file is thrown out of the constructor, unlike table setup errors, which only
        // clear available.
        if (this.dbFile == null) {
            throw new SQLException("Create database failed!");
        }
        this.tableName = tableName;
        // There is no column list, so the ten placeholders are bound by position and must follow
        // the column order of createTableSql and StorageModel.toValues; OR IGNORE skips a row
        // whose key already exists instead of failing.
        this.insertSql = "INSERT OR IGNORE INTO " + tableName +
                " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        this.selectSql = "SELECT * FROM " + tableName;
        this.orderClause = "ORDER BY createdAt DESC";
        boolean active;
        try {
            active = initTable();
        } catch (SQLException e) {
            e.printStackTrace();
            Logger.error("Init database error: " + e.getMessage());
            active = false;
        }
        this.available = active;
    }

    /**
     * Returns null when opening fails; the read lock is held only for the open call and is
     * released before the handle is used.
     */
    private SQLiteDatabase openForRead() {
        SQLiteDatabase db = null;
        readLock.lock();
        try {
            db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
        } catch (SQLException e) {
            e.printStackTrace();
            Logger.error("Open database error: %s", e.getMessage());
        } finally {
            readLock.unlock();
        }
        return db;
    }

    private String createTableSql() {
        return "CREATE TABLE " + tableName + " (" +
                StorageModel.COLUMN_KEY + " VARCHAR(32) PRIMARY KEY, " +
                StorageModel.COLUMN_TYPE + " INTEGER, " +
                StorageModel.COLUMN_UID + " VARCHAR(32), " +
                StorageModel.COLUMN_MP4 + " VARCHAR(128), " +
                StorageModel.COLUMN_DURATION + " INTEGER, " +
                StorageModel.COLUMN_THUMBNAIL + " VARCHAR(128), " +
                StorageModel.COLUMN_CREATED_AT + " INTEGER, " +
                StorageModel.COLUMN_UPDATED_AT + " INTEGER, " +
                StorageModel.COLUMN_PUBLISHED + " INTEGER, " +
                StorageModel.COLUMN_ORIGIN + " VARCHAR(32)" +
                ")";
    }

    private SQLiteDatabase openForWrite() {
        SQLiteDatabase db = null;
        writeLock.lock();
        try {
            db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
        } catch (SQLException e) {
            e.printStackTrace();
            Logger.error("Open database error: %s", e.getMessage());
        } finally {
            writeLock.unlock();
        }
        return db;
    }

    /**
     * getDir creates the folder if needed, and the empty file made here is later opened as a
     * database by openOrCreateDatabase; null means the folder or file could not be created.
     */
    private File prepareDbFile(String dbName) {
        // Prepare the database storage folder.
        File dbFolder = OperateSdk2.getAppContext()
                .getDir("databases", Context.MODE_PRIVATE);
        if (!dbFolder.exists() && !dbFolder.mkdirs()) {
            return null;
        }
        File dbFile = new File(dbFolder.getAbsoluteFile() + File.separator + dbName);
        if (!dbFile.exists()) {
            try {
                if (!dbFile.createNewFile()) {
                    return null;
                }
            } catch (IOException e) {
                Logger.error(e.getMessage());
                return null;
            }
        }
        return dbFile;
    }

    private boolean initTable() throws SQLException {
        boolean active = false;
        SQLiteDatabase db = openForWrite();
        // A read-only or closed handle leaves active false, so the store is marked unavailable
        // even though no exception was thrown.
        if (db != null && db.isOpen() && !db.isReadOnly()) {
            active = true;
            Cursor cursor = null;
            try {
                // Looks up the table by name in sqlite_master; no row, or no cursor at all, means
                // the table has to be created, while an existing table is left as is.
                cursor = db.rawQuery(
                        "SELECT DISTINCT tbl_name from sqlite_master WHERE tbl_name = '" +
                                tableName +
                                "'", null);
                String createSql = createTableSql();
                if (cursor != null) {
                    if (cursor.getCount() <= 0) {
                        db.execSQL(createSql);
                    }
                } else {
                    db.execSQL(createSql);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                db.close();
            }
        }
        return active;
    }

    private StorageModel[] query(String clause) {
        StorageModel[] models = new StorageModel[0];
        // The clause goes between the select and the ordering, so for table t queryByType(2) runs
        // SELECT * FROM t WHERE type=2 ORDER BY createdAt DESC; unavailable or unopenable storage
        // yields the empty array.
        SQLiteDatabase db = available ? openForRead() : null;
        if (available && null != db && db.isOpen()) {
            Cursor cursor = db.rawQuery(selectSql + " " + clause + " " + orderClause, null);
            Logger.verbose("Query Model: %s", selectSql + " " + clause + " " + orderClause);
            if (null != cursor) {
                // The array is sized from the row count before the loop, so each cursor row fills
                // one slot in order.
                models = new StorageModel[cursor.getCount()];
                for (int i = 0; cursor.moveToNext(); ++i) {
                    models[i] = StorageModel.fromCursor(cursor);
                }
                cursor.close();
            }
            db.close();
        }
        return models;
    }

    void insert(StorageModel model) {
        SQLiteDatabase db = available ? openForWrite() : null;
        if (available && null != db && db.isOpen()) {
            // A failing statement is logged, and ending the transaction without marking it
            // successful rolls it back.
            db.beginTransaction();
            try {
                db.execSQL(insertSql, model.toValues());
                Logger.debug("Add a new VideoModel %s in TABLE %s", model, tableName);
                db.setTransactionSuccessful();
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
            db.close();
        }
    }

    void deleteByKey(String key) {
        SQLiteDatabase db = available ? openForWrite() : null;
        if (available && null != db && db.isOpen()) {
            db.beginTransaction();
            try {
                Logger.error("Delete an VideoModel: " + key);
                // Removes the row with this key; an unknown key deletes nothing and is not an
                // error.
                db.delete(tableName, StorageModel.COLUMN_KEY + "=?", new String[]{key});
                db.setTransactionSuccessful();
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
            db.close();
        }
    }

    StorageModel[] queryAll() {
        return query("");
    }

    StorageModel[] queryByType(int type) {
        return query("WHERE " + StorageModel.COLUMN_TYPE + "=" + type);
    }

    void resetByMp4(final String mp4) {
        SQLiteDatabase db = available ? openForWrite() : null;
        ContentValues values;
        if (available && null != db && db.isOpen()) {
            // Matching rows go back to STATE_DEFAULT and get a fresh createdAt, which moves them
            // to the front of the newest-first ordering; updatedAt is left unchanged.
            values = new ContentValues();
            values.put(StorageModel.COLUMN_TYPE, StorageModel.STATE_DEFAULT);
            values.put(StorageModel.COLUMN_CREATED_AT, System.currentTimeMillis());

            db.beginTransaction();
            try {
                // Every row with this mp4 path is updated, not just the first one.
                db.update(tableName, values,
                        StorageModel.COLUMN_MP4 + "=?",
                        new String[]{mp4});
                db.setTransactionSuccessful();
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
            db.close();
        }
    }

    StorageModel queryByMp4(String mp4) {
        // The path is escaped and quoted so that quotes in it cannot break the statement.
        StorageModel[] models = query("WHERE " + StorageModel.COLUMN_MP4 + "="
                + DatabaseUtils.sqlEscapeString(String.valueOf(mp4)));
        // With several rows for the same path, the first is the one with the latest createdAt, and
        // no match gives null; a null path becomes the text null through String.valueOf before
        // escaping.
        if (models.length > 0) {
            return models[0];
        }
        return null;
    }
}
