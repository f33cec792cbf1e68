/*
 * Draws a strip of video thumbnails across the view's width for a time range of a video file.
 * setPath and then setRange define the source. startExtraction builds a FrameExtractor, which
 * measures slot sizes from getWidth and getHeight, so the view must already be laid out. It then
 * samples one frame per slot on a thread pool. Worker threads write scaled bitmaps into a shared
 * list and call postInvalidate, and onDraw paints whichever slots are filled, from left to right.
 * Detaching cancels extraction and shuts the pool down.
 */
package cn.m4399.operate.video.edit.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.MediaMetadataRetriever;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class VideoEditSeekBarSnapshotView extends View {
    /**
     * The pool size also fixes how many interleaved tasks the frame indices are split across.
     */
    private final static int THREAD_COUNT
            = Runtime.getRuntime().availableProcessors() + 2;

    private String path;
    private FrameExtractor extractor;
    private ExecutorService executor;
    private int startSec;
    private int endSec;
    private final Paint paint = new Paint();

    public VideoEditSeekBarSnapshotView(Context context) {
        super(context);
    }

    public VideoEditSeekBarSnapshotView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoEditSeekBarSnapshotView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public synchronized void startExtraction() {
        // The old extractor only gets its cancel flag set, so its tasks stop at their next frame.
        // Its frames list is separate from the new one.
        if (extractor != null) extractor.cancel();
        // A pool shut down by onDetachedFromWindow is recreated here.
        if (executor == null || executor.isShutdown())
            executor = Executors.newFixedThreadPool(THREAD_COUNT);

        extractor = new FrameExtractor(path, startSec, endSec, THREAD_COUNT, executor);
        extractor.start();
    }

    public void setRange(int startSec, int endSec) {
        this.startSec = startSec;
        this.endSec = endSec;
    }

    @Override
    protected synchronized void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (extractor != null) {
            extractor.cancel();
            extractor = null;
        }
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // extractor is null before startExtraction, and its list stays empty until submitTasks
        // fills it with placeholders.
        if (extractor != null) {
            float start = 0;
            for (Bitmap frame : extractor.frames) {
                if (frame != null) canvas.drawBitmap(frame, start, 0, paint);
                // The x position advances even past empty slots, so each frame lands in the slot
                // matching its index.
                start += extractor.frameWidth;
            }
        }
    }

    public void setPath(@NonNull String path) {
        this.path = path;
        // Resetting the range to 0..0 means setRange must follow setPath. With an end of 0,
        // start() does nothing.
        setRange(0, 0);
    }

    private class FrameExtractor {
        private final String path;
        private final long startMs;
        private final long endMs;
        private final int threadCount;
        private long frameIntervalMs;
        private int frameCount;
        private float frameWidth;
        private float frameHeight;
        private final ExecutorService executor;
        private final List<Bitmap> frames = new CopyOnWriteArrayList<>();
        private final AtomicBoolean started = new AtomicBoolean(false);
        private final AtomicBoolean cancelled = new AtomicBoolean(false);

        public FrameExtractor(@NonNull String path, int startSec, int endSec,
                              int threadCount, @NonNull ExecutorService executor) {
            this.path = path;

            this.startMs = toMillis(startSec);
            this.endMs = toMillis(endSec);
            this.threadCount = threadCount;
            this.executor = executor;
        }

        private long toMillis(int sec) {
            // The long literal makes the multiplication 64-bit.
            return sec * 1000L;
        }

        @NonNull
        private Bitmap scaleFrame(@NonNull Bitmap frame, float newWidth, float newHeight) {
            Matrix matrix = new Matrix();
            // Separate x and y factors stretch the frame to fill the target box exactly, whatever
            // its aspect ratio.
            matrix.setScale(newWidth / frame.getWidth(), newHeight / frame.getHeight());
            return Bitmap.createBitmap(
                    frame, 0, 0, frame.getWidth(), frame.getHeight(), matrix, true
            );
        }

        /**
         * Handles indices start, start+step, and so on up to end. Each index's time value is
         * startMs + frameIntervalMs * index. An exception from the retriever ends only this task,
         * leaving its remaining slots null.
         */
        private void extractFrames(int start, int end, int step) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(path);
                int index = start;
                while (!cancelled.get() && index <= end) {
                    long pos = startMs + frameIntervalMs * index;
                    final Bitmap frame = scaleFrame(
                            retriever.getFrameAtTime(pos, MediaMetadataRetriever.OPTION_CLOSEST_SYNC),
                            frameWidth,
                            frameHeight
                    );
                    // The list was pre-filled with frameCount nulls, so every index from
                    // submitTasks is in range. The copy-on-write list lets onDraw iterate while
                    // workers write.
                    frames.set(index, frame);
                    // postInvalidate can be called from a pool thread, unlike invalidate.
                    postInvalidate();
                    index += step;
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
            } finally {
                try {
                    retriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Runs on the thread that calls startExtraction and decodes one frame near time 0 to get
         * the video's aspect ratio.
         */
        private void measureFrames() {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            Bitmap sample;
            try {
                retriever.setDataSource(path);
                sample = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            } finally {
                try {
                    retriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            final float frameHeight = getHeight();
            // Example: for a 1000x100 view and a 1280x720 sample, the width is 100/720*1280 ≈
            // 177.8 and the count is (int) 5.62 + 1 = 6.
            final float frameWidth = frameHeight / sample.getHeight() * sample.getWidth();
            int frameCount = (int) ((float) getWidth() / frameWidth) + 1;
            sample.recycle();

            this.frameCount = frameCount;
            // The width is then recomputed as 1000/6 ≈ 166.7, so the six frames exactly fill the
            // view, each slightly narrowed.
            this.frameWidth = getWidth() / (float) frameCount;
            this.frameHeight = frameHeight;
            // For example, a 0–60 s range over 6 frames gives 60000/6 = 10000 between samples.
            this.frameIntervalMs = (long) ((endMs - startMs) / (float) frameCount);
        }

        /**
         * The list is reset to frameCount nulls so workers can write to any slot index with set.
         */
        private void submitTasks() {
            frames.clear();
            Bitmap[] nulls = new Bitmap[frameCount];
            Arrays.fill(nulls, null);

            frames.addAll(Arrays.asList(nulls));
            for (int i = 0; i < threadCount; ++i) {
                final int start = i;
                // Last frame index handled by this task, kept below frameCount.
                int end = frameCount / threadCount * threadCount + i;
                if (end >= frameCount) end -= threadCount;
                final int e = end;
                executor.submit(new Runnable() {
                    @Override
                    public void run() {
                        extractFrames(start, e, threadCount);
                    }
                });
            }
        }

        public void start() {
            // compareAndSet lets an extractor run at most once. An unset range, with endMs 0,
            // skips the work entirely.
            if (started.compareAndSet(false, true) && endMs > 0) {
                measureFrames();
                submitTasks();
            }
        }

        public void cancel() {
            // Sets the flag only. A frame fetch already in progress still finishes before the loop
            // checks the flag.
            cancelled.set(true);
        }
    }

}
