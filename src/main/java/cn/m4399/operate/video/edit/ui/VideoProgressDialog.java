/*
 * Dialog showing a progress bar and a percentage label. The max and progress are kept in fields,
 * so the setters can be called before initData finds the bar. initData then applies both values
 * and the percentage text.
 */
package cn.m4399.operate.video.edit.ui;

import android.app.Activity;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;

import cn.m4399.operate.ResourceHelper2;
import cn.m4399.operate.ui.base.ActionDialog;
import cn.m4399.operate.ui.base.BaseDialog.DialogBuilder;

import java.util.Locale;

/**
 * Dialog showing a progress bar and its percentage.
 */
public class VideoProgressDialog extends ActionDialog {

    private ProgressBar progressBar;
    private int maxValue = 100;
    private int progressValue = 0;


    @Override
    protected void initData() {
        progressBar = findViewById(ResourceHelper2.res2Id("m4399_ope_id_pb_progress"));
        applyMax();
        applyProgress();
        refreshPercentText();
    }

    public VideoProgressDialog(@NonNull Activity activity, DialogBuilder builder) {
        super(activity, builder);
    }

    private void applyMax() {
        // progressBar is null until initData runs, and the value is applied later from the field.
        if (progressBar != null) {
            progressBar.setMax(maxValue);
        }
    }

    private void applyProgress() {
        if (progressBar != null) {
            progressBar.setProgress(progressValue);
        }
    }

    private void refreshPercentText() {
        // Rounds to the nearest percent; for example, 1 of 3 gives 33.33, shown as 33. A max of 0
        // shows 100 instead of dividing by zero.
        int percent = maxValue == 0 ? 100 : Math.round(progressValue * 100f / maxValue);
        setText3(ResourceHelper2.res2Id("m4399_ope_id_tv_progress"),
                String.format(Locale.CHINA, "%d", percent) + "%");
    }

    public void setProgressValue(int progressValue) {
        this.progressValue = progressValue;
        applyProgress();

        refreshPercentText();
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
        applyMax();

        refreshPercentText();
    }

    public int getMaxValue() {
        return maxValue;
    }

    public int getProgressValue() {
        return progressValue;
    }
}
