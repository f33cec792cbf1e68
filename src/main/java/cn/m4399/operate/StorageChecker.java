/*
 * Checks whether the filesystem holding a path has at least a minimum of free bytes, 50 MB by
 * default. checkStorage hands SUCCESS or FAILED to the callback at once and, on failure, posts a
 * LowStorageDialog to the main thread with a button that opens internal storage settings. That
 * dialog re-checks the same path through this checker each time its host activity resumes and
 * closes itself once space suffices.
 */
package cn.m4399.operate;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.provider.Settings;

import androidx.annotation.NonNull;

import cn.m4399.operate.result.Result;
import cn.m4399.operate.ui.base.BaseDialog;

public class StorageChecker {
    /**
     * Decimal megabytes: ONE_MB is 1,000,000 bytes, so the default minimum is 50,000,000 bytes.
     */
    public static final long ONE_MB = 1000 * 1000;
    public static final long DEFAULT_MIN_SPACE = 50 * ONE_MB;

    private final long minBytes;

    public StorageChecker() {
        this(DEFAULT_MIN_SPACE);
    }

    public StorageChecker(long bytes) {
        this.minBytes = bytes;
    }

    @SuppressLint("InlinedApi")
    @SuppressWarnings("deprecation")
    public boolean hasEnoughSpace(@NonNull String path) {
        try {
            StatFs statFs = new StatFs(path);
            // API 18 and later use the long getters; below that, the cast before multiplying keeps
            // the product in long, since 4096-byte blocks times 1,000,000 blocks is 4,096,000,000,
            // beyond int range.
            long availableSpace = Build.VERSION.SDK_INT >=
                    Build.VERSION_CODES.JELLY_BEAN_MR2 ? statFs.getBlockSizeLong() * statFs.getAvailableBlocksLong() :
                    (long) statFs.getBlockSize() * statFs.getAvailableBlocks();
            // Exactly the minimum counts as enough.
            return availableSpace >= minBytes;
        } catch (Throwable e) {
            Logger.errorObject(e);
        }
        // Any failure, such as a path StatFs rejects, is logged and treated as enough space, so
        // errors never block the caller.
        return true;
    }

    public void checkStorage(@NonNull final Activity activity, @NonNull final String path, @NonNull ResponseCallback<Void> callback) {
        boolean hasEnoughSpace = hasEnoughSpace(path);
        final Result<Void> result = hasEnoughSpace ? Result.SUCCESS : Result.FAILED;
        if (!hasEnoughSpace) {
            // The dialog is posted to the main looper because checkStorage may run on any thread;
            // the callback below runs on the calling thread without waiting for it.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    showLowStorageDialog(activity, path);
                }
            });
        }
        callback.onResult(result);
    }

    private void showLowStorageDialog(@NonNull final Activity activity, @NonNull String path) {
        BaseDialog.DialogBuilder builder = new BaseDialog.DialogBuilder()
                .setWidth(ResourceHelper2.getDimenId("m4399_dialog_width_medium"))
                .setContentLayout(ResourceHelper2.getLayoutId("m4399_ope_insufficient_storage_space_dialog"))
                .setCancelable2(false)
                .setPositiveButton(ResourceHelper2.getStringId("m4399_ope_video_clean_space"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the system internal storage settings so the user can free space
                        // before returning to the host.
                        final Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_INTERNAL_STORAGE_SETTINGS);
                        AppNavigator.startActivityWithAnim(activity, intent);
                    }
                });
        // The same activity is both the dialog's context and the host whose resume triggers the
        // re-check.
        LowStorageDialog dialog = new LowStorageDialog(this, activity, builder, activity, path);
        dialog.show();
    }
}
