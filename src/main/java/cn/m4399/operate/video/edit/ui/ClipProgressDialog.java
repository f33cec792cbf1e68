/*
 * Progress dialog that starts one clip as soon as its data is initialised. The fragment's clipper
 * runs the clip and reports to a ClipResultListener, which moves the bar, dismisses the dialog and
 * passes the result to the stored callback. The task returned by the clipper is wired to the
 * cancel button.
 */
package cn.m4399.operate.video.edit.ui;

import android.app.Activity;

import cn.m4399.operate.FfmpegTask;
import cn.m4399.operate.ResourceIds;
import cn.m4399.operate.ResponseCallback;
import cn.m4399.operate.ui.base.BaseDialog;

class ClipProgressDialog extends VideoProgressDialog {
    final VideoEditFragment.VideoClipParams clip;
    final VideoEditFragment fragment;
    final ResponseCallback<Void> callback;
    /**
     * Set by the cancel button so that a failure caused by cancelling is not shown as an error
     * toast.
     */
    boolean cancelled = false;

    ClipProgressDialog(VideoEditFragment fragment, Activity activity,
                       BaseDialog.DialogBuilder builder, VideoEditFragment.VideoClipParams clip,
                       ResponseCallback<Void> callback) {
        super(activity, builder);
        this.fragment = fragment;
        this.clip = clip;
        this.callback = callback;
    }

    @Override
    protected void initData() {
        super.initData();

        // The bar runs from 0 to 10000, so a progress fraction of 0.25 becomes 2500.
        setMaxValue(10000);
        setProgressValue(0);

        final FfmpegTask task = fragment.clipper.clip(
                clip.path, clip.startMs, clip.durationMs, clip.outputPath, new ClipResultListener(this));

        setOnClick(ResourceIds.id("m4399_ope_id_btn_cancel"), new CancelClickListener(this, task));
    }
}
