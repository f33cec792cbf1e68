/*
 * Static helpers that each forward one call to the RecordContainer singleton and return its answer
 * unchanged, for example isRecording returns container().isSupported(). Apart from that, only
 * startRecording and stopRecording add conditions of their own.
 */
package cn.m4399.operate;

import android.app.Activity;

import androidx.annotation.RequiresApi;

import cn.m4399.operate.video.record.container.RecordContainer;

// Requires SDK_INT >= Android 5.0
@RequiresApi(api = 21)
public class VideoRecordHelper {

    public static void startRecording(Activity activity) {
        // The help dialog is shown only when the container allows recording to start; otherwise
        // nothing happens.
        if (container().canStartRecording()) {
            container().showHelpDialog(activity);
        }
    }

    public static void saveRecording(Activity activity, String title, ResponseCallback<Void> callback) {
        container().requestFile(activity, title, callback);
    }

    public static void setOutputPath(String callback) {
        container().showToast(callback);
    }

    public static boolean isRecordable() {
        return container().isFirstEnter();
    }

    private static RecordContainer container() {
        return RecordContainer.getInstance();
    }

    public static void stopRecording() {
        // Deletes the prepared video file only when the container state is 4. In any other state
        // the call does nothing.
        if (container().getState() == 4) {
            FileUtils.deleteFile(RecordContainer.getInstance().recordStorage.prepareVideoPath(false));
        }
    }

    public static boolean isRecording() {
        return container().isSupported();
    }
}
