/*
 * Holds one saved video record and converts it to and from rows of the share table. The public
 * constructor stamps a new record with the current time, toValues feeds the positional insert of
 * StorageDatabase, and fromCursor rebuilds a record from a query row by column name.
 */
package cn.m4399.operate.ui.video.share;

import android.database.Cursor;
import android.provider.BaseColumns;

import androidx.annotation.NonNull;

public class StorageModel implements BaseColumns {
    /**
     * Values stored in the type column; STATE_DEFAULT is what resetByMp4 writes back.
     */
    public final static int STATE_DEFAULT = 0;
    public final static int STATE_PENDING = 1;
    public final static int STATE_PUBLISHED = 2;
    /**
     * Column names must match the table built by StorageDatabase, since fromCursor and the update
     * and delete calls address columns by these names.
     */
    final static String COLUMN_KEY = "key";
    final static String COLUMN_TYPE = "type";
    final static String COLUMN_UID = "uid";
    final static String COLUMN_MP4 = "mp4";
    final static String COLUMN_DURATION = "duration";
    final static String COLUMN_THUMBNAIL = "thumbnail";
    final static String COLUMN_CREATED_AT = "createdAt";
    final static String COLUMN_UPDATED_AT = "updatedAt";
    final static String COLUMN_PUBLISHED = "published";
    final static String COLUMN_ORIGIN = "origin";

    String key;
    int type = STATE_DEFAULT;
    String uid;
    String mp4;
    long duration;
    String thumbnail;
    long createdAt;
    long updatedAt;
    int published;
    String origin;

    /**
     * Only fromCursor uses this, and it fills every field from the row.
     */
    private StorageModel() {
    }

    public StorageModel(String mp4, String thumbnail, long duration, int type, String uid) {
        this.uid = uid;
        this.mp4 = mp4;
        this.duration = duration;
        this.thumbnail = thumbnail;
        this.createdAt = this.updatedAt = System.currentTimeMillis();
        this.published = 0;
        this.type = type;
        // Key and origin are both the creation time in milliseconds as text, so a record made at
        // 123456 ms gets key 123456; two records made in the same millisecond share a key, and the
        // later insert is ignored.
        this.origin = this.key = String.valueOf(createdAt);
    }

    static StorageModel fromCursor(Cursor cursor) {
        StorageModel model = new StorageModel();
        // Columns are found by name, so the column order of the row does not matter here, unlike
        // in toValues.
        model.key = cursor.getString(cursor.getColumnIndex(COLUMN_KEY));
        model.type = cursor.getInt(cursor.getColumnIndex(COLUMN_TYPE));
        model.uid = cursor.getString(cursor.getColumnIndex(COLUMN_UID));
        model.mp4 = cursor.getString(cursor.getColumnIndex(COLUMN_MP4));
        model.duration = cursor.getLong(cursor.getColumnIndex(COLUMN_DURATION));
        model.thumbnail = cursor.getString(cursor.getColumnIndex(COLUMN_THUMBNAIL));
        model.createdAt = cursor.getLong(cursor.getColumnIndex(COLUMN_CREATED_AT));
        model.updatedAt = cursor.getLong(cursor.getColumnIndex(COLUMN_UPDATED_AT));
        model.published = cursor.getInt(cursor.getColumnIndex(COLUMN_PUBLISHED));
        model.origin = cursor.getString(cursor.getColumnIndex(COLUMN_ORIGIN));
        return model;
    }

    public long getDuration() {
        return duration;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    @NonNull
    @Override
    public String toString() {
        return "StorageModel{" +
                "key='" + key + '\'' +
                ", type=" + type +
                ", uid='" + uid + '\'' +
                ", mp4='" + mp4 + '\'' +
                ", duration=" + duration +
                ", thumbnail='" + thumbnail + '\'' +
                ", createdAt=" + createdAt +
                ", updatedAt=" + updatedAt +
                ", published=" + published +
                ", origin='" + origin + '\'' +
                '}';
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getMp4() {
        return mp4;
    }

    /**
     * The order must follow the column order of the table exactly, because the insert statement
     * binds these ten values by position without naming columns.
     */
    Object[] toValues() {
        return new Object[]{
                key,
                type,
                uid,
                mp4,
                duration,
                thumbnail,
                createdAt,
                updatedAt,
                published,
                origin};
    }

    public int getType() {
        return type;
    }
}
