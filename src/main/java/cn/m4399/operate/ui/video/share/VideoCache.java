/*
 * Manages recorded videos in an op_video folder under the app's external files directory, together
 * with their rows in a StorageDatabase. Every database call goes through one static lock, so all
 * VideoCache instances share it. New paths are named from the current time in milliseconds.
 * generateThumbnail runs a background task that reads the video's duration, saves a frame as a
 * thumbnail and inserts the row, so callers see the record only after the task finishes. The class
 * also reports file sizes, free space and formatted durations.
 */
package cn.m4399.operate.ui.video.share;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.StatFs;
import android.text.format.Formatter;

import cn.m4399.operate.FileUtils;
import cn.m4399.operate.Logger;
import cn.m4399.operate.OperateSdk2;
import cn.m4399.operate.provider.SdkCore;
import cn.m4399.operate.video.record.container.RecordSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

public class VideoCache {
    /**
     * Static, so database access is serialized across instances.
     */
    private static final Object lock = new Object();
    private static final String DEFAULT_VIDEO_DIR = "op_video";
    private static final String DB_FILE_NAME = "OpVideo.db";
    private static final String VIDEO_DIR_NAME = "op_video";
    private static final String VIDEO_EXTENSION = ".mp4";
    private final StorageDatabase database;
    private final String videoDir;

    private String currentVideoPath;

    public VideoCache() {
        videoDir = FileUtils.joinPaths(OperateSdk2.getAppContext().getExternalFilesDir(null).getAbsolutePath(), DEFAULT_VIDEO_DIR);
        database = new StorageDatabase(DB_FILE_NAME, VIDEO_DIR_NAME);
    }

    public StorageModel findRecord(String videoPath) {
        synchronized (lock) {
            return database.queryByMp4(videoPath);
        }
    }

    /**
     * Builds a timestamped path without creating the folder or the file.
     */
    public String createVideoPath() {
        return FileUtils.joinPaths(videoDir, System.currentTimeMillis() + VIDEO_EXTENSION);
    }

    /**
     * Rounds to whole seconds and omits hours when they are zero: 65000 gives "01:05", while
     * 3725400 gives 3725 seconds and "1:02:05".
     */
    public String formatDuration(long duration) {
        long seconds = Math.round(duration / 1000f);
        long sec = seconds % 60;
        long min = (seconds % 3600) / 60;
        long hours = seconds / 3600;

        String formatted;
        if (hours <= 0) {
            formatted = String.format(Locale.CHINA, "%02d:%02d", min, sec);
        } else {
            formatted = String.format(Locale.CHINA, "%d:%02d:%02d", hours, min, sec);
        }
        return formatted;
    }

    /**
     * With true, it makes the folder and a new empty file and returns the path, or null when
     * either step fails, including when a file with that millisecond name already exists. With
     * false, it returns the last path, which is null before the first call.
     */
    public String prepareVideoPath(boolean getNewPath) {
        if (getNewPath) {
            boolean ready = FileUtils.makeDirs(videoDir);
            if (ready) {
                // Set before the file is created, so a later call with false returns this path
                // even if creation failed.
                this.currentVideoPath = FileUtils.joinPaths(
                        videoDir, System.currentTimeMillis() + VIDEO_EXTENSION
                );
                try {
                    ready = new File(currentVideoPath).createNewFile();
                } catch (IOException e) {
                    ready = false;
                    e.printStackTrace();
                }
                if (ready) {
                    Logger.verbose("use video file: %s", currentVideoPath);
                    return currentVideoPath;
                }
            }
            return null;
        } else {
            return currentVideoPath;
        }
    }

    void insertRecord(StorageModel model) {
        synchronized (lock) {
            database.insert(model);
        }
    }

    /**
     * With flush true the video and thumbnail files are deleted too; with false only the row is
     * removed by key.
     */
    public void deleteRecord(StorageModel model, boolean flush) {
        if (flush) {
            FileUtils.deleteFile(model.mp4);
            FileUtils.deleteFile(model.thumbnail);
        }

        synchronized (lock) {
            database.deleteByKey(model.key);
        }
    }

    /**
     * Inner class holding a VideoCache reference, which insertRecord needs.
     */
    @SuppressLint("StaticFieldLeak")
    private class ThumbnailTask extends AsyncTask<String, Void, Void> {
        private static final int MAX_FRAME_ATTEMPTS = 5;
        private static final int FRAME_INTERVAL_US = 500 * 1000;

        /**
         * params[0] is the video path and params[1] the type as text. Missing duration metadata
         * makes parseLong throw, which is caught, so no record is stored; none is stored for a
         * duration of zero or less either.
         */
        @Override
        protected Void doInBackground(String... params) {
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            Bitmap bitmap;
            try {
                try {
                    String realPath = params[0];
                    mmr.setDataSource(realPath);
                    int type = Integer.parseInt(params[1]);
                    long duration;
                    if (type == 2) {
                        // duration comes from the recorder settings and the record is stored as type 0
                        type = 0;
                        // The selected duration is in seconds, e.g. 15 gives 15000 ms.
                        duration = RecordSettings.getSelectedDuration() * 1000L;
                    } else {
                        duration = Long.parseLong(
                                mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                        );
                    }

                    if (duration > 0) {
                        bitmap = null;
                        // Tries frames at 0, 0.5, 1, 1.5 and 2 seconds and keeps the first
                        // non-null one.
                        for (int i = 0; i < MAX_FRAME_ATTEMPTS; i++) {
                            bitmap = mmr.getFrameAtTime(FRAME_INTERVAL_US * i, MediaMetadataRetriever.OPTION_CLOSEST);
                            if (bitmap != null) {
                                break;
                            }
                        }

                        String savePath = "";
                        if (bitmap != null) {
                            try {
                                // For example, "123.mp4" becomes "123-thumbnail.jpg" in the same
                                // folder.
                                savePath = realPath.replace(VIDEO_EXTENSION, "-thumbnail.jpg");
                                File thumbnail = new File(savePath);
                                FileOutputStream fos = new FileOutputStream(thumbnail);
                                try {
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                                    fos.flush();
                                } finally {
                                    fos.close();
                                }
                                Logger.verbose("write thumbnail %s success", savePath);
                            } catch (IOException e) {
                                savePath = "";
                                e.printStackTrace();
                            }
                        }

                        // Inserted with an empty thumbnail path when no frame was found or the
                        // write failed, and tagged with the current user's uid.
                        insertRecord(new StorageModel(
                                realPath, savePath, duration, type, SdkCore.getInstance().getUser().uid
                        ));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } finally {
                try {
                    mmr.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }
    }

    /**
     * Returns at once; the thread pool executor lets several tasks run in parallel instead of
     * queuing on the serial default.
     */
    public void generateThumbnail(String videoPath, int type) {
        new ThumbnailTask().executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR, videoPath, String.valueOf(type)
        );
    }

    /**
     * The first row from queryAll, or null when there are none.
     */
    public StorageModel getLatestRecord() {
        synchronized (lock) {
            StorageModel[] records = database.queryAll();
            if (records.length > 0) {
                return records[0];
            } else {
                return null;
            }
        }
    }

    public void removeRecord(String videoPath) {
        synchronized (lock) {
            database.resetByMp4(videoPath);
        }
    }

    public boolean hasVideoFile(StorageModel model) {
        return new File(model.mp4).exists();
    }

    public StorageModel[] listValidRecords() {
        synchronized (lock) {
            return database.queryByType(1);
        }
    }

    public StorageModel[] listAllRecords() {
        synchronized (lock) {
            return database.queryByType(0);
        }
    }

    /**
     * Creates the folder on each call so that StatFs in getSpaceInfo gets an existing path.
     */
    public String getVideoDir() {
        FileUtils.makeDirs(videoDir);
        return videoDir;
    }

    /**
     * The size of the file in bytes, or null when it does not exist.
     */
    public Long fileSize(String path) {
        // A directory also yields null, since isFile is false for it.
        File file = new File(path);
        return file.isFile() ? file.length() : null;
    }

    /**
     * The space left on the volume of the video directory.
     */
    public SpaceInfo getSpaceInfo() {
        // getAvailableBytes counts the bytes available to the app on that volume.
        return new SpaceInfo(new StatFs(getVideoDir()).getAvailableBytes());
    }

    public String formatSize(long bytes) {
        return Formatter.formatFileSize(OperateSdk2.getAppContext(), bytes);
    }

    public static class SpaceInfo {
        private final long bytes;

        SpaceInfo(long bytes) {
            this.bytes = bytes;
        }

        public long getBytes() {
            return bytes;
        }
    }
}
