/*
 * Builds an ffmpeg argument list in call order and returns it as a string array through toArray.
 * Each option method appends its flag followed by its value and returns the same instance for
 * chaining. Nothing is validated or deduplicated, so calling an option twice adds it twice, and
 * clear empties the list for reuse.
 */
package cn.m4399.operate;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public class FFmpegCommand {

    private final List<String> args;

    public FFmpegCommand() {
        args = new ArrayList<>();
    }

    /**
     * Durations and seek positions are written with an ms suffix, e.g. 1500 becomes 1500ms.
     */
    private String formatMillis(long millis) {
        return millis + "ms";
    }

    public @NonNull FFmpegCommand addFrameRate(float fps) {
        args.add("-r");
        // Float.toString keeps a decimal point, so 30 fps is written as 30.0.
        args.add(Float.toString(fps));
        return this;
    }

    public @NonNull FFmpegCommand addThreads(int threadCount) {
        args.add("-threads");
        args.add(Integer.toString(threadCount));
        return this;
    }

    public @NonNull FFmpegCommand addSize(int w, int h) {
        args.add("-s");
        // E.g. addSize(1280, 720) appends -s and 1280x720.
        args.add(w + "x" + h);
        return this;
    }

    public @NonNull FFmpegCommand addDuration(long millis) {
        args.add("-t");
        args.add(formatMillis(millis));
        return this;
    }

    /**
     * Appends one token unchanged, like addRaw, so a string containing spaces stays a single
     * argument.
     */
    public @NonNull FFmpegCommand addArg(@NonNull String arg) {
        args.add(arg);
        return this;
    }

    /**
     * Each call returns a new array, so later additions do not change arrays already returned.
     */
    public @NonNull String[] toArray() {
        return args.toArray(new String[0]);
    }

    public @NonNull FFmpegCommand addRaw(@NonNull String raw) {
        args.add(raw);
        return this;
    }

    public @NonNull FFmpegCommand videoCodec(@NonNull String value) {
        args.add("-vcodec");
        args.add(value);
        return this;
    }

    public @NonNull FFmpegCommand overwrite() {
        args.add("-y");
        return this;
    }

    public @NonNull FFmpegCommand forceKeyFrames(@NonNull String timestamps) {
        args.add("-force_key_frames");
        args.add(timestamps);
        return this;
    }

    public @NonNull FFmpegCommand seekTo(long position) {
        args.add("-ss");
        args.add(formatMillis(position));
        return this;
    }

    public @NonNull FFmpegCommand audioCodec(@NonNull String value) {
        args.add("-acodec");
        args.add(value);
        return this;
    }

    public void clear() {
        args.clear();
    }

    public @NonNull FFmpegCommand format(@NonNull String value) {
        args.add("-f");
        args.add(value);
        return this;
    }

    public @NonNull FFmpegCommand input(@NonNull String path) {
        args.add("-i");
        args.add(path);
        return this;
    }

    public @NonNull FFmpegCommand vsync(@NonNull String value) {
        args.add("-vsync");
        args.add(value);
        return this;
    }
}
