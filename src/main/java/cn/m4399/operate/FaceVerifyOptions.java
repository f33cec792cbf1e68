/*
 * A mutable option holder for face verification, preset to a Chinese-language, white-color,
 * no-video, no-voice configuration. Each setter returns the same instance, so options can be
 * chained.
 */
package cn.m4399.operate;

import androidx.annotation.NonNull;

public class FaceVerifyOptions {

    /**
     * These defaults apply whenever a setter is not called.
     */
    public String language = "WBFaceVerifyLanguage_zh_cn";
    public String color = "white";
    public boolean recordVideo = false;
    public boolean playVoice = false;

    public FaceVerifyOptions() {
    }

    public FaceVerifyOptions setColor(String color) {
        this.color = color;
        return this;
    }

    public FaceVerifyOptions setPlayVoice(boolean playVoice) {
        this.playVoice = playVoice;
        return this;
    }

    @NonNull
    @Override
    public String toString() {
        return "FvOptions{" +
                ", language='" + language + '\'' +
                ", color='" + color + '\'' +
                ", isRecordVideo=" + recordVideo +
                ", isPlayVoice=" + playVoice +
                '}';
    }

    public FaceVerifyOptions setLanguage(String language) {
        this.language = language;
        return this;
    }

    public FaceVerifyOptions setRecordVideo(boolean recordVideo) {
        this.recordVideo = recordVideo;
        return this;
    }
}
